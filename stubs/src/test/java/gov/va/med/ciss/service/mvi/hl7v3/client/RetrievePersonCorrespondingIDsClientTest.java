package gov.va.med.ciss.service.mvi.hl7v3.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.va.med.ciss.service.mvi.hl7v3.bindings.PRPAIN201305UV02;
import gov.va.med.ciss.service.mvi.hl7v3.bindings.PRPAIN201306UV02;
import gov.va.med.ciss.service.mvi.hl7v3.client.builders.TransmissionWrapperEnvelopeBuilder;
import gov.va.med.ciss.service.mvi.hl7v3.client.transferObjects.PatientTraitsAndCorrIDsContainer;
import gov.va.med.ciss.service.mvi.hl7v3.client.transferObjects.PatientTraitsAndCorrIDsContainer.RegistrationStatusType;
import gov.va.med.ciss.service.mvi.hl7v3.client.transferObjects.StaffTraitsAndCorrIDsContainer;
import gov.va.med.ciss.service.mvi.hl7v3.client.transferObjects.StaffTraitsAndCorrIDsContainer.StaffRegistrationStatusType;
import gov.va.med.stubs.mvi.MviPersons;
import gov.va.med.stubs.mvi.MviStandIn;
import gov.va.med.stubs.mvi.VAIdMStandIn;

import java.io.IOException;
import java.io.Serializable;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.jws.WebService;
import javax.xml.ws.Endpoint;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

/**
 * The MVI client as a Spring bean, against the MVI stand-in started on a free localhost port.
 */
@SpringJUnitConfig(classes = { RetrievePersonCorrespondingIDsClient.class, TransmissionWrapperEnvelopeBuilder.class })
@TestPropertySource(properties = { "logMviRequestResponse=false", "logMviFilePath=target/mvi-messages.log",
	"setSSLEnvFromProps=false", "mviKeyStorePath=", "mviTrustStorePath=", "mviKeyStorePassword=",
	"mviTrustStorePassword=", "mviProcessingCode=T" })
class RetrievePersonCorrespondingIDsClientTest
{
	private static final int PORT = freePort();
	private static Endpoint mvi;

	@Autowired
	private RetrievePersonCorrespondingIDsClient client;

	@DynamicPropertySource
	static void mviEndpoint(DynamicPropertyRegistry registry)
	{
		registry.add("mvihl7v3endpointurl", () -> "http://localhost:" + PORT + "/VAIdM");
	}

	@BeforeAll
	static void startMvi() throws IOException
	{
		mvi = MviStandIn.start(PORT);
	}

	@AfterAll
	static void stopMvi()
	{
		mvi.stop();
	}

