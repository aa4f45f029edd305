/*
 * Builds an HL7 v3 PRPA_IN201305UV02 query for one patient or staff identifier, sends it through
 * the VAIdM JAX-WS port, and turns the PRPA_IN201306UV02 reply into a patient or staff
 * TraitsAndCorrIDsContainer. callService drives the path: it resolves the WSDL and cached service,
 * points the port at the configured endpoint, and fills the transmission wrapper and control act
 * (data enterer, query parameters, caret-joined IEN). It then marshals a debug copy, calls the
 * port and hands the reply to the patient or staff parser. Both parsers share
 * parseResponseControlWrapper, which walks the first subject down to the patient record and fills
 * correlation ids, traits, ROI status and contact data. Call and parse failures become status
 * values on a fresh container rather than exceptions. On Spring context refresh the class can copy
 * key and trust store settings into JVM system properties.
 */
package gov.va.med.ciss.service.mvi.hl7v3.client;

import gov.va.med.ciss.service.mvi.hl7v3.bindings.AD;
import gov.va.med.ciss.service.mvi.hl7v3.bindings.ActClassControlAct;
import gov.va.med.ciss.service.mvi.hl7v3.bindings.CD;
import gov.va.med.ciss.service.mvi.hl7v3.bindings.CE;
import gov.va.med.ciss.service.mvi.hl7v3.bindings.COCTMT090100UV01AssignedPerson;
import gov.va.med.ciss.service.mvi.hl7v3.bindings.COCTMT090100UV01Person;
import gov.va.med.ciss.service.mvi.hl7v3.bindings.CS;
import gov.va.med.ciss.service.mvi.hl7v3.bindings.ED;
import gov.va.med.ciss.service.mvi.hl7v3.bindings.EN;
import gov.va.med.ciss.service.mvi.hl7v3.bindings.II;
import gov.va.med.ciss.service.mvi.hl7v3.bindings.INT;
import gov.va.med.ciss.service.mvi.hl7v3.bindings.MCCIMT000100UV01Receiver;
import gov.va.med.ciss.service.mvi.hl7v3.bindings.MCCIMT000300UV01Acknowledgement;
import gov.va.med.ciss.service.mvi.hl7v3.bindings.MCCIMT000300UV01AcknowledgementDetail;
import gov.va.med.ciss.service.mvi.hl7v3.bindings.MFMIMT700711UV01QueryAck;
import gov.va.med.ciss.service.mvi.hl7v3.bindings.ObjectFactory;
import gov.va.med.ciss.service.mvi.hl7v3.bindings.PN;
import gov.va.med.ciss.service.mvi.hl7v3.bindings.PRPAIN201305UV02;
import gov.va.med.ciss.service.mvi.hl7v3.bindings.PRPAIN201305UV02QUQIMT021001UV01ControlActProcess;
import gov.va.med.ciss.service.mvi.hl7v3.bindings.PRPAIN201306UV02;
import gov.va.med.ciss.service.mvi.hl7v3.bindings.PRPAIN201306UV02MFMIMT700711UV01RegistrationEvent;
import gov.va.med.ciss.service.mvi.hl7v3.bindings.PRPAIN201306UV02MFMIMT700711UV01Subject1;
import gov.va.med.ciss.service.mvi.hl7v3.bindings.PRPAIN201306UV02MFMIMT700711UV01Subject2;
import gov.va.med.ciss.service.mvi.hl7v3.bindings.PRPAMT201306UV02ParameterList;
import gov.va.med.ciss.service.mvi.hl7v3.bindings.PRPAMT201306UV02QueryByParameter;
import gov.va.med.ciss.service.mvi.hl7v3.bindings.PRPAMT201310UV02OtherIDs;
import gov.va.med.ciss.service.mvi.hl7v3.bindings.PRPAMT201310UV02Patient;
import gov.va.med.ciss.service.mvi.hl7v3.bindings.PRPAMT201310UV02Person;
import gov.va.med.ciss.service.mvi.hl7v3.bindings.QUQIMT021001UV01DataEnterer;
import gov.va.med.ciss.service.mvi.hl7v3.bindings.TEL;
import gov.va.med.ciss.service.mvi.hl7v3.bindings.TS;
import gov.va.med.ciss.service.mvi.hl7v3.bindings.VAIdM;
import gov.va.med.ciss.service.mvi.hl7v3.bindings.VAIdMPort;
import gov.va.med.ciss.service.mvi.hl7v3.bindings.XActMoodIntentEvent;
import gov.va.med.ciss.service.mvi.hl7v3.client.builders.TransmissionWrapperEnvelopeBuilder;
import gov.va.med.ciss.service.mvi.hl7v3.client.handlers.SOAPLoggingMessageHandler;
import gov.va.med.ciss.service.mvi.hl7v3.client.transferObjects.PatientTraitsAndCorrIDsContainer;
import gov.va.med.ciss.service.mvi.hl7v3.client.transferObjects.StaffTraitsAndCorrIDsContainer;
import gov.va.med.ciss.service.mvi.hl7v3.client.transferObjects.TraitsAndCorrIDsContainer;
import gov.va.med.ciss.service.mvi.hl7v3.client.transferObjects.TransmissionWrapperEnvelope;

import java.io.StringWriter;
import java.math.BigInteger;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.handler.Handler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;

/**
 * This class is the main entry point. It invokes MVI using web service
 */

@Component
public class RetrievePersonCorrespondingIDsClient implements ApplicationListener<ContextRefreshedEvent>
{
	
	private static final Logger log = LoggerFactory.getLogger(RetrievePersonCorrespondingIDsClient.class);

	/**
	 * The literal caret joins IEN fields when building request IENs; the escaped form is needed
	 * for String.split, which takes a regex in which a bare ^ is an anchor and would not split
	 * anything.
	 */
	public static final String ienSeperator = "^";
	public static final String ienSeperatorRegex = "\\^";
	/**
	 * Identifier-type token placed second in a request IEN, PI for patients and PN for staff; the
	 * response parsers check the same position in returned ids.
	 */
	public static final String patientIENIdentifierType="PI";
	public static final String staffIENIdentifierType="PN";
	
	/*
	 * The IEN when sent to MVI should be in the following format
	 * dfn^identifyIenAs^institutionNumber^assignAuthority (e.g. 3648^PI^500^USVHA)
	 */
	public static final String ASSIGNING_AUTHORITY_FOR_PATIENT_IEN = "USVHA";
	/**
	 * Fourth IEN field for staff requests, and also the issuing organization setCorrIdsForStaff
	 * requires before it accepts a PN id.
	 */
	public static final String ASSIGNING_AUTHORITY_FOR_STAFF_EDIPI = "USDVA";
	/**
	 * Acknowledgement typeCode values: only AA counts as success, while AR and AE are mapped to
	 * their own statuses by the staff parser.
	 */
	public static final String SUCCESS_ACCEPT_ACK_CODE="AA";
	public static final String APP_REJECT_ACK_CODE="AR";            
	public static final String APP_EXCEPTION_ACK_CODE="AE";
	/**
	 * Query response code required alongside AA, compared ignoring case.
	 */
	public static final String SUCCESS_QUERY_RESPONSE_CODE="OK";
	/**
	 * Store type written to both the keyStoreType and trustStoreType system properties in
	 * onApplicationEvent.
	 */
	public static final String keyAndTrustStoreType="jks";
	
