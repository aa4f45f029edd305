package gov.va.med.ciss.service.mvi.hl7v3.client;

import gov.va.med.ciss.service.mvi.hl7v3.client.transferObjects.PatientTraitsAndCorrIDsContainer;
import gov.va.med.ciss.service.mvi.hl7v3.client.transferObjects.StaffTraitsAndCorrIDsContainer;
import gov.va.med.ciss.service.mvi.hl7v3.client.transferObjects.TraitsAndCorrIDsContainer;

import java.util.Map;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

/**
 * An example of the MVI client as a Spring caller gets it: looks up a patient by DFN (or a staff
 * member by IEN) at a station and prints what MVI returns. A patient's lookup also registers the
 * station's interest in the patient; the status says whether that succeeded.
 * Usage: MviLookupExample ENDPOINT_URL DFN_OR_IEN STATION patient|staff
 */
public class MviLookupExample
{
	public static void main(String[] args)
	{
		// Any fourth argument other than exactly "patient" makes this a staff lookup.
		boolean isPatient = args[3].equals("patient");
		// Supplies every placeholder the client's @Value fields read. SSL setup is off, so the
		// empty store paths and passwords are never applied. Logging off leaves the handler chain
		// empty.
		Map<String, Object> settings = Map.of("mvihl7v3endpointurl", args[0], "logMviRequestResponse", "false",
			"logMviFilePath", "", "setSSLEnvFromProps", "false", "mviKeyStorePath", "", "mviTrustStorePath", "",
			"mviKeyStorePassword", "", "mviTrustStorePassword", "", "mviProcessingCode", "T");
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext())
		{
			// addFirst makes these values take precedence over system and environment properties.
			context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("mviLookupExample", settings));
			context.scan("gov.va.med.ciss.service.mvi.hl7v3.client");
			// refresh publishes ContextRefreshedEvent, which runs the client's onApplicationEvent.
			context.refresh();
			RetrievePersonCorrespondingIDsClient client = context.getBean(RetrievePersonCorrespondingIDsClient.class);
			// The user names are non-null, so the request names a data enterer rather than the
			// partner system. Register interest is requested only for patients.
			TraitsAndCorrIDsContainer person = client.callService(args[1], args[2], "PCMM", "EXAMPLE", isPatient, isPatient);
			// callService returns null when the WSDL is not found or the port returns null without
			// throwing.
			System.out.println("ICN:        " + person.getIcn());
			System.out.println("Names:      last " + person.getLastName() + ", first " + person.getFirstName() + ", middle "
				+ person.getMiddleName() + ", suffix " + person.getSuffix());
			System.out.println("SSN:        " + person.getSsn());
			System.out.println("Birth date: " + person.getBirthDate());
			System.out.println("DFNs:       " + person.getDfnStationMap());
			System.out.println("EDIPI:      " + person.getEdipi());
			// A patient lookup yields the patient container and a staff lookup the staff one, so
			// the cast follows isPatient.
			System.out.println("Status:     " + (isPatient ? ((PatientTraitsAndCorrIDsContainer) person).getRegistrationStatusType()
				: ((StaffTraitsAndCorrIDsContainer) person).getStaffRegistrationStatusType()));
		}
	}
}
