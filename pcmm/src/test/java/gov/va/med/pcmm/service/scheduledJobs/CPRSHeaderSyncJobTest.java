/*
 * Runs the CPRS header sync job on a patient whose assignment flagged its station-500
 * VistaPatient, then runs the forced single-patient sync. Because the driver works off the test
 * thread, progress is judged by polling two things with data.await. One is the record's flag. The
 * other is the count of finished station-500 runs of type CPRS, taken before and after.
 */
package gov.va.med.pcmm.service.scheduledJobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.va.med.ciss.model.security.CISSUser;
import gov.va.med.pcmm.model.patient.Patient;
import gov.va.med.pcmm.model.team.Team;
import gov.va.med.pcmm.service.PatientAssignmentService;
import gov.va.med.pcmm.service.ServiceTestData;
import gov.va.med.stubs.vista.VistaServer;

import java.time.ZonedDateTime;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * The CPRS header sync driver writes the header of a patient flagged at station 500 (DFN 1006) into the VistA
 * stand-in; the forced sync of the patient reports the RPC's outcome.
 */
@SpringBootTest
class CPRSHeaderSyncJobTest
{
	@Autowired
	private CPRSHeaderSyncJob job;

	@Autowired
	private PatientAssignmentService patientAssignmentService;

	@Autowired
	private ServiceTestData data;

	@Test
	void flaggedHeadersAreWrittenToVista() throws Exception
	{
		CISSUser user = data.signIn("pcmmadmin");
		Team team = data.team("CPRS-" + System.nanoTime() % 100000, "500", data.staff("101", "500"));
		Patient patient = data.patient("CPRSJOB", "500:1006");
		patientAssignmentService.assignPatientToTeam(team.getId(), patient.getId(), ZonedDateTime.now(), null, user, null);
		// The flag set by the assignment is required here; get(0) throws if the patient has no
		// flagged record.
		Long vpId = data.<Long>list("select vp.id from VistaPatient vp where vp.patient.id = ?1 and vp.cprsHeaderLineSynchronizationNeeded = true",
				patient.getId()).get(0);
		long runs = runs();

		// The driver returns before the work is done, so the wait requires both the flag cleared
		// and at least one more finished run than counted before.
		job.performCPRSHeaderSync();
		data.await("the header sync", () -> data.list("select vp.id from VistaPatient vp where vp.id = ?1"
				+ " and vp.cprsHeaderLineSynchronizationNeeded = false", vpId).size() == 1 && runs() > runs);
		String header = VistaServer.getInstance().getStation("500").getCprsHeaderText("1006");
		assertTrue(header.contains(team.getName()), header);

		long stationRuns = runs();
		// The forced sync runs synchronously: it returns text beginning with "Ok" and adds exactly
		// one finished run.
		String outcome = job.syncCPRSHeaderForVistaPatient(vpId);
		assertTrue(outcome.startsWith("Ok"), outcome);
		assertEquals(stationRuns + 1, runs());
	}

	/** the finished CPRS header sync runs of station 500 */
	private long runs()
	{
		// JPQL count returns one Long row, taken with get(0). Runs whose endTime is still null are
		// not counted, so an unfinished run never satisfies the wait.
		return data.<Long>list("select count(r) from JobExecutionResult r where r.jobExecutionType.code = 'CPRS' and r.sta3n = '500'"
				+ " and r.endTime is not null").get(0);
	}
}