	/**
	 * Substrings searched for in acknowledgement detail text; finding any of the three marks
	 * register interest as TRIED_SUCCESS for a patient.
	 */
	public static final String registrationSuccessStatusMessage="SITE ASSOCIATION ADDED";
	public static final String registrationAlreadyCompletedStatusMessage="SITE ASSOCIATION ALREADY EXISTS";
	public static final String registrationSucessStatusMessageRecordNotFound="Register Interest Succeeded";
	/**
	 * Station token that identifies an EDIPI in returned ids, matched ignoring case; for patients
	 * it is tested before the 200-prefix rule, which would otherwise skip it.
	 */
	public static final String CERNER_STATION_NUMBER = "200CRNR";
	public static final String NOT_AVAILABLE_CONSTANT = "N/A";
	
	/**
	 * Supplies the header fields copied onto every outgoing request by buildTransmissionWrapper.
	 */
	@Autowired
	private TransmissionWrapperEnvelopeBuilder transmissionWrapperEnvelopeBuilder;	
	
	
	/**
	 * Address put on the port's request context for every call, overriding the address in the
	 * WSDL.
	 */
	@Value("${mvihl7v3endpointurl}")
	private String endpointURL;
	
	
	/**
	 * Kept as a string; SOAP message logging is added only when it equals true ignoring case, so
	 * null or any other value leaves logging off.
	 */
	@Value("${logMviRequestResponse}")
	private String logMviMessages;
	
	/**
	 * Passed unchanged to SOAPLoggingMessageHandler when logging is on.
	 */
	@Value("${logMviFilePath}")
	private String logMviFilePath;
	
    /**
     * When true, onApplicationEvent copies the four store settings below into javax.net.ssl system
     * properties; when false they are not used.
     */
    @Value("${setSSLEnvFromProps}")
    private boolean sslEnvFromProps;
    
    @Value("${mviKeyStorePath}")
    private String keyStorePath;
    
    @Value("${mviTrustStorePath}")
    private String trustStorePath;
    
    @Value("${mviKeyStorePassword}")
    private String keyStorePassword;
    
    @Value("${mviTrustStorePassword}")
    private String trustStorePassword;

    /**
     * Accessors for the injected settings; the store setters only matter if called before
     * onApplicationEvent copies the values into system properties.
     */
    public boolean isSslEnvFromProps()
	{
		return sslEnvFromProps;
	}
	public void setSslEnvFromProps(boolean sslEnvFromProps)
	{
		this.sslEnvFromProps = sslEnvFromProps;
	}
	public String getKeyStorePath()
	{
		return keyStorePath;
	}
	public void setKeyStorePath(String keyStorePath)
	{
		this.keyStorePath = keyStorePath;
	}
	public String getTrustStorePath()
	{
		return trustStorePath;
	}
	public void setTrustStorePath(String trustStorePath)
	{
		this.trustStorePath = trustStorePath;
	}
	public String getKeyStorePassword()
	{
		return keyStorePassword;
	}
	public void setKeyStorePassword(String keyStorePassword)
	{
		this.keyStorePassword = keyStorePassword;
	}
	public String getTrustStorePassword()
	{
		return trustStorePassword;
	}
	public void setTrustStorePassword(String trustStorePassword)
	{
		this.trustStorePassword = trustStorePassword;
	}
	public String getLogMviMessages()
	{
		return logMviMessages;
	}
	public void setLogMviMessages(String logMviMessages)
	{
		this.logMviMessages = logMviMessages;
	}
	public String getLogMviFilePath()
	{
		return logMviFilePath;
	}
	public void setLogMviFilePath(String logMviFilePath)
	{
		this.logMviFilePath = logMviFilePath;
	}
	public String getEndpointURL()
	{
		return endpointURL;
	}
	public void setEndpointURL(String endpointURL)
	{
		this.endpointURL = endpointURL;
	}
	
	/**
	 * Configures the port for one call: sets the endpoint and replaces the whole handler chain, so
	 * with logging off the chain is set to an empty list rather than left as it was.
	 */
	private void populateBinding(VAIdMPort portHandle)
	{
		BindingProvider bp=(BindingProvider)portHandle;
		bp.getRequestContext().put(javax.xml.ws.BindingProvider.ENDPOINT_ADDRESS_PROPERTY, getEndpointURL());
		List<Handler> handlerChain = new ArrayList<Handler>(); 
		if (getLogMviMessages()!=null)
		{
		   if (getLogMviMessages().equalsIgnoreCase("true"))
		   {
		      SOAPLoggingMessageHandler logger=new SOAPLoggingMessageHandler(getLogMviFilePath());			   
		      handlerChain.add(logger);
		   }
		}
		bp.getBinding().setHandlerChain(handlerChain);
	}
	
	/* calls the MVI Composite Service for patients.
	 */
	public TraitsAndCorrIDsContainer callService(String patientDfn, String vaStationIdentifier, String firstNameLoggedInUser, String lastNameLoggedInUser, boolean registerInterest)
	{		
		// Passes isPatient as true, so this overload builds a patient IEN and returns a patient
		// container.
		return callService(patientDfn, vaStationIdentifier, firstNameLoggedInUser, lastNameLoggedInUser, registerInterest, true);
	}
	/**
	 * Service handle created on first use and reused by later calls; the URL and QName arguments
	 * take effect only on that first call.
	 */
	VAIdM _vaIdM = null;
	private VAIdM getVAIdM(URL wsdlUrl, QName qname){
		if(_vaIdM == null){
			_vaIdM = new VAIdM(wsdlUrl, qname);
		}
		return _vaIdM;
	}
	
	private URL _wsdlUrl = null;
	/**
	 * While the field is null the WSDL is resolved from the classpath resource IdmHl7v3.wsdl; if
	 * that lookup returns null, callService logs and returns null without calling MVI.
	 */
	private URL getWsdlUrl(){
		if(_wsdlUrl == null){
	        return this.getClass().getClassLoader().getResource("IdmHl7v3.wsdl");
		}else{
			return _wsdlUrl;
		}		
	}
	
