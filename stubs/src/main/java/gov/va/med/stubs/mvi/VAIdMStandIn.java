// Stands in for MVI's VAIdM web service: answers each PRPA_IN201305UV02 query from the persons the stand-in holds.
package gov.va.med.stubs.mvi;

import gov.va.med.ciss.service.mvi.hl7v3.bindings.AD;
import gov.va.med.ciss.service.mvi.hl7v3.bindings.CE;
import gov.va.med.ciss.service.mvi.hl7v3.bindings.CS;
import gov.va.med.ciss.service.mvi.hl7v3.bindings.ED;
import gov.va.med.ciss.service.mvi.hl7v3.bindings.II;
import gov.va.med.ciss.service.mvi.hl7v3.bindings.INT;
import gov.va.med.ciss.service.mvi.hl7v3.bindings.MCCIMT000300UV01Acknowledgement;
import gov.va.med.ciss.service.mvi.hl7v3.bindings.MCCIMT000300UV01AcknowledgementDetail;
import gov.va.med.ciss.service.mvi.hl7v3.bindings.MFMIMT700711UV01QueryAck;
import gov.va.med.ciss.service.mvi.hl7v3.bindings.ObjectFactory;
import gov.va.med.ciss.service.mvi.hl7v3.bindings.PN;
import gov.va.med.ciss.service.mvi.hl7v3.bindings.PRPAIN201305UV02;
import gov.va.med.ciss.service.mvi.hl7v3.bindings.PRPAIN201306UV02;
import gov.va.med.ciss.service.mvi.hl7v3.bindings.PRPAIN201306UV02MFMIMT700711UV01ControlActProcess;
import gov.va.med.ciss.service.mvi.hl7v3.bindings.PRPAIN201306UV02MFMIMT700711UV01RegistrationEvent;
import gov.va.med.ciss.service.mvi.hl7v3.bindings.PRPAIN201306UV02MFMIMT700711UV01Subject1;
import gov.va.med.ciss.service.mvi.hl7v3.bindings.PRPAIN201306UV02MFMIMT700711UV01Subject2;
import gov.va.med.ciss.service.mvi.hl7v3.bindings.PRPAMT201306UV02QueryByParameter;
import gov.va.med.ciss.service.mvi.hl7v3.bindings.PRPAMT201310UV02OtherIDs;
import gov.va.med.ciss.service.mvi.hl7v3.bindings.PRPAMT201310UV02Patient;
import gov.va.med.ciss.service.mvi.hl7v3.bindings.PRPAMT201310UV02Person;
import gov.va.med.ciss.service.mvi.hl7v3.bindings.TEL;
import gov.va.med.ciss.service.mvi.hl7v3.bindings.TS;
import gov.va.med.ciss.service.mvi.hl7v3.bindings.VAIdMPort;

import java.math.BigInteger;
import java.util.Map;

import javax.jws.WebService;

/**
 * The VAIdMPort of the MVI stand-in. It reads the identifier of the query's parameter list,
 * DFN^PI^station^USVHA for a patient, IEN^PN^station^USDVA for a staff member or ICN^NI,
 * and answers AA / OK with the person's correlated identifiers and traits, or with a
 * result quantity of 0 when it holds no such person. A query asking REGISTER.INTEREST
 * records the station for the person and gets an acknowledgement detail saying so.
 * It serves the client's own IdmHl7v3.wsdl (the HL7v3 bindings hold mixed content
 * that the JAX-WS runtime can't write a schema for).
 */
@WebService(serviceName = "VAIdM", portName = "VAIdMPort", targetNamespace = "http://vaww.oed.oit.va.gov",
	endpointInterface = "gov.va.med.ciss.service.mvi.hl7v3.bindings.VAIdMPort", wsdlLocation = "IdmHl7v3.wsdl")
