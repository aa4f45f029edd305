/*
 * Tests the patient auto-inactivation job and two service paths beside it against a Spring Boot
 * context. The main test first creates assignments in the states the job should change and records
 * a death through the service's VistA event simulation. It then moves each station's starting
 * point back, runs the job and waits for queued work to drain. Finally it checks assignment
 * statuses, encounter dates, alerts and the item messages of each station's last run. The other
 * two tests call the helper's encounter step on an interrupted thread, and pass a rescind event
 * from a sub-station to the service directly.
 */
package gov.va.med.pcmm.service.scheduledJobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.va.med.ciss.model.rpc.PcmmPatientEvent;
import gov.va.med.ciss.model.rpc.VistaDate;
import gov.va.med.ciss.model.security.CISSUser;
import gov.va.med.pcmm.model.VistaStationData;
import gov.va.med.pcmm.model.jobExecution.JobExecutionResult;
import gov.va.med.pcmm.model.lookup.JobExecutionType;
import gov.va.med.pcmm.model.patient.Patient;
import gov.va.med.pcmm.model.patientAssignment.PatientAssignment;
import gov.va.med.pcmm.model.team.Team;
import gov.va.med.pcmm.service.PatientAssignmentService;
import gov.va.med.pcmm.service.ServiceTestData;
import gov.va.med.pcmm.service.VistaStationDataService;
import gov.va.med.pcmm.service.impl.PatientAutoInactivationServiceImpl;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * The auto-inactivation driver on station 500, run from six days ago (DFN 1002 seen by SMITH three days ago, the
 * date of death of DFN 1004 rescinded two days ago), and station 600, run from sixty days ago (DFN 2002 died).
 */
@SpringBootTest
class PatientAutoInactivationJobTest
{
	@Autowired
	private PatientAutoInactivationJob job;

	@Autowired
	private PatientAssignmentService patientAssignmentService;

	@Autowired
	private VistaStationDataService vistaStationDataService;

	@Autowired
	private PatientAutoInactivationServiceImpl patientAutoInactivationService;

	@Autowired
	private ServiceTestData data;

	@Autowired
	private PatientAutoInactivationJobAsyncHelper helper;

	/**
	 * The acting user, set by each test's sign-in before assign is called; assign passes it to the
	 * assignment service.
	 */
	private CISSUser user;

	/**
	 * Creates a patient from a name and a "station:DFN" string and assigns it to the team starting
	 * now, with the other optional arguments null.
	 */
	private PatientAssignment assign(Team team, String name, String stationAndDfn) throws Exception
	{
		return patientAssignmentService.assignPatientToTeam(team.getId(), data.patient(name, stationAndDfn).getId(), ZonedDateTime.now(),
				null, user, null);
	}

	/**
	 * Reads the status code while the transaction is still open, so the status is already loaded
	 * when callers use it after the transaction ends.
	 */
	private PatientAssignment load(PatientAssignment pa)
	{
		return data.tx(() -> {
			PatientAssignment p = data.find(PatientAssignment.class, pa.getId());
			p.getAssignmentStatus().getCode();
			return p;
		});
	}

	/**
	 * Gives the status as its lookup type name, such as PENDING, ACTIVE, CANCELED or INACTIVE, the
	 * values these tests compare.
	 */
	private String status(PatientAssignment pa)
	{
		return load(pa).getAssignmentStatus().getLookupType().name();
	}

	/**
	 * True when any alert with the template code references the assignment's patient; the query
	 * does not filter by assignment or by time.
	 */
	private boolean alert(String template, PatientAssignment pa)
	{
		return !data.list("select a.id from Alert a where a.template.code = ?1 and a.referencePatient.id = ?2", template,
				pa.getPatient().getId()).isEmpty();
	}

	/** the item messages of the station's last auto-inactivation run, which has ended */
	private List<String> items(String station)
	{
		// max(r.id) picks the latest PAI run of the station, and the non-null end time confirms
		// that the run had finished before its messages are read.
		Long run = data.<Long>list("select max(r.id) from JobExecutionResult r where r.sta3n = ?1 and r.jobExecutionType.code = 'PAI'",
				station).get(0);
		assertNotNull(data.tx(() -> data.find(JobExecutionResult.class, run).getEndTime()));
		return data.list("select i.itemStatusMessageStr from JobExecutionResultItem i where i.jobExecutionResult.id = ?1", run);
	}