	/* The main entry point for the service call. The isPatient argument indicates whether the IEN belongs to a patient or to a staff member.
	 */
	public TraitsAndCorrIDsContainer callService(String patientDfn, String vaStationIdentifier, String firstNameLoggedInUser, String lastNameLoggedInUser, boolean registerInterest, boolean isPatient)
	{
		    log.info("CallService for {}", patientDfn);
		    System.out.println("CallService for " + patientDfn);
			ObjectFactory objFact = new ObjectFactory();
			Object response = null;
			URL wsdlUrl = null;
			// Stays null when the WSDL is missing or when the port returns null without throwing,
			// so callers can receive null.
			TraitsAndCorrIDsContainer transferObj = null;
		    wsdlUrl = getWsdlUrl();
			if(wsdlUrl != null){
				// The namespace and local name must match the service element in the WSDL for the
				// JAX-WS client to be created.
				VAIdM serviceHandle = getVAIdM(wsdlUrl, new QName("http://vaww.oed.oit.va.gov", "VAIdM"));
			    VAIdMPort portHandle =  serviceHandle.getVAIdMPort();			    
				populateBinding(portHandle);
				PRPAIN201305UV02 rootElem = objFact.createPRPAIN201305UV02();
				// A random UUID, not a time value; it is passed to the envelope builder and also
				// used as the queryId extension of the request.
				String timestampIdentifier = UUID.randomUUID().toString();
				buildTransmissionWrapper(rootElem, timestampIdentifier);
				// Header fields and the control act are both written onto the same rootElem, which
				// is then sent whole.
				buildControlActWrapper(rootElem, patientDfn, vaStationIdentifier, timestampIdentifier, firstNameLoggedInUser, lastNameLoggedInUser, registerInterest, objFact, isPatient);
				try 
				{					
					// The debug marshal sits inside the try, so an unchecked exception while
					// printing the request is handled like a failed call and yields NOT_TRIED.
					jaxbObjectToXML(rootElem);
					// Any exception from the port, such as a SOAP fault or connection failure,
					// lands in the catch below and leaves response null, so no parsing is
					// attempted.
					response = portHandle.prpaIN201305UV02(rootElem);					
				} catch (Exception ex) 
				{	
					// The container carries no ids or traits, only the NOT_TRIED status telling
					// the caller the request never completed.
					log.error("Exception when calling MVI end point ", ex);
					if(isPatient){
						transferObj = new PatientTraitsAndCorrIDsContainer();
						((PatientTraitsAndCorrIDsContainer)transferObj).setRegistrationStatusType(PatientTraitsAndCorrIDsContainer.RegistrationStatusType.NOT_TRIED);
					}else{
						transferObj = new StaffTraitsAndCorrIDsContainer();
						((StaffTraitsAndCorrIDsContainer)transferObj).setStaffRegistrationStatusType(StaffTraitsAndCorrIDsContainer.StaffRegistrationStatusType.NOT_TRIED);
					}
				}  
				// Rebuilt with the same inputs used in constructMessageBody; the parsers use it
				// only in their error messages.
				String patientIEN = createIEN(patientDfn, vaStationIdentifier, isPatient);				
				if (response!=null)
				{
					try{
						if(isPatient){
							transferObj = createPatientTraitsCorrIdsTransferObject(response, patientIEN);
						}else{
							transferObj = createStaffTraitsCorrIdsTransferObject(response, patientIEN);
						}
					}catch(Exception ex){
						// Any parse error, including null pointers from missing elements, discards
						// the partly filled container and returns a fresh one with only
						// TRIED_FAILED set.
						log.error("Exception thrown while processing the response "+ex.getMessage(), ex);
						if(isPatient){
							transferObj = new PatientTraitsAndCorrIDsContainer();
							((PatientTraitsAndCorrIDsContainer)transferObj).setRegistrationStatusType(PatientTraitsAndCorrIDsContainer.RegistrationStatusType.TRIED_FAILED);
						}else{
							transferObj = new StaffTraitsAndCorrIDsContainer();
							((StaffTraitsAndCorrIDsContainer)transferObj).setStaffRegistrationStatusType(StaffTraitsAndCorrIDsContainer.StaffRegistrationStatusType.TRIED_FAILED);
						}
					}
				}
			}else{
				log.error("Possible configuration error when trying to locate the WSDL for MVI HL7v3 web service. The WSDL couldnt be located.");
			}
			// Null when no WSDL was found; otherwise a container whose status separates call
			// failure, parse failure and the parsed outcome.
			return transferObj;
		
	}
	
	private void buildTransmissionWrapper(PRPAIN201305UV02 rootElem, String timestampIdentifier)
	{
		// The interaction id string names the request type for the builder; the envelope is a
		// separate transfer object, so its fields are copied across one by one.
		TransmissionWrapperEnvelope twEnvelope = transmissionWrapperEnvelopeBuilder.buildTransmissionWrapper("PRPA_IN201305UV02", timestampIdentifier);		
		rootElem.setITSVersion(twEnvelope.getITSVersion());
		rootElem.setId(twEnvelope.getId());
		rootElem.setCreationTime(twEnvelope.getCreationTime());
		rootElem.setInteractionId(twEnvelope.getInteractionId());
		rootElem.setProcessingCode(twEnvelope.getProcessingCode());
		rootElem.setProcessingModeCode(twEnvelope.getProcessingModeCode());
		rootElem.setAcceptAckCode(twEnvelope.getAcceptAckCode());
		// JAXB list properties have no setter, so the receiver is added to the list the getter
		// returns.
		List<MCCIMT000100UV01Receiver> receivers=rootElem.getReceiver();
		receivers.add(twEnvelope.getReceiver());
		rootElem.setSender(twEnvelope.getSender());
	}
	
