/*
 * Exercises StaffService, PatientAssignmentService and VistaPatientService on data that
 * ServiceTestData commits. Results are checked by fresh queries and by reading the header text
 * that VistaServer holds for a station and DFN. Each test first signs in as pcmmadmin, so the
 * service calls after it run with that user current. The class is not @Transactional, so nothing
 * is rolled back. Team names therefore end in System.nanoTime() % 100000 to keep each run's teams
 * distinct.
 */
package gov.va.med.pcmm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.va.med.ciss.model.security.CISSUser;
import gov.va.med.pcmm.model.Staff;
import gov.va.med.pcmm.model.jobExecution.JobExecutionResult;
import gov.va.med.pcmm.model.lookup.JobExecutionType.JobExecutionTypeValue;
import gov.va.med.pcmm.model.lookup.NonVaProviderCategory;
import gov.va.med.pcmm.model.lookup.NonVaProviderSpecialty;
import gov.va.med.pcmm.model.nonvaprovider.NonVaProviderPatientAssignment;
import gov.va.med.pcmm.model.patient.Patient;
import gov.va.med.pcmm.model.patient.VistaPatient;
import gov.va.med.pcmm.model.patientAssignment.PatientAssignment;
import gov.va.med.pcmm.model.team.Team;
import gov.va.med.pcmm.persistence.dao.lookup.JobExecutionTypeDAO;
import gov.va.med.pcmm.persistence.dao.nonvaprovider.NonVaProviderPatientAssignmentDAO;
import gov.va.med.pcmm.service.batch.JobExecutionResultService;
import gov.va.med.pcmm.service.impl.VistaPatientServiceImpl;
import gov.va.med.stubs.vista.VistaServer;

import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Staff made and refreshed from the providers of station 500 in the VistA stand-in (JONES, IEN 102, active;
 * BROWN, IEN 103, terminated 30 days ago), and the CPRS header of an assigned patient (DFN 1002) written
 * into the stand-in.
 */
@SpringBootTest
class StaffAndCprsHeaderServiceTest
{
	@Autowired
	private StaffService staffService;

	@Autowired
	private VistaPatientService vistaPatientService;

	@Autowired
	private PatientAssignmentService patientAssignmentService;

	@Autowired
	private JobExecutionResultService jobExecutionResultService;

	@Autowired
	private JobExecutionTypeDAO jobExecutionTypeDAO;

	@Autowired
	private VistaPatientServiceImpl vistaPatientServiceImpl;

	@Autowired
	private NonVaProviderPatientAssignmentDAO nonVaProviderPatientAssignmentDAO;

	@Autowired
	private ServiceTestData data;

	@Test
	void staffIsTakenFromVistaAndATerminationRaisesAnAlert() throws Exception
	{
		data.signIn("pcmmadmin");
		// createOrUpdateStaff looks the provider up by IEN and station, and the returned Staff
		// already carries the name, title and active flag checked below.
		Staff jones = data.staff("102", "500");
		assertEquals("JONES, MARY", jones.getLastName() + ", " + jones.getFirstName());
		assertEquals("NURSE PRACTITIONER", jones.getTitle());
		// The person class is read inside data.tx on a freshly found Staff, so the association is
		// loaded while a transaction is open.
		assertEquals("V110000", data.tx(() -> data.find(Staff.class, jones.getId()).getPersonClass().getVaCode()));
		assertTrue(jones.isActive());
		// A second call for the same IEN and station gives the same id, so the row is updated
		// rather than duplicated.
		assertEquals(jones.getId(), data.staff("102", "500").getId());

		Staff brown = data.staff("103", "500");
		assertFalse(brown.isActive());
		assertNotNull(brown.getVistaTerminationDate());
		// as PCMM knew BROWN before VistA recorded the termination, on a team
		brown.setActive(true);
		// The active flag set just above is saved, and the returned Staff is the one put on the
		// team, so BROWN holds an active PCP position when refreshed.
		Staff active = staffService.saveStaff(brown);
		data.team("TERM-" + System.nanoTime() % 100000, "500", active);

		// refreshStaff reads VistA again, sees the termination and makes the staff inactive; the
		// query then expects exactly one STAFF_TERMINATED alert at facility 500 for BROWN.
		assertFalse(staffService.refreshStaff(active, "500", null).isActive());
		List<String> alerts = data.list("select a.message from Alert a where a.referenceStaff.id = ?1 and a.template.code = ?2"
				+ " and a.facility.code = '500'", brown.getId(), "STAFF_TERMINATED");
		assertEquals(1, alerts.size());
		assertTrue(alerts.get(0).contains("BROWN"), alerts.get(0));
	}

