/*
 * Runs PcmmEncounterService against station 500's test data in a Spring context, with a 60-second
 * encounters time out and a 30-second connection time out. Each window is counted back from now,
 * so only the encounters' day offsets decide which fall inside. The tests cover both grouping
 * orders, a bounded window, folding children into parents, the filter, an empty result and an
 * unknown patient.
 */
package gov.va.med.ciss.service.vista;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.va.med.ciss.service.PcmmEncounterService;
import gov.va.med.ciss.service.vista.PatientEncounterResultFilter.AllowAllFilter;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

/**
 * Encounters of station 500 of the VistA stand-in: 5001 (T-10, providers 101 and 102, patient 1001, children
 * 5002 credit stop 185 and 5003 other 674), 5004 (T-3 12:30, 101, 1002, stop 350), 5005 (T-40, 102, 1002),
 * 5006 (T-20, 103, 1003), 5007 (T-200, 101, 1001).
 */
@SpringJUnitConfig(VistaTestConfig.class)
@ActiveProfiles("unattended")
@TestPropertySource(properties = {"rpcTimeout.getEncounters=60000", "vistalink.connectionTimeOut=30000"})
class PcmmEncounterServiceImplTest
{

	private static final ZoneId STATION_ZONE = ZoneId.of("America/New_York");

	@Autowired
	private PcmmEncounterService pcmmEncounterService;

	// Asks for provider-then-patient groups from now minus the given days, with no upper bound. A
	// null dfn asks for every patient.
	private Map<String, Map<String, SortedSet<SimplePatientEncounterResult>>> lastDays(String dfn, int days, 
			PatientEncounterResultFilter f) throws Exception
	{
		return pcmmEncounterService.getEncountersByProviderIENThenPatientDFN("500", dfn, 
				ZonedDateTime.now().minusDays(days), null, STATION_ZONE, f);
	}

	@Test
	void encountersOfAStationGroupedByProviderThenPatient() throws Exception
	{
		Map<String, Map<String, SortedSet<SimplePatientEncounterResult>>> byProvider = 
				lastDays(null, 30, AllowAllFilter.INSTANCE);

		// Within 30 days only 5001, 5004 and 5006 qualify; 5005 at T-40 and 5007 at T-200 fall
		// out. That leaves providers 101, 102 and 103.
		assertEquals(Set.of("101", "102", "103"), byProvider.keySet());
		assertEquals(Set.of("1001", "1002"), byProvider.get("101").keySet());
		// Provider 102 shows only patient 1001 because 5005, its encounter with 1002, is 40 days
		// old.
		assertEquals(Set.of("1001"), byProvider.get("102").keySet());
		SimplePatientEncounterResult e = byProvider.get("101").get("1002").first();
		assertEquals("5004", e.getEncounterIEN());
		// The date/time is read as wall-clock time in the station's zone, so the expected value is
		// 12:30 three days ago in New York.
		assertEquals(ZonedDateTime.now(STATION_ZONE).minusDays(3).toLocalDate().atTime(12, 30).atZone(STATION_ZONE), 
				e.getEncounterDateTime());
		assertEquals(13, e.getCheckoutCompletedDateTime().getHour());
	}

	@Test
	void groupedByPatientThenProviderWithinADateRange() throws Exception
	{
		Map<String, Map<String, SortedSet<SimplePatientEncounterResult>>> byPatient = 
				pcmmEncounterService.getEncountersByPatientDFNThenProviderIEN("500", null, 
						ZonedDateTime.now().minusDays(45), ZonedDateTime.now().minusDays(15), STATION_ZONE, 
						AllowAllFilter.INSTANCE);

		// The 45-to-15-day window keeps 5005 (T-40) and 5006 (T-20) and drops 5001 (T-10), so
		// patient 1001 is absent.
		assertEquals(Set.of("1002", "1003"), byPatient.keySet());
		assertEquals("5005", byPatient.get("1002").get("102").first().getEncounterIEN());
		assertEquals("5006", byPatient.get("1003").get("103").first().getEncounterIEN());
	}

	@Test
	void childCreditStopCodesGoToTheirParents() throws Exception
	{
		Map<String, Map<String, SortedSet<SimplePatientEncounterResult>>> byProvider = 
				lastDays("1001", 30, AllowAllFilter.INSTANCE);

		assertEquals(Set.of("101", "102"), byProvider.keySet());
		for (Map<String, SortedSet<SimplePatientEncounterResult>> byPatient : byProvider.values())
		{
			SortedSet<SimplePatientEncounterResult> encounters = byPatient.get("1001");
			// One entry per provider shows that children 5002 and 5003 are not returned as
			// encounters of their own.
			assertEquals(1, encounters.size());
			PatientEncounterResult parent = (PatientEncounterResult) encounters.first();
			assertEquals("5001", parent.getEncounterIEN());
			assertEquals("323", parent.getStopCode());
			// The parent keeps its own stop code 323 and takes 185 from its credit-stop child; the
			// other child, 674, sets nothing.
			assertEquals("185", parent.getCreditStopCode());
		}
	}

	@Test
	void filterIsHonoured() throws Exception
	{
		Map<String, Map<String, SortedSet<SimplePatientEncounterResult>>> byProvider = 
				lastDays(null, 30, e -> "323".equals(e.getStopCode()) && "N".equals(e.getHospitalLocationNonCountClinic()));

		// Only 5001 has stop code 323 in a non-count clinic, so 5004 (stop 350) and 5006 are
		// dropped, and provider 103 with them.
		assertEquals(Set.of("101", "102"), byProvider.keySet());
		assertEquals(Set.of("1001"), byProvider.get("101").keySet());
	}

	@Test
	void noEncountersInTheWindowGiveAnEmptyResult() throws Exception
	{
		// Patient 1002's encounters are 3 and 40 days old, so a one-day window gives an empty map,
		// not null.
		assertTrue(lastDays("1002", 1, AllowAllFilter.INSTANCE).isEmpty());
	}

	@Test
	void unknownPatientIsNotFound()
	{
		// An unknown DFN raises IllegalArgumentException carrying VistA's not-found text instead
		// of giving an empty result.
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class, 
				() -> lastDays("9999", 30, AllowAllFilter.INSTANCE));
		assertTrue(e.getMessage().contains("not found"), e.getMessage());
	}
}