	private void buildControlActWrapper(PRPAIN201305UV02 rootElem, String patientDfn, String vaStationIdentifier, String timestampIdentifier, String firstNameLoggedInUser, String lastNameLoggedInUser, boolean registerInterest, ObjectFactory objFact, boolean isPatient)
	{
		// Builds the control act in order: the data enterer describing who asks, then class, mood
		// and code, then the query body, and only at the end attaches it to rootElem.
		PRPAIN201305UV02QUQIMT021001UV01ControlActProcess cAct = objFact.createPRPAIN201305UV02QUQIMT021001UV01ControlActProcess();
		List <QUQIMT021001UV01DataEnterer> dataEnterers = cAct.getDataEnterer();
		QUQIMT021001UV01DataEnterer dataEnterer = objFact.createQUQIMT021001UV01DataEnterer();
		dataEnterer.setContextControlCode("AP");
		List<String> typeCodes = dataEnterer.getTypeCode();
		typeCodes.add("ENT");
		COCTMT090100UV01AssignedPerson assignedPerson = objFact.createCOCTMT090100UV01AssignedPerson();
		assignedPerson.setClassCode("ASSIGNED");
		COCTMT090100UV01Person assignedPersonAssignedPerson = objFact.createCOCTMT090100UV01Person();
		assignedPersonAssignedPerson.setDeterminerCode("INSTANCE");
		List <String> classCodes = assignedPersonAssignedPerson.getClassCode();
		classCodes.add("PSN");
		List<EN> names = assignedPersonAssignedPerson.getName();
		EN personName = objFact.createEN();	
		// When both names are null the request is marked as coming from a partner system, with a
		// fixed name and an assigned-person id carrying only a root; if either name is present the
		// person branch below is used.
		if (firstNameLoggedInUser==null && lastNameLoggedInUser==null)
		{
			personName.getContent().add("CISS-Partner-System");
			List<II> ids=assignedPerson.getId();
		    II partnerSystemTypeId=objFact.createII();
		    partnerSystemTypeId.setRoot("2.16.840.1.113883.4.349");
		    ids.add(partnerSystemTypeId);				
		} 
		else 
		{
			
			// A missing half becomes an empty element, e.g. first name Ann with a null last name
			// yields given Ann and an empty family.
			javax.xml.bind.JAXBElement<java.lang.String> givenEl = objFact.createENGiven(firstNameLoggedInUser != null ? firstNameLoggedInUser : "");
			javax.xml.bind.JAXBElement<java.lang.String> familyEl = objFact.createENFamily(lastNameLoggedInUser != null ? lastNameLoggedInUser : "");

			List <java.io.Serializable> personContent = personName.getContent();
			personContent.add(givenEl);
			personContent.add(familyEl);
		}
		names.add(personName);
		
		// The person must be wrapped in its JAXBElement before it can be set on the assigned
		// person.
		javax.xml.bind.JAXBElement<gov.va.med.ciss.service.mvi.hl7v3.bindings.COCTMT090100UV01Person> assignedPersonAssignedPersonJAXB= objFact
				.createCOCTMT090100UV01AssignedPersonAssignedPerson(assignedPersonAssignedPerson);
		assignedPerson.setAssignedPerson(assignedPersonAssignedPersonJAXB);
		dataEnterer.setAssignedPerson(assignedPerson);
		dataEnterers.add(dataEnterer);
		
		// Class CACT, mood EVN and the PRPA_TE201305UV02 trigger code describe the control act of
		// this query message.
		cAct.setClassCode(ActClassControlAct.CACT);
		cAct.setMoodCode(XActMoodIntentEvent.EVN);
		CD codeValue=objFact.createCD();
		codeValue.setCode("PRPA_TE201305UV02");
		codeValue.setCodeSystem("2.16.840.1.113883.1.6");		
		cAct.setCode(codeValue);		
		constructMessageBody(cAct, patientDfn, vaStationIdentifier, timestampIdentifier, registerInterest, objFact, isPatient);
		rootElem.setControlActProcess(cAct);
	}
	
	
	private void constructMessageBody(PRPAIN201305UV02QUQIMT021001UV01ControlActProcess cAct, String patientDfn, String vaStationIdentifier, String timestampIdentifier, boolean registerInterest, ObjectFactory objFact, boolean isPatient)
	{
		PRPAMT201306UV02QueryByParameter queryParams = objFact.createPRPAMT201306UV02QueryByParameter();
		// The JAXBElement wraps the same queryParams object, so every field set below still
		// reaches it when it is attached to cAct at the end.
		javax.xml.bind.JAXBElement<gov.va.med.ciss.service.mvi.hl7v3.bindings.PRPAMT201306UV02QueryByParameter> queryParamElem=objFact.createPRPAIN201305UV02QUQIMT021001UV01ControlActProcessQueryByParameter(queryParams);
		// The REGISTER.INTEREST modality is sent only when requested; its status comes back in
		// acknowledgement detail text, which only the patient parser reads.
		if (registerInterest)
		{
			CS registerInterestCode=objFact.createCS();
			registerInterestCode.setCode("REGISTER.INTEREST");			
			queryParams.setResponseModalityCode(registerInterestCode);
		}
		II queryIdentifier=objFact.createII();
		queryIdentifier.setRoot("2.16.840.1.113883.3.933");
		// The UUID from callService becomes the query id extension.
		queryIdentifier.setExtension(timestampIdentifier);
		queryParams.setQueryId(queryIdentifier);
		CS statusCode = objFact.createCS();
		statusCode.setCode("new");
		queryParams.setStatusCode(statusCode);
		INT initialQty=objFact.createINT();
		initialQty.setValue(BigInteger.ONE);
		queryParams.setInitialQuantity(initialQty);
		CS modifyCode=objFact.createCS();
		modifyCode.setCode("MVI.COMP1");
		queryParams.setModifyCode(modifyCode);
		PRPAMT201306UV02ParameterList paramsList=objFact.createPRPAMT201306UV02ParameterList();
		II patientToSearchOnIdentifier=objFact.createII();
		// The search key is the caret-joined IEN, e.g. staff 77 at station 612 gives
		// 77^PN^612^USDVA.
		String IEN= createIEN(patientDfn, vaStationIdentifier, isPatient);		
		patientToSearchOnIdentifier.setRoot("2.16.840.1.113883.4.349");
		patientToSearchOnIdentifier.setExtension(IEN);
		paramsList.setId(patientToSearchOnIdentifier);
		queryParams.setParameterList(paramsList);
		cAct.setQueryByParameter(queryParamElem);		
	}
	
	/**
	 * Builds dfn^PI^station^USVHA, e.g. 12 at station 612 gives 12^PI^612^USVHA; with a null
	 * station only dfn^NI is produced, such as 12^NI. A null dfn becomes the text null through
	 * string concatenation.
	 */
	private String createPatientIEN(String patientDfn, String vaStationIdentifier )
	{
		if (vaStationIdentifier!=null)
		{
			return patientDfn+ienSeperator+patientIENIdentifierType+ienSeperator+vaStationIdentifier+ienSeperator+ASSIGNING_AUTHORITY_FOR_PATIENT_IEN;
		}
		return patientDfn+ienSeperator+"NI";
	}
	
	/**
	 * Same shape as the patient form but with PN and USDVA; a null station gives ien^NI.
	 */
	private String createStaffIEN(String ien, String vaStationIdentifier )
	{
		if (vaStationIdentifier!=null)
		{
			return ien+ienSeperator+staffIENIdentifierType+ienSeperator+vaStationIdentifier+ienSeperator+ASSIGNING_AUTHORITY_FOR_STAFF_EDIPI;
		}
		return ien+ienSeperator+"NI";
	}
	
	/**
	 * Chooses the patient or staff IEN form; the flag matches the container type callService
	 * builds.
	 */
	private String createIEN(String patientDfnOrStaffIEN, String vaStationIdentifier, boolean patient)
	{
		if(patient){
			return createPatientIEN(patientDfnOrStaffIEN, vaStationIdentifier);
		}else{
			return createStaffIEN(patientDfnOrStaffIEN, vaStationIdentifier);
		}
	}
	
