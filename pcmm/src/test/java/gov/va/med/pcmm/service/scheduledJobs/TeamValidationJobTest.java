/*
 * Checks that the team validation job clears a team's validation and post-validation sync flags
 * and records a VistA sync date, after assigning a patient set both flags. updateFields is called
 * on the patient's VistA record before the job runs, and the closing await requires that record's
 * cprsHeaderLineSynchronizationNeeded to be true.
 */
package gov.va.med.pcmm.service.scheduledJobs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.va.med.ciss.model.security.CISSUser;
import gov.va.med.pcmm.model.patient.Patient;
import gov.va.med.pcmm.model.team.Team;
import gov.va.med.pcmm.service.PatientAssignmentService;
import gov.va.med.pcmm.service.ServiceTestData;
import gov.va.med.pcmm.service.VistaPatientService;

import java.time.ZonedDateTime;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * A team flagged by an assignment (validation, then VistA update) is validated by the driver; the VistA update
 * flags the CPRS header of the team's patient (DFN 1007 at 500).
 */
@SpringBootTest
class TeamValidationJobTest
{
	@Autowired
	private TeamValidationJob job;

	@Autowired
	private PatientAssignmentService patientAssignmentService;

	@Autowired
	private VistaPatientService vistaPatientService;

	@Autowired
	private ServiceTestData data;

	@Test
	void aFlaggedTeamIsValidatedAndSentToVista() throws Exception
	{
		CISSUser user = data.signIn("pcmmadmin");
		Team team = data.team("VAL-" + System.nanoTime() % 100000, "500", data.staff("101", "500"));
		Patient patient = data.patient("VALIDATED", "500:1007");
		patientAssignmentService.assignPatientToTeam(team.getId(), patient.getId(), ZonedDateTime.now(), null, user, null);
		// Takes the first VistA record of the patient, the one at 500.
		Long vpId = data.<Long>list("select vp.id from VistaPatient vp where vp.patient.id = ?1", patient.getId()).get(0);
		data.inTx(() -> vistaPatientService.updateFields(vpId, false, null, "synced header", false, null));
		Team flagged = data.tx(() -> data.find(Team.class, team.getId()));
		// Both flags must be set by the assignment alone, before the job runs.
		assertTrue(flagged.isValidationNeeded() && flagged.isSyncNeededAfterValidation());

		// The job is called directly, and the team is reread in a new transaction right after it.
		job.performTeamValidation();
		Team validated = data.tx(() -> data.find(Team.class, team.getId()));
		assertFalse(validated.isValidationNeeded());
		assertFalse(validated.isSyncNeededAfterValidation());
		assertNotNull(validated.getLastVistaSyncDate());
		// The header flag is polled rather than read once, and exactly one matching row must
		// exist.
		data.await("the CPRS header flag", () -> data.list("select vp.id from VistaPatient vp where vp.id = ?1"
				+ " and vp.cprsHeaderLineSynchronizationNeeded = true", vpId).size() == 1);
	}
}