	@Test
	void stationsAreProcessed() throws Exception
	{
		user = data.signIn("pcmmadmin");
		// Both teams share one suffix; they differ by station, 500 and 600.
		String n = Long.toString(System.nanoTime() % 100000);
		Team red = data.team("AI-" + n, "500", data.staff("101", "500"));
		Team gold = data.team("AI-" + n, "600", data.staff("201", "600"));
		// assignments as PCMM had them before VistA recorded what the job finds
		PatientAssignment seen = assign(red, "SEEN", "500:1002");
		PatientAssignment stale = assign(red, "STALE", "500:1005");
		PatientAssignment expired = assign(red, "EXPIRED", "500:1001");
		PatientAssignment revived = assign(red, "REVIVED", "500:1004");
		PatientAssignment dead = assign(gold, "DEAD", "600:2002");
		// One transaction clears SEEN's encounter fields so the job has to fill them, starts STALE
		// eleven months and ten days back, and sets EXPIRED's auto-inactivation date to yesterday.
		data.inTx(() -> {
			PatientAssignment pa = data.find(PatientAssignment.class, seen.getId());
			pa.setFirstEncounterDate(null);
			pa.setLastEncounterDate(null);
			pa.setLastEncounterStaff(null);
			data.find(PatientAssignment.class, stale.getId()).setStartDate(ZonedDateTime.now().minusMonths(11).minusDays(10));
			data.find(PatientAssignment.class, expired.getId()).setAutoInactivationDate(ZonedDateTime.now().minusDays(1));
		});
		// SEEN starts as PENDING; the job must move it to ACTIVE.
		assertEquals("PENDING", status(seen));

		// the death of DFN 1004 entered through the JMX operation (the tests run without JMX)
		String yesterday = DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm").format(ZonedDateTime.now().minusDays(1));
		// The event code D records a death. The outcome must start with "Event for" and is shown
		// if it does not.
		String outcome = patientAutoInactivationService.simulateVistaEvent(revived.getPatient().getId(), "500", "D", yesterday);
		assertTrue(outcome.startsWith("Event for"), outcome);
		assertEquals("CANCELED", status(revived));

		// Only the third argument differs between the two calls: 6 days back for 500 and 60 for
		// 600, the starting points the job works from.
		vistaStationDataService.saveOrUpdateWithFieldsInNewTransaction("500", null, ZonedDateTime.now().minusDays(6), 4, null, null);
		vistaStationDataService.saveOrUpdateWithFieldsInNewTransaction("600", null, ZonedDateTime.now().minusDays(60), 4, null, null);
		job.performPatientAutoInactivation();
		// The assertions below begin only after the queue has drained, so work the job handed off
		// has finished.
		data.awaitQueueDrained();

		ZoneId newYork = ZoneId.of("America/New_York");
		PatientAssignment saved = load(seen);
		assertEquals("ACTIVE", status(seen));
		// The expected encounter is at 12:30 New York time three days ago. The comparison uses
		// instants, so the zone of the stored value does not matter.
		assertEquals(LocalDate.now(newYork).minusDays(3).atTime(12, 30).atZone(newYork).toInstant(), saved.getFirstEncounterDate().toInstant());
		// Equal first and last encounter dates mean a single encounter was recorded.
		assertEquals(saved.getFirstEncounterDate().toInstant(), saved.getLastEncounterDate().toInstant());
		// STALE is not inactivated; instead it is given an auto-inactivation date in the future.
		assertTrue(load(stale).getAutoInactivationDate().isAfter(ZonedDateTime.now()));
		assertEquals("INACTIVE", status(expired));
		// Both outcomes are polled: DEAD at 600 must become CANCELED with a PATIENT_DEATH alert,
		// and REVIVED must return to PENDING with a PATIENT_DEATH_REVOKED alert.
		data.await("the death at 600", () -> "CANCELED".equals(status(dead)) && alert("PATIENT_DEATH", dead));
		data.await("the rescinded death at 500", () -> "PENDING".equals(status(revived)) && alert("PATIENT_DEATH_REVOKED", revived));

		List<String> items = items("500");
		// Both messages must appear among 500's items; the full list is the failure message.
		assertTrue(items.stream().anyMatch(i -> i.startsWith("Flagged patient STALE"))
				&& items.stream().anyMatch(i -> i.startsWith("Inactivated patient EXPIRED")), items.toString());
		// items("600") runs twice: once for the check and again only to build the failure message.
		assertTrue(items("600").stream().anyMatch(i -> i.startsWith("Date of Death")), items("600").toString());
	}

	/** an interrupt that comes while the encounter step waits on its assignments stays for the job's next check */
	@Test
	void interruptedEncounterStepIsSeen() throws Exception
	{
		user = data.signIn("pcmmadmin");
		// An assignment at 600 gives the encounter step something to wait on.
		assign(data.team("AI-" + System.nanoTime() % 100000, "600", data.staff("201", "600")), "SEEN", "600:2001");
		// The run record is created through the helper with the PAI type rather than by running
		// the job.
		JobExecutionResult run = helper.createJobExcecutionResult("600", data.<JobExecutionType>list("from JobExecutionType t where t.code = 'PAI'").get(0), null);
		VistaStationData vsd = vistaStationDataService.getOrCreateByStation("600");
		data.inTx(() -> {
			try {
				// The interrupt flag is set on this thread just before the call. The checked
				// exception is wrapped because the lambda cannot throw it.
				Thread.currentThread().interrupt();
				helper.processEncountersForStation(run, vsd, ZonedDateTime.now().minusDays(8), null);
			}
			catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// Thread.interrupted both reads and clears the flag, so it does not carry over to later
		// tests on this thread.
		assertTrue(Thread.interrupted());
	}

	@Test
	void aDeathRescindedAtASubStationClearsTheDateOfDeath() throws Exception
	{
		data.signIn("pcmmadmin");
		// A DFN from nanoTime gives a new VistA record at 500 for this patient.
		String dfn = Long.toString(System.nanoTime() % 100000);
		Patient p = data.patient("RESCINDED", "500:" + dfn);
		// Sets a death date on the first VistA record of the patient, the one created at 500.
		data.inTx(() -> data.find(Patient.class, p.getId()).getVistaPatients().iterator().next().setVistaDeathDate(new VistaDate(ZonedDateTime.now())));
		PcmmPatientEvent rescinded = new PcmmPatientEvent();
		rescinded.setPatientDfnOrEdipi(dfn);
		rescinded.setEventCode("R");
		rescinded.setEventData("");
		// The station record, 500GA in New York time, is built in memory and not saved.
		VistaStationData cboc = new VistaStationData();
		cboc.setStationNumber("500GA");
		cboc.setTimeZone(ZoneId.of("America/New_York"));
		patientAutoInactivationService.processPatientEventFlaggedByVista(rescinded, null, cboc);
		// The result must be an empty list: none of the patient's VistA records may still carry a
		// death date.
		assertEquals(List.of(), data.list("select vp.id from VistaPatient vp where vp.patient.id = ?1 and vp.vistaDeathDate is not null", p.getId()));
	}
}