	private static int freePort()
	{
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	@Test
	void patientLookupReturnsTraitsAndIdsAndRegistersInterest()
	{
		PatientTraitsAndCorrIDsContainer patient = (PatientTraitsAndCorrIDsContainer) client.callService("100845", "500", "PAT", "USER", true);

		assertEquals(RegistrationStatusType.TRIED_SUCCESS, patient.getRegistrationStatusType());
		assertEquals("1012345678V123456", patient.getIcn());
		assertEquals("JOHN", patient.getFirstName());
		assertEquals("QUINCY", patient.getMiddleName());
		assertEquals("DOE", patient.getLastName());
		assertEquals("666123456", patient.getSsn());
		assertEquals("M", patient.getGender());
		assertEquals("19480312", patient.getBirthDate());
		assertEquals(Map.of("500", "100845", "600", "7172"), patient.getDfnStationMap());
		assertEquals("1234567890", patient.getEdipi());
		assertEquals("PORTLAND", patient.getAddressCity());
		assertEquals("(503)555-0147", patient.getPhone());
		assertTrue(patient.getRoiSigned());

		// the station is recorded: registering again answers SITE ASSOCIATION ALREADY EXISTS, also a success
		patient = (PatientTraitsAndCorrIDsContainer) client.callService("100845", "500", "PAT", "USER", true);
		assertEquals(RegistrationStatusType.TRIED_SUCCESS, patient.getRegistrationStatusType());
	}

	@Test
	void staffLookupReturnsEdipiAndLogsMessages(@TempDir Path dir) throws IOException
	{
		Path log = dir.resolve("mvi.log");
		client.setLogMviMessages("true");
		client.setLogMviFilePath(log.toString());
		StaffTraitsAndCorrIDsContainer staff;
		try
		{
			staff = (StaffTraitsAndCorrIDsContainer) client.callService("2231", "600", null, null, false, false);
		}
		finally
		{
			client.setLogMviMessages("false");
		}

		assertEquals(StaffRegistrationStatusType.TRIED_SUCCESS, staff.getStaffRegistrationStatusType());
		assertEquals("1234567892", staff.getEdipi());
		assertEquals("BROWN", staff.getLastName());
		String logged = Files.readString(log);
		assertTrue(logged.contains("START Dumping SOAP Request") && logged.contains("2231^PN^600^USDVA"), logged);
		assertTrue(logged.contains("START Dumping SOAP Response") && logged.contains("1234567892^PN^200CRNR^USDVA"), logged);
	}

	@Test
	void unknownPersonsAndNoInterest()
	{
		PatientTraitsAndCorrIDsContainer patient = (PatientTraitsAndCorrIDsContainer) client.callService("999999", "500", "PAT", "USER", true);
		assertEquals(RegistrationStatusType.TRIED_FAILED, patient.getRegistrationStatusType());
		assertNull(patient.getIcn());

		StaffTraitsAndCorrIDsContainer staff = (StaffTraitsAndCorrIDsContainer) client.callService("10958", "600", null, null, false, false);
		assertEquals(StaffRegistrationStatusType.TRIED_NO_STAFF, staff.getStaffRegistrationStatusType());

		// found, but no interest registered: the traits come back and the status stays TRIED_FAILED
		patient = (PatientTraitsAndCorrIDsContainer) client.callService("7173", "600", null, null, false);
		assertEquals(RegistrationStatusType.TRIED_FAILED, patient.getRegistrationStatusType());
		assertEquals("1012345680V111222", patient.getIcn());
		assertEquals("JR", patient.getSuffix());
	}

	@Test
	void endpointDownIsNotTried()
	{
		String url = client.getEndpointURL();
		client.setEndpointURL("http://localhost:" + freePort() + "/VAIdM");
		try
		{
			PatientTraitsAndCorrIDsContainer patient = (PatientTraitsAndCorrIDsContainer) client.callService("100845", "500", "PAT", "USER", true);
			assertEquals(RegistrationStatusType.NOT_TRIED, patient.getRegistrationStatusType());
			StaffTraitsAndCorrIDsContainer staff = (StaffTraitsAndCorrIDsContainer) client.callService("10958", "500", null, null, false, false);
			assertEquals(StaffRegistrationStatusType.NOT_TRIED, staff.getStaffRegistrationStatusType());
		}
		finally
		{
			client.setEndpointURL(url);
		}
	}

	/** The MVI stand-in answering the registration status alone, without the station before it */
	@WebService(serviceName = "VAIdM", portName = "VAIdMPort", targetNamespace = "http://vaww.oed.oit.va.gov",
		endpointInterface = "gov.va.med.ciss.service.mvi.hl7v3.bindings.VAIdMPort", wsdlLocation = "IdmHl7v3.wsdl")
	public static class StatusOnlyMvi extends VAIdMStandIn
	{
		public StatusOnlyMvi() throws IOException
		{
			super(MviPersons.load());
		}

		@Override
		public PRPAIN201306UV02 prpaIN201305UV02(PRPAIN201305UV02 inbound)
		{
			PRPAIN201306UV02 answer = super.prpaIN201305UV02(inbound);
			List<Serializable> text = answer.getAcknowledgement().get(0).getAcknowledgementDetail().get(0).getText().getContent();
			text.set(0, ((String) text.get(0)).replaceFirst("Station \\d+: ", ""));
			return answer;
		}
	}

	@Test
	void registrationStatusAloneIsASuccess() throws IOException
	{
		String url = client.getEndpointURL();
		String statusOnlyUrl = "http://localhost:" + freePort() + MviStandIn.PATH;
		Endpoint statusOnly = Endpoint.publish(statusOnlyUrl, new StatusOnlyMvi());
		client.setEndpointURL(statusOnlyUrl);
		try
		{
			PatientTraitsAndCorrIDsContainer patient = (PatientTraitsAndCorrIDsContainer) client.callService("100845", "500", "PAT", "USER", true);
			assertEquals(RegistrationStatusType.TRIED_SUCCESS, patient.getRegistrationStatusType());
		}
		finally
		{
			client.setEndpointURL(url);
			statusOnly.stop();
		}
	}
}
