/*
 * Creates instances of the binding classes and declares the named elements that other classes hold
 * as JAXBElement values. Each plain create method returns a new object. Each method marked
 * @XmlElementDecl wraps a value in a JAXBElement that carries the QName, declared type and scope
 * JAXB uses to write and read that element. When a JAXBContext is built for this package, JAXB
 * finds these declarations through @XmlRegistry. Each QName constant must match the name and
 * namespace of its declaration and of the owning field's @XmlElementRef.
 */
package gov.va.med.ciss.service.mvi.hl7v3.bindings;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for the Java classes of the MVI HL7v3 bindings,
 * and the element declarations of the name parts, address parts and the other
 * elements that the bindings hold as JAXBElement.
 *
 */
@XmlRegistry
public class ObjectFactory
{

	/**
	 * Every QName below uses this namespace. It must stay equal to the literal namespace in the
	 * annotations, which do not refer to this constant.
	 */
	private final static String HL7_NAMESPACE = "urn:hl7-org:v3";

	private final static QName _ENGiven_QNAME = new QName(HL7_NAMESPACE, "given");
	private final static QName _ENFamily_QNAME = new QName(HL7_NAMESPACE, "family");
	private final static QName _ENPrefix_QNAME = new QName(HL7_NAMESPACE, "prefix");
	private final static QName _ENSuffix_QNAME = new QName(HL7_NAMESPACE, "suffix");
	private final static QName _ADCity_QNAME = new QName(HL7_NAMESPACE, "city");
	private final static QName _ADState_QNAME = new QName(HL7_NAMESPACE, "state");
	/**
	 * These QNames name single wrapped children: the assigned person's person, the request control
	 * act's query parameters and the patient's person.
	 */
	private final static QName _COCTMT090100UV01AssignedPersonAssignedPerson_QNAME = new QName(HL7_NAMESPACE, "assignedPerson");
	private final static QName _PRPAIN201305UV02QUQIMT021001UV01ControlActProcessQueryByParameter_QNAME = new QName(HL7_NAMESPACE, "queryByParameter");
	private final static QName _PRPAMT201310UV02PatientPatientPerson_QNAME = new QName(HL7_NAMESPACE, "patientPerson");

	/**
	 * The no-argument constructor lets JAXB instantiate the factory.
	 */
	public ObjectFactory()
	{
	}

	/**
	 * Each plain factory returns a fresh instance and shares no state between calls.
	 */
	public II createII()
	{
		return new II();
	}

	public CS createCS()
	{
		return new CS();
	}

	public CD createCD()
	{
		return new CD();
	}

	public CE createCE()
	{
		return new CE();
	}

	public ED createED()
	{
		return new ED();
	}

	public INT createINT()
	{
		return new INT();
	}

	public TS createTS()
	{
		return new TS();
	}

	public EN createEN()
	{
		return new EN();
	}

	public PN createPN()
	{
		return new PN();
	}

	public AD createAD()
	{
		return new AD();
	}

	public TEL createTEL()
	{
		return new TEL();
	}

	/**
	 * These are the request-side factories: the query root, its control act, data enterer,
	 * assigned person, person, query parameters and addressing parts.
	 */
	public PRPAIN201305UV02 createPRPAIN201305UV02()
	{
		return new PRPAIN201305UV02();
	}

	public PRPAIN201305UV02QUQIMT021001UV01ControlActProcess createPRPAIN201305UV02QUQIMT021001UV01ControlActProcess()
	{
		return new PRPAIN201305UV02QUQIMT021001UV01ControlActProcess();
	}

	public QUQIMT021001UV01DataEnterer createQUQIMT021001UV01DataEnterer()
	{
		return new QUQIMT021001UV01DataEnterer();
	}

	public COCTMT090100UV01AssignedPerson createCOCTMT090100UV01AssignedPerson()
	{
		return new COCTMT090100UV01AssignedPerson();
	}

	public COCTMT090100UV01Person createCOCTMT090100UV01Person()
	{
		return new COCTMT090100UV01Person();
	}

	public PRPAMT201306UV02QueryByParameter createPRPAMT201306UV02QueryByParameter()
	{
		return new PRPAMT201306UV02QueryByParameter();
	}

	public PRPAMT201306UV02ParameterList createPRPAMT201306UV02ParameterList()
	{
		return new PRPAMT201306UV02ParameterList();
	}

	public MCCIMT000100UV01Receiver createMCCIMT000100UV01Receiver()
	{
		return new MCCIMT000100UV01Receiver();
	}

	public MCCIMT000100UV01Sender createMCCIMT000100UV01Sender()
	{
		return new MCCIMT000100UV01Sender();
	}

	public MCCIMT000100UV01Device createMCCIMT000100UV01Device()
	{
		return new MCCIMT000100UV01Device();
	}

	/**
	 * These are the response-side factories: the response root, acknowledgements, control act,
	 * query ack, subjects, registration event, patient, person and other identifiers.
	 */
	public PRPAIN201306UV02 createPRPAIN201306UV02()
	{
		return new PRPAIN201306UV02();
	}

	public MCCIMT000300UV01Acknowledgement createMCCIMT000300UV01Acknowledgement()
	{
		return new MCCIMT000300UV01Acknowledgement();
	}

	public MCCIMT000300UV01AcknowledgementDetail createMCCIMT000300UV01AcknowledgementDetail()
	{
		return new MCCIMT000300UV01AcknowledgementDetail();
	}

	public PRPAIN201306UV02MFMIMT700711UV01ControlActProcess createPRPAIN201306UV02MFMIMT700711UV01ControlActProcess()
	{
		return new PRPAIN201306UV02MFMIMT700711UV01ControlActProcess();
	}