	/**
	 * Checks the reply in a fixed order: type, acknowledgement, AA and OK codes, a positive result
	 * count, then parses and reads register interest status. Each failed check throws, and
	 * callService turns that into TRIED_FAILED. The container starts as TRIED_FAILED and only
	 * acknowledgement detail text can raise it to TRIED_SUCCESS.
	 */
	private PatientTraitsAndCorrIDsContainer createPatientTraitsCorrIdsTransferObject(Object response, String patientIEN) throws Exception 
	{
		PatientTraitsAndCorrIDsContainer result = new PatientTraitsAndCorrIDsContainer();
		result.setRegistrationStatusType(PatientTraitsAndCorrIDsContainer.RegistrationStatusType.TRIED_FAILED);
		// Kept for direct calls; callService already skips parsing when the response is null.
		if (response == null) {
			throw new Exception("Null response returned in the 1305 composite search based on IEN" + patientIEN);
		}
		if (!(response instanceof PRPAIN201306UV02)) {
			throw new Exception("A problem occured in parsing the response for the 1305 composite search based on IEN " + patientIEN + ". The response body is not castable to PRPAIN201306UV02.");
		}
		PRPAIN201306UV02 rootElem = (PRPAIN201306UV02) response;
		List<MCCIMT000300UV01Acknowledgement> acks = rootElem.getAcknowledgement();
		if (acks==null || acks.size()==0)
		{
			throw new Exception("No Acknowledgement received in the 1305 composite search based on IEN " + patientIEN);			
		}
		// Only the first acknowledgement is read; any further ones are ignored.
		MCCIMT000300UV01Acknowledgement ack=acks.get(0);
		String ackCodeReturned=ack.getTypeCode().getCode();				
		// A reply without a control act or query ack fails here with a null pointer, which
		// callService also reports as TRIED_FAILED.
		MFMIMT700711UV01QueryAck queryAck=rootElem.getControlActProcess().getQueryAck();
	    String queryAckCodeReturned=queryAck.getQueryResponseCode().getCode();	    
	    // Both codes must be present and equal AA and OK; e.g. AA with NF throws, so for patients
	    // a not-found reply ends as a parse failure.
	    if (ackCodeReturned==null || queryAckCodeReturned==null || !ackCodeReturned.equals(SUCCESS_ACCEPT_ACK_CODE) || !queryAckCodeReturned.equalsIgnoreCase(SUCCESS_QUERY_RESPONSE_CODE))
	    {
	        throw new Exception("For 1305 composite search based on IEN " + patientIEN + " queryAckCode is "+(queryAckCodeReturned!=null ? queryAckCodeReturned : " NULL") + " and acceptAckCode is "+(ackCodeReturned!=null ? ackCodeReturned :" NULL "));	    
	    }
	    BigInteger resultCount=queryAck.getResultCurrentQuantity().getValue();
	    // BigInteger.compareTo returns -1, 0 or 1, so anything but 1 means a count of zero or
	    // less; counts above one pass, but only the first subject is parsed.
	    if (resultCount==null || resultCount.compareTo(BigInteger.ZERO)!=1)
	    {
	    	throw new Exception("No result returned for 1305 composite search based on IEN " + patientIEN);	    	
	    }
	    // Ids, traits and contact data are filled before the status is settled, so a full parse
	    // still ends TRIED_FAILED unless a detail text says otherwise.
	    parseResponseControlWrapper(rootElem, result, patientIEN, true);
	    List<MCCIMT000300UV01AcknowledgementDetail> ackDetails=ack.getAcknowledgementDetail();
	    if (ackDetails!=null && ackDetails.size()>0)
	    {	   // it is used to retrieve the status of register interest
	        for (MCCIMT000300UV01AcknowledgementDetail ackDetail : ackDetails)
	        {
	        	ED ackDetailText=ackDetail.getText();
	        	List<java.io.Serializable> ackDetailContents = ackDetailText.getContent();
		        
	        	// Text may come through getContent or, when that is empty,
	        	// getContentOverrideForED; a detail with neither is skipped, leaving the status
	        	// unchanged.
	        	if (ackDetailContents==null || ackDetailContents.size()==0)
	        	{
	        		ackDetailContents =  ackDetailText.getContentOverrideForED();
	        	}	        	
	        	if (ackDetailContents==null || ackDetailContents.size()==0)
	        	{ //when there is no registration status, then register interest had not been tried
	        		continue;  
	        	}
	      	        	
	        	// Only the first content item is read and it is cast to String; any other item
	        	// type throws ClassCastException, which callService maps to TRIED_FAILED.
	        	String registerInterestStatus=((String)ackDetailContents.get(0));
	        	
	        	if (registerInterestStatus==null || registerInterestStatus.length()<=0)
	        	{
	        		log.error("For patient with IEN " + patientIEN + " registration of interest failed. No Registration status received.");
	        	}
	        	else
	        	{
	        		// A substring match on any of the three messages sets TRIED_SUCCESS; once set,
	        		// later failing details only log and do not lower it.
	        		if (registerInterestStatus.indexOf(registrationSuccessStatusMessage)>=0 || registerInterestStatus.indexOf(registrationAlreadyCompletedStatusMessage)>=0 || 
	        		  registerInterestStatus.indexOf(registrationSucessStatusMessageRecordNotFound)>=0)
	        	    {
	        			result.setRegistrationStatusType(PatientTraitsAndCorrIDsContainer.RegistrationStatusType.TRIED_SUCCESS);
	        			//the status is successful when the association is added, already exists or register interest succeeded
	        		}
	        		else
	        		{
	        		  log.error("For patient with IEN " + patientIEN + " registration of interest failed. The  registration status was :" + registerInterestStatus);
	        		}
	        	}
	        }
	    }	    
	    return result;	
	}
	