public class VAIdMStandIn implements VAIdMPort
{
	/** The VA's OID, the root of the identifiers the client reads. */
	public static final String VA_ROOT = "2.16.840.1.113883.4.349";
	public static final String SSN_ROOT = "2.16.840.1.113883.4.1";
	public static final String CERNER_STATION_NUMBER = "200CRNR";
	public static final String REGISTER_INTEREST = "REGISTER.INTEREST";
	public static final String SITE_ASSOCIATION_ADDED = "SITE ASSOCIATION ADDED";
	public static final String SITE_ASSOCIATION_ALREADY_EXISTS = "SITE ASSOCIATION ALREADY EXISTS";

	private final MviPersons persons;
	private final ObjectFactory objFact = new ObjectFactory();

	public VAIdMStandIn(MviPersons persons)
	{
		this.persons = persons;
	}

	@Override
	public PRPAIN201306UV02 prpaIN201305UV02(PRPAIN201305UV02 inbound)
	{
		PRPAMT201306UV02QueryByParameter query = inbound.getControlActProcess().getQueryByParameter().getValue();
		String[] idTokens = query.getParameterList().getId().getExtension().split("\\^");
		String stationNumber = idTokens.length > 2 ? idTokens[2] : null;
		MviPerson person = find(idTokens);

		PRPAIN201306UV02 answer = objFact.createPRPAIN201306UV02();

		MCCIMT000300UV01Acknowledgement ack = objFact.createMCCIMT000300UV01Acknowledgement();
		ack.setTypeCode(cs("AA"));
		answer.getAcknowledgement().add(ack);

		PRPAIN201306UV02MFMIMT700711UV01ControlActProcess cAct = objFact.createPRPAIN201306UV02MFMIMT700711UV01ControlActProcess();
		MFMIMT700711UV01QueryAck queryAck = objFact.createMFMIMT700711UV01QueryAck();
		queryAck.setQueryResponseCode(cs("OK"));
		INT quantity = objFact.createINT();
		quantity.setValue(person == null ? BigInteger.ZERO : BigInteger.ONE);
		queryAck.setResultCurrentQuantity(quantity);
		cAct.setQueryAck(queryAck);
		answer.setControlActProcess(cAct);

		if (person != null)
		{
			cAct.getSubject().add(subject(person));
			CS modality = query.getResponseModalityCode();
			if (modality != null && REGISTER_INTEREST.equals(modality.getCode()) && stationNumber != null)
			{
				boolean added = person.registerInterest(stationNumber);
				ED text = objFact.createED();
				text.getContent().add("Station " + stationNumber + ": " + (added ? SITE_ASSOCIATION_ADDED : SITE_ASSOCIATION_ALREADY_EXISTS));
				MCCIMT000300UV01AcknowledgementDetail detail = objFact.createMCCIMT000300UV01AcknowledgementDetail();
				detail.setText(text);
				ack.getAcknowledgementDetail().add(detail);
			}
		}
		return answer;
	}

	/* The person that the query's identifier names, or null. */
	private MviPerson find(String[] idTokens)
	{
		if (idTokens.length > 2 && "PI".equalsIgnoreCase(idTokens[1]))
		{
			return persons.findByDfn(idTokens[0], idTokens[2]);
		}
		if (idTokens.length > 2 && "PN".equalsIgnoreCase(idTokens[1]))
		{
			return persons.findByStaffIen(idTokens[0], idTokens[2]);
		}
		if (idTokens.length > 1 && "NI".equalsIgnoreCase(idTokens[1]))
		{
			return persons.findByIcn(idTokens[0]);
		}
		return null;
	}