	public MFMIMT700711UV01QueryAck createMFMIMT700711UV01QueryAck()
	{
		return new MFMIMT700711UV01QueryAck();
	}

	public PRPAIN201306UV02MFMIMT700711UV01Subject1 createPRPAIN201306UV02MFMIMT700711UV01Subject1()
	{
		return new PRPAIN201306UV02MFMIMT700711UV01Subject1();
	}

	public PRPAIN201306UV02MFMIMT700711UV01RegistrationEvent createPRPAIN201306UV02MFMIMT700711UV01RegistrationEvent()
	{
		return new PRPAIN201306UV02MFMIMT700711UV01RegistrationEvent();
	}

	public PRPAIN201306UV02MFMIMT700711UV01Subject2 createPRPAIN201306UV02MFMIMT700711UV01Subject2()
	{
		return new PRPAIN201306UV02MFMIMT700711UV01Subject2();
	}

	public PRPAMT201310UV02Patient createPRPAMT201310UV02Patient()
	{
		return new PRPAMT201310UV02Patient();
	}

	public PRPAMT201310UV02Person createPRPAMT201310UV02Person()
	{
		return new PRPAMT201310UV02Person();
	}

	public PRPAMT201310UV02OtherIDs createPRPAMT201310UV02OtherIDs()
	{
		return new PRPAMT201310UV02OtherIDs();
	}

	/**
	 * Wraps a given-name part for EN content. For example, adding createENGiven(v) to
	 * EN.getContent() marshals as <given>v</given> in the HL7 namespace. The scope argument
	 * EN.class matches the declaration's scope.
	 */
	@XmlElementDecl(namespace = "urn:hl7-org:v3", name = "given", scope = EN.class)
	public JAXBElement<String> createENGiven(String value)
	{
		return new JAXBElement<String>(_ENGiven_QNAME, String.class, EN.class, value);
	}

	/**
	 * The family, prefix and suffix wrappers follow the same pattern, and only the QName differs.
	 */
	@XmlElementDecl(namespace = "urn:hl7-org:v3", name = "family", scope = EN.class)
	public JAXBElement<String> createENFamily(String value)
	{
		return new JAXBElement<String>(_ENFamily_QNAME, String.class, EN.class, value);
	}

	@XmlElementDecl(namespace = "urn:hl7-org:v3", name = "prefix", scope = EN.class)
	public JAXBElement<String> createENPrefix(String value)
	{
		return new JAXBElement<String>(_ENPrefix_QNAME, String.class, EN.class, value);
	}

	@XmlElementDecl(namespace = "urn:hl7-org:v3", name = "suffix", scope = EN.class)
	public JAXBElement<String> createENSuffix(String value)
	{
		return new JAXBElement<String>(_ENSuffix_QNAME, String.class, EN.class, value);
	}

	/**
	 * The address-part wrappers for AD content follow the same pattern, with AD as the scope.
	 */
	@XmlElementDecl(namespace = "urn:hl7-org:v3", name = "city", scope = AD.class)
	public JAXBElement<String> createADCity(String value)
	{
		return new JAXBElement<String>(_ADCity_QNAME, String.class, AD.class, value);
	}

	@XmlElementDecl(namespace = "urn:hl7-org:v3", name = "state", scope = AD.class)
	public JAXBElement<String> createADState(String value)
	{
		return new JAXBElement<String>(_ADState_QNAME, String.class, AD.class, value);
	}

	/**
	 * Wraps a person so that COCTMT090100UV01AssignedPerson.setAssignedPerson can hold it. The
	 * declared type tells JAXB how to marshal the value.
	 */
	@XmlElementDecl(namespace = "urn:hl7-org:v3", name = "assignedPerson", scope = COCTMT090100UV01AssignedPerson.class)
	public JAXBElement<COCTMT090100UV01Person> createCOCTMT090100UV01AssignedPersonAssignedPerson(COCTMT090100UV01Person value)
	{
		return new JAXBElement<COCTMT090100UV01Person>(_COCTMT090100UV01AssignedPersonAssignedPerson_QNAME, COCTMT090100UV01Person.class, COCTMT090100UV01AssignedPerson.class, value);
	}

	/**
	 * Wraps the query parameters for setQueryByParameter on the request control act, and readers
	 * unwrap them with getValue().
	 */
	@XmlElementDecl(namespace = "urn:hl7-org:v3", name = "queryByParameter", scope = PRPAIN201305UV02QUQIMT021001UV01ControlActProcess.class)
	public JAXBElement<PRPAMT201306UV02QueryByParameter> createPRPAIN201305UV02QUQIMT021001UV01ControlActProcessQueryByParameter(PRPAMT201306UV02QueryByParameter value)
	{
		return new JAXBElement<PRPAMT201306UV02QueryByParameter>(_PRPAIN201305UV02QUQIMT021001UV01ControlActProcessQueryByParameter_QNAME, PRPAMT201306UV02QueryByParameter.class, PRPAIN201305UV02QUQIMT021001UV01ControlActProcess.class, value);
	}

	/**
	 * Wraps the person details for the patientPerson element of PRPAMT201310UV02Patient.
	 */
	@XmlElementDecl(namespace = "urn:hl7-org:v3", name = "patientPerson", scope = PRPAMT201310UV02Patient.class)
	public JAXBElement<PRPAMT201310UV02Person> createPRPAMT201310UV02PatientPatientPerson(PRPAMT201310UV02Person value)
	{
		return new JAXBElement<PRPAMT201310UV02Person>(_PRPAMT201310UV02PatientPatientPerson_QNAME, PRPAMT201310UV02Person.class, PRPAMT201310UV02Patient.class, value);
	}

}