	/*
	 * Unmarshall the call output and populate the output transfer object.
	*/	
	private void parseResponseControlWrapper(PRPAIN201306UV02 responseRootElem, TraitsAndCorrIDsContainer result, String patientIEN, boolean isPatient) throws Exception
	{
		// Only the first subject is followed: subject, registration event, subject1, patient, each
		// of which must be present or an exception names the missing link.
		List<PRPAIN201306UV02MFMIMT700711UV01Subject1> subjectList=responseRootElem.getControlActProcess().getSubject();
		if (subjectList==null || subjectList.size()==0)
		{
			throw new Exception("No Subjects returned in the 1305 composite search for patientIEN " + patientIEN);						
		}
		PRPAIN201306UV02MFMIMT700711UV01Subject1 subj1=subjectList.get(0);
		PRPAIN201306UV02MFMIMT700711UV01RegistrationEvent registrationEvent=subj1.getRegistrationEvent();
		if (registrationEvent==null)
		{
			throw new Exception("No RegistrationEvent returned in the 1305 composite search for patientIEN " + patientIEN);									
		}
		PRPAIN201306UV02MFMIMT700711UV01Subject2 subjectFound=registrationEvent.getSubject1();
		if (subjectFound==null)
		{
			throw new Exception("No subject1 returned in the 1305 composite search for patientIEN " + patientIEN);												
		}		
		PRPAMT201310UV02Patient patientFound=subjectFound.getPatient(); 
		if (patientFound==null)
		{
			throw new Exception("No patient record bound to the subject1 returned in the 1305 composite search for patientIEN " + patientIEN);																
		}
		setROISignedStatus(result, patientFound);
		List<II> corrIds = patientFound.getId();
		if (corrIds==null || corrIds.size()==0)
		{
			throw new Exception("No corresponding Ids found for patientIEN " + patientIEN + " for the 1305 composite search ");									
		}
		if (corrIds!=null && corrIds.size()>0)
		{
			for (II identity : corrIds)
			{		
				// Only ids under this root are read as correlation ids; each extension is parsed
				// by the patient or staff rules in setCorrIds, and later matches can overwrite
				// earlier ones.
				if (identity.getRoot().equals("2.16.840.1.113883.4.349") )
				{		    	  
				    String retrievedIEN = identity.getExtension();	
				    setCorrIds(result, retrievedIEN, isPatient);  
				}						
			}
		}			 
		// Traits and contact data both come from the person wrapped in patientPerson; a null value
		// inside the wrapper throws.
		JAXBElement<PRPAMT201310UV02Person> patientPersonElem = patientFound.getPatientPerson();
		PRPAMT201310UV02Person patientPerson = patientPersonElem.getValue();
		if (patientPerson==null)
		{
			throw new Exception("No patient traits bound to the patient returned in the 1305 composite search for patientIEN " + patientIEN);
		}
		setTraits(result, patientPerson);	
		setContactInformation(result, patientPerson);
	}
	
	
	/**
	 * Looks for a confidentiality code containing ROI^ and reads what follows its first four
	 * characters: ROI^1 sets roiSigned true, ROI^0 or any other nonempty rest sets false, and a
	 * bare ROI^ leaves it unchanged. Every code is checked, so the last matching one wins.
	 */
	private void setROISignedStatus(TraitsAndCorrIDsContainer result, PRPAMT201310UV02Patient patientFound){
		
		List<CE> confidentialityCodes=patientFound.getConfidentialityCode(); 
		if (confidentialityCodes!=null && confidentialityCodes.size()>0)
		{
			for (CE confidentialityCode: confidentialityCodes)
			{
				if (confidentialityCode.getCode() != null && confidentialityCode.getCode().indexOf("ROI^")> -1) 
				{
					String roiCode = confidentialityCode.getCode().substring(4);
					if(roiCode.length() > 0){
						if(roiCode.equals("1")){
							result.setRoiSigned(true);
						}else{
							result.setRoiSigned(false);
						}						
					}
				}
			}			
		}		
	}
	
	
	/**
	 * Only addresses whose use includes PHYS are read, and from them only city and state parts;
	 * nil elements are skipped. With several physical addresses the last one's values win, so city
	 * and state can come from different addresses.
	 */
	private void setContactInformation(TraitsAndCorrIDsContainer result, PRPAMT201310UV02Person patientPerson){		
		List<AD> addresses = patientPerson.getAddr();		
		for (AD addr : addresses) {
			if(addr.getUse() != null && addr.getUse().contains("PHYS")) {
				List<java.io.Serializable> addressComponents = addr.getContent();	
				for(java.io.Serializable addressComponent:addressComponents) {				
					if(addressComponent instanceof JAXBElement){
						JAXBElement<?> elem = (JAXBElement<?>) addressComponent;	
						if(elem.getName().getLocalPart() != null){
							if(elem.getName().getLocalPart().equalsIgnoreCase("city")){
								if(!elem.isNil()){
									String city = (String) elem.getValue();
									result.setAddressCity(city);
								}
							}else if(elem.getName().getLocalPart().equalsIgnoreCase("state")){
								if(!elem.isNil()){
									String state = (String) elem.getValue();
									result.setAddressState(state);
								}
							}
						}
					}				
				}
			}
		}		
		// Only telecoms whose use includes HP are kept; the last such value becomes the phone.
		List<TEL> telecoms = patientPerson.getTelecom();		
		for (TEL telecom : telecoms) {
			if(telecom.getUse() != null && telecom.getUse().contains("HP")) {
				result.setPhone(telecom.getValue());
			}
		}
	}
	
	/**
	 * Fills name, gender, SSN and birth date; each helper leaves its field unchanged when the
	 * source element is absent.
	 */
	private void setTraits(TraitsAndCorrIDsContainer result, PRPAMT201310UV02Person patientPerson){
		setPatientName(result, patientPerson);	
		setPatientGender(result, patientPerson);
		setPatientSSN(result, patientPerson);	
		setPatientBirthDate(result, patientPerson);	
	}
	
	/**
	 * The birth time is stored as the raw string from the reply, with no date parsing.
	 */
	private void setPatientBirthDate(TraitsAndCorrIDsContainer result, PRPAMT201310UV02Person patientPerson){
		TS birthTime = patientPerson.getBirthTime();
		if (birthTime!=null){
		     String birthDateStr = birthTime.getValue();
		     result.setBirthDate(birthDateStr);			    	  
		}
	}
	
	/**
	 * A missing gender code keeps whatever gender the container already held.
	 */
	private void setPatientGender(TraitsAndCorrIDsContainer result, PRPAMT201310UV02Person patientPerson){
		CE genderCode = patientPerson.getAdministrativeGenderCode();
		result.setGender(genderCode==null?result.getGender():genderCode.getCode());  
	}
	
	/**
	 * Every id under an other-ids entry whose class codes include SSN is written in turn, so the
	 * last one listed wins.
	 */
	private void setPatientSSN(TraitsAndCorrIDsContainer result, PRPAMT201310UV02Person patientPerson){
		List<PRPAMT201310UV02OtherIDs> otherIdsList = patientPerson.getAsOtherIDs();			    			    
	    for (PRPAMT201310UV02OtherIDs otherId : otherIdsList)
	    {
	    	List<String> classCodes =otherId.getClassCode();	    	
	    	if (classCodes.contains("SSN"))
	    	{
	    		List<II> patientSSNs=otherId.getId();	    				    		
	    		for (II ssn : patientSSNs)
	    		{
	    			String ssnValue=ssn.getExtension();
	    			result.setSsn(ssnValue);
	    		}
	    	}
	    }		    	    
	}
	
	/**
	 * Reads only names whose use list includes L. Within such a name the first given element
	 * becomes the first name and any later given becomes the middle name, e.g. given Mary, given
	 * Ann, given Lee gives first Mary and middle Lee. Family, prefix and suffix take the last
	 * value seen.
	 */
	private void setPatientName(TraitsAndCorrIDsContainer result, PRPAMT201310UV02Person patientPerson){
		List<PN> names = patientPerson.getName();
		for (PN name : names)
		{
			List<String> uses=name.getUse();
			if (uses!=null && uses.size()>0)
			{
			    if (uses.contains("L"))
			    {
			    	List<java.io.Serializable> mixedNameContent = name.getContent();
			    	String firstName=null;
			    	String middleName=null;			    	
			    	String suffix=null;
				    // Plain text between elements in the mixed content is ignored; only
				    // JAXBElement parts are read.
				    for (java.io.Serializable content : mixedNameContent)
				    {
				    	if (content instanceof JAXBElement)
				    	{
				    		// The cast is unchecked and assumes string values; the firstName
				    		// tracker resets for each name, so a later legal name overwrites the
				    		// first name set by an earlier one.
				    		JAXBElement<String> mixedContentElement = (JAXBElement<String>) content;
				    		String elementName=mixedContentElement.getName().getLocalPart();
				    		if (elementName.equalsIgnoreCase("given"))
				    		{
				    			if (firstName!=null)
				    			{
				    				middleName=mixedContentElement.getValue();
				    				result.setMiddleName(middleName);
				    			}
				    			else
				    			{
				    				firstName=mixedContentElement.getValue();
					    		    result.setFirstName(firstName);				    				
				    			}
				    		}
				    		else if (elementName.equalsIgnoreCase("family"))
				    		{
				    			String lastName=mixedContentElement.getValue();
					    		result.setLastName(lastName);
				    		}
				    		else if (elementName.equalsIgnoreCase("prefix"))
				    		{
				    			String prefix=mixedContentElement.getValue();
					    		result.setPrefix(prefix);
				    		}
				    		else if (elementName.equalsIgnoreCase("suffix"))
				    		{
				    			suffix=mixedContentElement.getValue();
					    		result.setSuffix(suffix);
				    		}
				    	}
				    }			    	
			    }				
			}					
		}	
	}