	private PRPAIN201306UV02MFMIMT700711UV01Subject1 subject(MviPerson person)
	{
		PRPAMT201310UV02Patient patient = objFact.createPRPAMT201310UV02Patient();
		if (!person.getIcn().isEmpty())
		{
			patient.getId().add(ii(VA_ROOT, person.getIcn() + "^NI^200M^USVHA^P"));
		}
		for (Map.Entry<String, String> dfn : person.getDfnByStation().entrySet())
		{
			patient.getId().add(ii(VA_ROOT, dfn.getValue() + "^PI^" + dfn.getKey() + "^USVHA^A"));
		}
		if (!person.getEdipi().isEmpty() && !person.getDfnByStation().isEmpty())
		{
			patient.getId().add(ii(VA_ROOT, person.getEdipi() + "^PI^" + CERNER_STATION_NUMBER + "^USVHA^A"));
		}
		for (Map.Entry<String, String> ien : person.getStaffIenByStation().entrySet())
		{
			patient.getId().add(ii(VA_ROOT, ien.getValue() + "^PN^" + ien.getKey() + "^USDVA^A"));
		}
		if (!person.getEdipi().isEmpty() && !person.getStaffIenByStation().isEmpty())
		{
			patient.getId().add(ii(VA_ROOT, person.getEdipi() + "^PN^" + CERNER_STATION_NUMBER + "^USDVA^A"));
		}
		if (!person.getRoiSigned().isEmpty())
		{
			CE roi = objFact.createCE();
			roi.setCode("ROI^" + person.getRoiSigned());
			patient.getConfidentialityCode().add(roi);
		}

		PRPAMT201310UV02Person traits = objFact.createPRPAMT201310UV02Person();
		PN name = objFact.createPN();
		name.getUse().add("L");
		name.getContent().add(objFact.createENGiven(person.getFirstName()));
		if (!person.getMiddleName().isEmpty())
		{
			name.getContent().add(objFact.createENGiven(person.getMiddleName()));
		}
		name.getContent().add(objFact.createENFamily(person.getLastName()));
		if (!person.getSuffix().isEmpty())
		{
			name.getContent().add(objFact.createENSuffix(person.getSuffix()));
		}
		traits.getName().add(name);
		if (!person.getHomePhone().isEmpty())
		{
			TEL phone = objFact.createTEL();
			phone.getUse().add("HP");
			phone.setValue(person.getHomePhone());
			traits.getTelecom().add(phone);
		}
		CE gender = objFact.createCE();
		gender.setCode(person.getGender());
		traits.setAdministrativeGenderCode(gender);
		TS birthTime = objFact.createTS();
		birthTime.setValue(person.getBirthDate());
		traits.setBirthTime(birthTime);
		AD home = objFact.createAD();
		home.getUse().add("PHYS");
		home.getContent().add(objFact.createADCity(person.getHomeCity()));
		home.getContent().add(objFact.createADState(person.getHomeState()));
		traits.getAddr().add(home);
		PRPAMT201310UV02OtherIDs ssn = objFact.createPRPAMT201310UV02OtherIDs();
		ssn.getClassCode().add("SSN");
		ssn.getId().add(ii(SSN_ROOT, person.getSsn()));
		traits.getAsOtherIDs().add(ssn);
		patient.setPatientPerson(objFact.createPRPAMT201310UV02PatientPatientPerson(traits));

		PRPAIN201306UV02MFMIMT700711UV01Subject2 subject2 = objFact.createPRPAIN201306UV02MFMIMT700711UV01Subject2();
		subject2.setPatient(patient);
		PRPAIN201306UV02MFMIMT700711UV01RegistrationEvent event = objFact.createPRPAIN201306UV02MFMIMT700711UV01RegistrationEvent();
		event.setSubject1(subject2);
		PRPAIN201306UV02MFMIMT700711UV01Subject1 subject1 = objFact.createPRPAIN201306UV02MFMIMT700711UV01Subject1();
		subject1.setRegistrationEvent(event);
		return subject1;
	}

	private II ii(String root, String extension)
	{
		II id = objFact.createII();
		id.setRoot(root);
		id.setExtension(extension);
		return id;
	}

	private CS cs(String code)
	{
		CS cs = objFact.createCS();
		cs.setCode(code);
		return cs;
	}
}