	@Test
	void anAssignedPatientIsFlaggedAndItsCprsHeaderWrittenToVista() throws Exception
	{
		CISSUser user = data.signIn("pcmmadmin");
		// Staff IEN 101 at station 500 fills the team's only PCP position.
		Team team = data.team("HDR-" + System.nanoTime() % 100000, "500", data.staff("101", "500"));
		Patient patient = data.patient("HEADER", "500:1002");
		// Assigning the patient is what sets the header-sync flag checked two lines down on its
		// station-500 VistaPatient.
		patientAssignmentService.assignPatientToTeam(team.getId(), patient.getId(), ZonedDateTime.now(), null, user, null);
		VistaPatient vp = data.<VistaPatient>list("select vp from VistaPatient vp where vp.patient.id = ?1", patient.getId()).get(0);
		assertTrue(vp.isCprsHeaderLineSynchronizationNeeded());

		// The sync records against a JobExecutionResult of type CPRS_HEADER_SYNC, saved first in
		// its own transaction; the returned future is awaited for at most 30 seconds, and a
		// TimeoutException fails the test.
		JobExecutionResult result = jobExecutionResultService.saveOrUpdateInNewTransaction(new JobExecutionResult(
				data.tx(() -> jobExecutionTypeDAO.findByLookup(JobExecutionTypeValue.CPRS_HEADER_SYNC)), user, ZonedDateTime.now()));
		assertNotNull(vistaPatientService.calculateAndSyncCPRSHeader(result, vp.getId(), false).get(30, TimeUnit.SECONDS));

		String header = VistaServer.getInstance().getStation("500").getCprsHeaderText("1002");
		assertTrue(header.contains(team.getName()) && header.contains("SMITH"), header);
		VistaPatient synced = data.tx(() -> data.find(VistaPatient.class, vp.getId()));
		// After the sync, the stored header line equals exactly what VistaServer received, and the
		// flag is cleared.
		assertEquals(header, synced.getCprsHeaderLine());
		assertFalse(synced.isCprsHeaderLineSynchronizationNeeded());

		// The criteria list holds one patient id, and 1 is expected back: one VistaPatient record
		// flagged, since the patient has a record at station 500 only.
		assertEquals(1, data.tx(() -> vistaPatientService.flagNowForCPRSHeaderSyncByCriteria(Arrays.asList(patient.getId()))));
		assertTrue(data.tx(() -> data.find(VistaPatient.class, vp.getId())).isCprsHeaderLineSynchronizationNeeded());
	}

	@Test
	void theHeaderOfAPatientWithOnlyARemotePactNotesTheNonVaProvider() throws Exception
	{
		CISSUser user = data.signIn("pcmmadmin");
		// The team is at station 600, while the header below is computed for the station-500
		// record, so at 500 the patient has only a remote assignment.
		Team team = data.team("REM-" + System.nanoTime() % 100000, "600", data.staff("201", "600"));
		Patient patient = data.patient("NONVA", "500:1003", "600:2003");
		PatientAssignment pa = patientAssignmentService.assignPatientToTeam(team.getId(), patient.getId(), ZonedDateTime.now(), null, user, null);
		data.inTx(() -> {
			// The first encounter date and the non-VA assignment are written in one committed
			// transaction; category 2 and specialty 1 are taken by primary key from the lookup
			// tables.
			data.find(PatientAssignment.class, pa.getId()).setFirstEncounterDate(ZonedDateTime.now());
			NonVaProviderPatientAssignment nonVa = new NonVaProviderPatientAssignment();
			nonVa.setPatient(data.find(Patient.class, patient.getId()));
			nonVa.setCategory(data.find(NonVaProviderCategory.class, 2L));
			nonVa.setSpecialty(data.find(NonVaProviderSpecialty.class, 1L));
			nonVa.setStartDate(ZonedDateTime.now().minusDays(1));
			nonVaProviderPatientAssignmentDAO.saveOrUpdate(nonVa);
		});
		Long vpId = data.<Long>list("select vp.id from VistaPatient vp where vp.patient.id = ?1 and vp.sta3n = '500'", patient.getId()).get(0);
		// calculateTextForVistaPatient only computes the text and writes nothing to VistA, so the
		// check is on the returned string.
		String header = data.tx(() -> vistaPatientServiceImpl.calculateTextForVistaPatient(data.find(VistaPatient.class, vpId)));
		assertTrue(header.contains(team.getName()) && header.endsWith(" *Click for Non-VA PC*"), header);
	}
}
