/*
 * Checks PcmmService against the station data that the VistaServer stub serves, with the beans
 * wired by Spring from VistaTestConfig under the "unattended" profile. Each test passes a division
 * number and either a null token or a VistaLinkDuzConnectionSpec naming a user, then checks the
 * parsed replies. The expected dates are set relative to today in the station's zone. The
 * header-text test writes to station 600 and reads the result back from the stub's shared
 * VistaServer instance.
 */
package gov.va.med.ciss.service.vista;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.va.med.ciss.model.rpc.PatientEventType;
import gov.va.med.ciss.model.rpc.PcmmPatientEvent;
import gov.va.med.ciss.model.rpc.SearchProviderEntry;
import gov.va.med.ciss.model.rpc.VistaDate;
import gov.va.med.ciss.service.PcmmService;
import gov.va.med.stubs.vista.VistaServer;
import gov.va.med.stubs.vista.VistaStation;
import gov.va.med.vistalink.adapter.cci.VistaLinkDuzConnectionSpec;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;

import javax.resource.ResourceException;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

@SpringJUnitConfig(VistaTestConfig.class)
@ActiveProfiles("unattended")
@TestPropertySource(properties = {"rpcTimeout.getEncounters=60000", "vistalink.connectionTimeOut=30000"})
class PcmmServiceImplTest
{

	// Expected dates use the station's calendar day rather than the JVM default zone, so "today
	// minus 30 days" still matches near midnight when the two zones fall on different dates.
	private static final ZoneId STATION_ZONE = ZoneId.of("America/New_York");

	@Autowired
	private PcmmService pcmmService;

	// Combines the replies of both provider RPCs for division 500 into one entry, passing the same
	// token to each. A ResourceException from either call reaches the test.
	private SearchProviderEntry provider(Object authToken, String ien) throws ResourceException
	{
		return new SearchProviderEntry(pcmmService.getProviderInfo1("500", authToken, ien), 
				pcmmService.getProviderInfo2("500", authToken, ien));
	}

	@Test
	void providerInfoFromBothRpcs() throws Exception
	{
		SearchProviderEntry jones = provider(null, "102");
		assertEquals("102", jones.getIenOrEdipi());
		assertEquals("JONES,MARY", jones.getFullName());
		assertNull(jones.getMiddleName());
		assertEquals("V110000", jones.getVaCode());
		assertEquals("ALBANY", jones.getAddressCity());
		assertEquals("518-555-0102", jones.getPhone());
		// An entry counts as active when its termination date lies in the future.
		assertTrue(jones.isActive(), "termination date still to come");

		SearchProviderEntry brown = provider(null, "103");
		// The normalized termination date must fall 30 days before today at the station. Because
		// that date has passed, isActive must be false.
		assertEquals(LocalDate.now(STATION_ZONE).minusDays(30), brown.getTerminationDate().getNormalized().toLocalDate());
		assertFalse(brown.isActive());
		// An unknown IEN yields null from the first RPC rather than an exception.
		assertNull(pcmmService.getProviderInfo1("500", null, "999"));
	}

	@Test
	void userTokensAreCheckedByTheStation() throws Exception
	{
		// A token for DUZ 102 at station 500 is accepted and returns provider 101.
		assertEquals("SMITH,JOHN A", provider(new VistaLinkDuzConnectionSpec("500", "102"), "101").getFullName());

		// A token for DUZ 999 is rejected, and the message must name that DUZ.
		ResourceException unknownUser = assertThrows(ResourceException.class, 
				() -> provider(new VistaLinkDuzConnectionSpec("500", "999"), "101"));
		assertTrue(unknownUser.getMessage().contains("DUZ 999"), unknownUser.getMessage());
		// the users' option doesn't hold the events RPC
		assertThrows(ResourceException.class, () -> pcmmService.findPatientEvents("500", 
				new VistaLinkDuzConnectionSpec("500", "101"), ZonedDateTime.now().minusDays(1), ZonedDateTime.now()));
	}

	@Test
	void cprsHeaderTextIsWritten() throws Exception
	{
		// After the call with the flag set to true, the stub records both the header text and a PC
		// assignment for patient 2003.
		pcmmService.setCPRSHeaderText("600", null, "2003", "PACT GOLD-2 / PCP LEE,DAVID", true);

		VistaStation station = VistaServer.getInstance().getStation("600");
		assertEquals("PACT GOLD-2 / PCP LEE,DAVID", station.getCprsHeaderText("2003"));
		assertTrue(station.hasPcAssignment("2003"));
		// An unknown patient raises IllegalArgumentException rather than writing anything.
		assertThrows(IllegalArgumentException.class, () -> pcmmService.setCPRSHeaderText("600", null, "9999", "X", false));
	}

	@Test
	void duplicateRecordsWithTheirMergeStates() throws Exception
	{
		assertEquals("2", pcmmService.findDuplicateRecords("500", null, "1006", "1005", false).get(0).getMergeStatus());
		assertEquals("3", pcmmService.findDuplicateRecords("500", null, "1007", "1002", false).get(0).getMergeStatus());
		// With the pair reversed and the flag false, nothing is found. With the flag true, the
		// same pair matches the record whose from-DFN is 1006, so the flag lets the lookup match
		// either order.
		assertTrue(pcmmService.findDuplicateRecords("500", null, "1005", "1006", false).isEmpty());
		assertEquals("1006", pcmmService.findDuplicateRecords("500", null, "1005", "1006", true).get(0).getFromDfn());
	}

	@Test
	void dateOfDeath() throws Exception
	{
		VistaDate dod = pcmmService.getPatientDod("500", null, "1003");
		// The date of death is read with its fields kept in the station zone, and it must be five
		// days before today.
		assertEquals(LocalDate.now(STATION_ZONE).minusDays(5), dod.getNormalizedWithZoneRetainFields(STATION_ZONE).toLocalDate());
		// A living patient gives null, while an unknown DFN throws.
		assertNull(pcmmService.getPatientDod("500", null, "1001"));
		assertThrows(IllegalArgumentException.class, () -> pcmmService.getPatientDod("500", null, "9999"));
	}

	@Test
	void patientEventsInADateRange() throws Exception
	{
		ZonedDateTime now = ZonedDateTime.now(STATION_ZONE);
		// The window covers the seven days up to now at the station, which takes in the death four
		// days back.
		List<PcmmPatientEvent> events = pcmmService.findPatientEvents("500", null, now.minusDays(7), now);

		// Exactly two events, in this order, fall inside the window.
		assertEquals(2, events.size());
		PcmmPatientEvent death = events.get(0);
		assertEquals("1003", death.getPatientDfnOrEdipi());
		assertEquals(PatientEventType.DEATH_UNASSIGNMENT, PatientEventType.getByCode(death.getEventCode()));
		// The first pipe-separated field of the event data is the date of death, which must equal
		// the date the dedicated RPC returns.
		assertEquals(pcmmService.getPatientDod("500", null, "1003"), new VistaDate(death.getEventData().split("\\|")[0]));
		assertEquals(now.minusDays(4).toLocalDate().atTime(11, 0), 
				death.getVistaDate().getNormalizedWithZoneRetainFields(STATION_ZONE).toLocalDateTime());
		PcmmPatientEvent rescinded = events.get(1);
		assertEquals("1004", rescinded.getPatientDfnOrEdipi());
		assertEquals(PatientEventType.REACTIVATED_DUE_TO_RESCINDED_DEATH, PatientEventType.getByCode(rescinded.getEventCode()));
	}
}
