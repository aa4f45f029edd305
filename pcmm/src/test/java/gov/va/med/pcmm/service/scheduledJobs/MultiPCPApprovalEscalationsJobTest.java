/*
 * Runs the Multi-PACT approval escalation job against a Spring Boot context and checks that it
 * raises each escalation alert exactly once. The test assigns a patient at station 500, saves a
 * Multi-PACT request at 600 that leaves an undecided approval, and moves that approval's creation
 * date back 46 days. After one job run it waits until each of three escalation templates has one
 * alert for the request. It then calls the async helper directly for the day counts 15, 30 and 45,
 * and each call must report that it raised nothing.
 */
package gov.va.med.pcmm.service.scheduledJobs;

import static org.junit.jupiter.api.Assertions.assertFalse;

import gov.va.med.ciss.model.security.CISSUser;
import gov.va.med.pcmm.model.lookup.MultiPCPStatusReason.MultiPCPStatusReasonType;
import gov.va.med.pcmm.model.multiPCP.MultiPCP;
import gov.va.med.pcmm.model.multiPCP.MultiPCPApproval;
import gov.va.med.pcmm.model.patient.Patient;
import gov.va.med.pcmm.model.team.Team;
import gov.va.med.pcmm.service.MultiPCPService;
import gov.va.med.pcmm.service.PatientAssignmentService;
import gov.va.med.pcmm.service.ServiceTestData;

import java.time.ZonedDateTime;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * A Multi-PACT request of 600 for a patient active at 500, whose approval was asked for forty-six days ago: past
 * every threshold, each escalation alert is raised once.
 */
@SpringBootTest
class MultiPCPApprovalEscalationsJobTest
{
	@Autowired
	private MultiPCPApprovalEscalationsJob job;

	@Autowired
	private MultiPCPApprovalEscalationsAsyncHelper helper;

	@Autowired
	private MultiPCPService multiPCPService;

	@Autowired
	private PatientAssignmentService patientAssignmentService;

	@Autowired
	private ServiceTestData data;

	@Test
	void anUndecidedApprovalIsEscalatedOncePerThreshold() throws Exception
	{
		CISSUser tvc600 = data.signIn("tvc600");
		data.signIn("pcmmadmin");
		// The nanoTime remainder, always below 100000, gives the team a name unlikely to clash
		// with teams left in the same database by earlier runs.
		Team red = data.team("ESC-" + System.nanoTime() % 100000, "500", data.staff("101", "500"));
		// The patient gets a record at both stations, 500:1001 and 600:2001, because the
		// assignment is made at 500 and the request at 600.
		Patient patient = data.patient("ESCALATED", "500:1001", "600:2001");
		patientAssignmentService.assignPatientToTeam(red.getId(), patient.getId(), ZonedDateTime.now(), null, tvc600, null);
		long station600 = data.station("600").getId();
		// Both station arguments are 600's id, and the saved request's id is what the approval
		// query below filters on.
		MultiPCP m = multiPCPService.saveOrUpdateMultiPCP(null, patient.getId(), station600, station600, MultiPCPStatusReasonType.SEASONAL_RESIDENCE,
				"winter", null, null, null, null, null, null, null, tvc600, false);
		// get(0) takes the first approval of this request whose approvedIndicator is still null;
		// it throws if the save created none.
		Long approvalId = data.<Long>list("select a.id from MultiPCPApproval a where a.multiPCP.id = ?1 and a.approvedIndicator is null",
				m.getId()).get(0);
		// The backdate runs in its own transaction so the job reads an approval 46 days old,
		// beyond the largest day count used below.
		data.inTx(() -> data.find(MultiPCPApproval.class, approvalId).setRecordCreatedDate(ZonedDateTime.now().minusDays(46)));

		job.performApprovalsEscalations();
		for (String level : new String[] { "MPCP_APPROVER_ESC", "MPCP_VISN_ESC", "MPCP_NATIONAL_ESC" }) {
			// Each template code must reach a count of exactly 1 for this request; a second alert
			// of the same level would leave the condition false.
			data.await(level, () -> alerts(m, level) == 1);
		}
		for (int days : new int[] { 15, 30, 45 }) {
			// Each Future must answer false within ten seconds; a timeout or a true answer fails
			// the test.
			assertFalse(helper.performEscalationForApproval(approvalId, days).get(10, TimeUnit.SECONDS), "raised once");
		}
	}

	/**
	 * The count query always returns one row, so get(0) reads the number of alerts with the given
	 * template code that reference this request.
	 */
	private long alerts(MultiPCP m, String template)
	{
		return data.<Long>list("select count(a) from Alert a where a.referenceMultiPCP.id = ?1 and a.template.code = ?2", m.getId(),
				template).get(0);
	}
}