	/**
	 * Routes an id extension to the patient or staff parser by the same flag used to build the
	 * request.
	 */
	private void setCorrIds(TraitsAndCorrIDsContainer result, String retrievedIEN, boolean isPatient){
		if(isPatient){
			setCorrIdsForPatient(result, retrievedIEN);
		}else{
			setCorrIdsForStaff(result, retrievedIEN);
		}
	}
	
	/*
	 * Set the Correlation Identifiers in the TraitsAndCorrIDsContainer object. 
	 * The expected pattern of the corresponding id out from the MVI composite search is
     * ICN^NI^200M^USVHA^P='ICN value'
     * DFN^PI^'StationNumber'^USVHA^P=dfn
     * DFN^PI^'StationNumber'^USVHA^PT=dfn
     * 
     * @param result
     * @param retrievedIEN
     * @return void     
	 */
	private void setCorrIdsForPatient(TraitsAndCorrIDsContainer result, String retrievedIEN)
	{
		// A null extension is skipped without logging.
		if (retrievedIEN==null)
		{
			return;
		}
		// String.split drops trailing empty strings, so an id ending in a caret has fewer tokens
		// than its carets suggest, e.g. 5^PI^612^USVHA^ splits into four tokens and is logged
		// rather than stored.
		String[] ienTokens = retrievedIEN.split(ienSeperatorRegex); 
    	if (ienTokens.length>1)
    	{
	    	String tokenType=ienTokens[1];
	    	// Token types other than NI and PI are ignored without logging.
	    	if (tokenType.equalsIgnoreCase("NI"))
	    	{
	    		// An NI id counts only with at least five tokens and P in the fifth; then USVHA in
	    		// the fourth makes the first token the ICN, e.g. 1008^NI^200M^USVHA^P sets ICN
	    		// 1008.
	    		if(!(ienTokens.length>4 && ienTokens[4].equals("P"))){
	    			log.error("For Patient with IEN " + retrievedIEN + " found a NI  identifier with unexpected number of tokens. Expecting at least 3 tokens. ");
	    		}else{  
	    			String issuingOrg=ienTokens[3];
	    	    	if (issuingOrg!=null)
	    	    	{
	    	    		if (issuingOrg.equalsIgnoreCase("USVHA"))
	    	    		{
	    	    			String icn=ienTokens[0];
		    	    	    result.setIcn(icn);	 
	    	    		}
	    	    	}	
	    			
	    		}	    		
	    	}
	    	else if (tokenType.equalsIgnoreCase("PI"))
	    	{
	    		// PI ids need at least five tokens; the fifth is kept as the status stored with
	    		// the station entry.
	    		if(ienTokens.length>4){
	    			String ienStatus = ienTokens[4];	    			
	    			String dfn=ienTokens[0];
	    			String vaStationNum=ienTokens[2];
	    			// 200CRNR yields an EDIPI, other stations starting with 200 are skipped, and
	    			// any remaining station adds a dfn-station entry, e.g. 55^PI^612^USVHA^PT maps
	    			// dfn 55 to station 612 with status PT. Blank dfns are not stored in either
	    			// case.
	    			if(CERNER_STATION_NUMBER.equalsIgnoreCase(vaStationNum)){
	    				if(dfn != null && dfn.trim().length() > 0){
	    					result.setEdipi(dfn);
	    				}
	    			}else if(vaStationNum != null && !vaStationNum.startsWith("200")){
	    				if(dfn != null && dfn.trim().length() > 0){
	    					result.setDfnStationMapEntry(dfn, vaStationNum, ienStatus);
	    				}
	    			}
	    		}else{
	    			log.error("For Patient with IEN " + retrievedIEN + " found a PI identifier with unexpected number of tokens. Expecting at least 4 tokens. ");	    			
	    		}
	    	}
    	}else{
    		log.error("For Patient with IEN " + retrievedIEN + " found an identifier with unexpected number of tokens. Expecting at least 1 tokens. ");
    	}	    		
	}

	@Override
	public void onApplicationEvent(ContextRefreshedEvent event)
	{
		log.debug("####!! onApplicationEvent called on RetrievePersonCorrespondingID !!" + "#####");
        // System properties are JVM-wide and the JDK reads them when its default SSL context is
        // first created, so they affect every TLS client in the process and have to be set before
        // the first HTTPS call. A refresh event can arrive more than once; each time the same
        // values are written again.
        if (sslEnvFromProps == true)
        {	
        	System.setProperty("javax.net.ssl.keyStoreType", keyAndTrustStoreType);            
        	System.setProperty("javax.net.ssl.keyStore", getKeyStorePath());            
        	System.setProperty("javax.net.ssl.keyStorePassword", getKeyStorePassword());
        	System.setProperty("javax.net.ssl.trustStoreType", keyAndTrustStoreType);
        	System.setProperty("javax.net.ssl.trustStore", getTrustStorePath());
            System.setProperty("javax.net.ssl.trustStorePassword", getTrustStorePassword());
        }
    }
	
	/**
	 * Unlike the patient parser, reply outcomes become statuses rather than exceptions: the
	 * container starts as TRIED_SUCCESS and is moved to a more specific status below. Type and
	 * acknowledgement checks still throw, which callService reports as TRIED_FAILED.
	 */
	private StaffTraitsAndCorrIDsContainer createStaffTraitsCorrIdsTransferObject(Object response, String staffIEN) throws Exception 
	{
		StaffTraitsAndCorrIDsContainer result = new StaffTraitsAndCorrIDsContainer();
		result.setStaffRegistrationStatusType(StaffTraitsAndCorrIDsContainer.StaffRegistrationStatusType.TRIED_SUCCESS);
		if (response == null) {
			throw new Exception("Null response returned in the 1305 composite search based on IEN" + staffIEN);
		}
		if (!(response instanceof PRPAIN201306UV02)) {
			throw new Exception("A problem occured in parsing the response for the 1305 composite search based on IEN " + staffIEN + ". The response body is not castable to PRPAIN201306UV02.");
		}
		PRPAIN201306UV02 rootElem = (PRPAIN201306UV02) response;
		List<MCCIMT000300UV01Acknowledgement> acks = rootElem.getAcknowledgement();
		if (acks==null || acks.size()==0)
		{
			throw new Exception("No Acknowledgement received in the 1305 composite search based on IEN " + staffIEN);			
		}
		MCCIMT000300UV01Acknowledgement ack=acks.get(0);
		String ackCodeReturned=ack.getTypeCode().getCode();				
		MFMIMT700711UV01QueryAck queryAck=rootElem.getControlActProcess().getQueryAck();
	    String queryAckCodeReturned=queryAck.getQueryResponseCode().getCode();	    
	    if (ackCodeReturned != null && queryAckCodeReturned != null)
	    {
	    	// Success needs AA and OK; any other pair falls to the ack-code branches, so AA with a
	    	// non-OK query code ends as TRIED_GOT_UNKNOWN.
	    	if (ackCodeReturned.equals(SUCCESS_ACCEPT_ACK_CODE) && queryAckCodeReturned.equalsIgnoreCase(SUCCESS_QUERY_RESPONSE_CODE))
	    	{
			    BigInteger resultCount=queryAck.getResultCurrentQuantity().getValue();
			    // A null or zero count means no matching staff; the container is returned with no
			    // ids.
			    if (resultCount==null || (resultCount!=null && resultCount.compareTo(BigInteger.ZERO)==0))
			    {
			    	result.setStaffRegistrationStatusType(StaffTraitsAndCorrIDsContainer.StaffRegistrationStatusType.TRIED_NO_STAFF);
			    	log.info("No result returned for 1305 composite search based on IEN " + staffIEN);
			    	return result;			    	
			    }
		    	// compareTo returning 1 against ONE means two or more matches, which are not
		    	// parsed.
		    	if(resultCount!= null && resultCount.compareTo(BigInteger.ONE) == 1){
		    		result.setStaffRegistrationStatusType(StaffTraitsAndCorrIDsContainer.StaffRegistrationStatusType.TRIED_MORE_STAFF);
		    		log.info("More than one result returned for 1305 composite search based on IEN " + staffIEN);
		    		return result;
		    	}
			    // Exactly one match: the shared walker fills the container and throws on any
			    // missing element.
			    parseResponseControlWrapper(rootElem, result, staffIEN, false);
			    // The EDIPI is the only staff id taken from the reply, so a match without a usable
			    // 200CRNR PN id is flagged NO_EDIPI.
			    if(result.getEdipi() == null){
			    	result.setStaffRegistrationStatusType(StaffTraitsAndCorrIDsContainer.StaffRegistrationStatusType.NO_EDIPI);
			    }
	    	} else if(ackCodeReturned.equals(APP_REJECT_ACK_CODE)){
	    		log.info("For 1305 composite search based on IEN " + staffIEN + " queryAckCode is "+(queryAckCodeReturned!=null ? queryAckCodeReturned : " NULL") + " and acceptAckCode is "+(ackCodeReturned!=null ? ackCodeReturned :" NULL "));
	    		result.setStaffRegistrationStatusType(StaffTraitsAndCorrIDsContainer.StaffRegistrationStatusType.TRIED_GOT_AR);
	    	} else if(ackCodeReturned.equals(APP_EXCEPTION_ACK_CODE)){
	    		log.info("For 1305 composite search based on IEN " + staffIEN + " queryAckCode is "+(queryAckCodeReturned!=null ? queryAckCodeReturned : " NULL") + " and acceptAckCode is "+(ackCodeReturned!=null ? ackCodeReturned :" NULL "));
	    		result.setStaffRegistrationStatusType(StaffTraitsAndCorrIDsContainer.StaffRegistrationStatusType.TRIED_GOT_AE);
	    	} else{
	    		log.info("For 1305 composite search based on IEN " + staffIEN + " queryAckCode is "+(queryAckCodeReturned!=null ? queryAckCodeReturned : " NULL") + " and acceptAckCode is "+(ackCodeReturned!=null ? ackCodeReturned :" NULL "));
	    		result.setStaffRegistrationStatusType(StaffTraitsAndCorrIDsContainer.StaffRegistrationStatusType.TRIED_GOT_UNKNOWN);
	    	}
	    }
	    return result;	
	}
	
    /**
	 * Set the Correlation Identifiers in the TraitsAndCorrIDsContainer object. 
	 * The expected pattern of the corresponding id out from the MVI composite search is
     * EDIPI^PN^200CRNR^USDVA^...='EDIPI value'
     * 
     * @param result
     * @param retrievedIEN
     * @return void     
     */
	private void setCorrIdsForStaff(TraitsAndCorrIDsContainer result, String retrievedIEN)
	{
		if (retrievedIEN==null)
		{
			return;
		}
		// Reads id, type, station and issuer positions, with station and issuer null when the id
		// is too short to hold them.
		String[] ienTokens = retrievedIEN.split(ienSeperatorRegex); 
    	if (ienTokens.length>1)
    	{
    		String dfn = ienTokens[0];
	    	String tokenType=ienTokens[1];
	    	String vaStationNum = ienTokens.length > 2 ? ienTokens[2] : null;
	    	String issuingOrg = ienTokens.length > 3 ? ienTokens[3] : null;
	    	if (tokenType.equalsIgnoreCase("PN"))
	    	{
	    		// A PN id is used only with at least five tokens and issuer USDVA, e.g.
	    		// 4321^PN^200CRNR^USDVA^A sets EDIPI 4321; a PN id at any other station, such as
	    		// 4321^PN^612^USDVA^A, is dropped without a log. Types other than PN are ignored.
	    		if(!(ienTokens.length>4 && issuingOrg != null && issuingOrg.equalsIgnoreCase("USDVA"))){
	    			log.error("For Staff with IEN " + retrievedIEN + " found a PN identifier with unexpected number of tokens. Expecting at least 4 tokens. ");
	    		}else{  
	    			if (CERNER_STATION_NUMBER.equalsIgnoreCase(vaStationNum)){
	    				if(dfn != null && dfn.trim().length() > 0){
	    					result.setEdipi(dfn);
	    				}
	    			}
	    		}
	    	}
    	}else{
    		log.error("For Staff with IEN " + retrievedIEN + " found a PN identifier with unexpected number of tokens. Expecting at least 4 tokens. ");
    	}	    		
	}
	
    /**
     * Marshals the outgoing request to formatted XML and writes it to standard output and the
     * debug log, building a new JAXBContext on each call. JAXBException is printed and swallowed
     * so a marshalling problem does not stop the request; unchecked exceptions propagate to
     * callService.
     */
    private static void jaxbObjectToXML(PRPAIN201305UV02 uv02Element) 
    { 
    	try { 
	        JAXBContext jaxbContext = JAXBContext.newInstance(PRPAIN201305UV02.class); 
	 
	        Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
	 
	        // output pretty printed 
	        jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE); 
	 
	        StringWriter sw = new StringWriter();
	        jaxbMarshaller.marshal(uv02Element, sw); 
	        String xmlContent = sw.toString();
	        System.out.println("1305 is **" + xmlContent );
	        log.debug("1305 is **" + xmlContent );
	      } catch (JAXBException e) { 
	        e.printStackTrace(); 
	    }
    }
}
