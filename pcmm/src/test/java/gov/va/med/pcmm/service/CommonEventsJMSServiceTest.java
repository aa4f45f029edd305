/*
 * Drives the common-events JMS flow end to end. Each test calls a sender method of
 * CommonEventsJMSService, then polls through ServiceTestData.await until the listener's effect is
 * visible in the database, because that work happens asynchronously. No test transaction wraps the
 * class. Setup commits a signed-in admin, a fresh team with staff 101 at station 500, and a job
 * execution result that the job item and VistA event messages refer to. Helpers turn the job's
 * items, alerts by template code and an assignment's status into plain values for the await
 * conditions.
 */
package gov.va.med.pcmm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import gov.va.med.ciss.model.rpc.PcmmPatientEvent;
import gov.va.med.ciss.model.rpc.VistaDate;
import gov.va.med.ciss.model.security.CISSUser;
import gov.va.med.pcmm.model.jobExecution.JobExecutionResult;
import gov.va.med.pcmm.model.jobExecution.JobExecutionResultItem;
import gov.va.med.pcmm.model.lookup.JobExecutionType.JobExecutionTypeValue;
import gov.va.med.pcmm.model.lookup.MultiPCPStatusReason.MultiPCPStatusReasonType;
import gov.va.med.pcmm.model.lookup.PatientAssignmentStatus.PatientAssignmentStatusType;
import gov.va.med.pcmm.model.multiPCP.MultiPCP;
import gov.va.med.pcmm.model.patient.Patient;
import gov.va.med.pcmm.model.patientAssignment.PatientAssignment;
import gov.va.med.pcmm.model.team.Team;
import gov.va.med.pcmm.persistence.dao.lookup.JobExecutionTypeDAO;
import gov.va.med.pcmm.service.batch.JobExecutionResultItemService;
import gov.va.med.pcmm.service.batch.JobExecutionResultService;
import gov.va.med.pcmm.service.messaging.events.MultiPCPEvent;
import gov.va.med.pcmm.service.messaging.events.PatientAssignmentEncountersUpdateEvent;
import gov.va.med.pcmm.service.messaging.events.TVCRoleRemovedEvent;
import gov.va.med.pcmm.service.messaging.events.TeamReconciliationEvent;
import gov.va.med.pcmm.service.messaging.listeners.CommonEventsJMSService;
import gov.va.med.pcmm.service.scheduledJobs.EncounterInfo;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Each common-events message type, sent through its CommonEventsJMSService sender method, received by the
 * listener and its work done. The Multi-PACT request types (change, action needed, approved, denied) are sent
 * by MultiPCPService in MultiPCPServiceTest.
 */
@SpringBootTest
class CommonEventsJMSServiceTest
{
	@Autowired
	private CommonEventsJMSService commonEvents;

	@Autowired
	private PatientAssignmentService patientAssignmentService;

	@Autowired
	private MultiPCPService multiPCPService;

	@Autowired
	private VistaPatientService vistaPatientService;

	@Autowired
	private JobExecutionResultService jobExecutionResultService;

	@Autowired
	private JobExecutionResultItemService jobExecutionResultItemService;

	@Autowired
	private JobExecutionTypeDAO jobExecutionTypeDAO;

	@Autowired
	private ServiceTestData data;

	private CISSUser user;
	private Team team;
	private JobExecutionResult job;

	@BeforeEach
	void team() throws Exception
	{
		user = data.signIn("pcmmadmin");
		// The nanoTime remainder gives a suffix of up to five digits, so team names made in
		// earlier runs of committed data are not reused.
		team = data.team("EVT-" + System.nanoTime() % 100000, "500", data.staff("101", "500"));
		// The job is saved in its own new transaction, so the listener, working outside the test
		// thread, can find it by id. The job type lookup is itself read inside data.tx.
		job = jobExecutionResultService.saveOrUpdateInNewTransaction(new JobExecutionResult(
				data.tx(() -> jobExecutionTypeDAO.findByLookup(JobExecutionTypeValue.PATIENT_AUTO_INACTIVATION)), user, ZonedDateTime.now()));
	}

	/** the next test class finds the listener free */
	@AfterEach
	void drain() throws Exception
	{
		data.awaitQueueDrained();
	}

	private PatientAssignment assign(Patient patient) throws Exception
	{
		// Assigns at the test's team with a start date of now, as the admin signed in at setup.
		return patientAssignmentService.assignPatientToTeam(team.getId(), patient.getId(), ZonedDateTime.now(), null, user, null);
	}

	private List<String> items()
	{
		// Only items of this test's job are returned, so items left by other tests cannot satisfy
		// an await.
		return data.list("select i.itemStatusMessageStr from JobExecutionResultItem i where i.jobExecutionResult.id = ?1", job.getId());
	}

	private boolean alert(String template, String condition, Object id)
	{
		// condition is a JPQL fragment appended to the query. ?1 is bound to the template code and
		// ?2 to id. For example, alert("TVC_ROLE_REMOVED", "a.message = ?2", text) is true once an
		// alert of that template carries exactly that message.
		return !data.list("select a.id from Alert a where a.template.code = ?1 and " + condition, template, id).isEmpty();
	}

	private String status(PatientAssignment pa)
	{
		// Reads inside a transaction so the status lookup is loaded. Returns the enum name, such
		// as "PENDING" or "CANCELED".
		return data.tx(() -> data.find(PatientAssignment.class, pa.getId()).getAssignmentStatus().getLookupType().name());
	}

	@Test
	void jobItemsAreSavedAndUpdated() throws Exception
	{
		commonEvents.sendCreateJobItemEvent(job.getId(), ZonedDateTime.now(), null, true, null, team.getId(), null, "item one", null);
		// Sending returns before the item exists, so the test waits for the listener to save an
		// item with the status message "item one".
		data.await("the job item", () -> items().contains("item one"));

		// get(0) is this item: the job is created fresh for each test and this test adds only one
		// item to it.
		Long itemId = data.<Long>list("select i.id from JobExecutionResultItem i where i.jobExecutionResult.id = ?1", job.getId()).get(0);
		// The update reports failure with an exception. The await then requires an end time,
		// itemSuccessful false, and the exception text stored in statusExceptionStr.
		commonEvents.sendUpdateBatchJobItemEvent(itemId, ZonedDateTime.now(), false, new IllegalStateException("vista down"));
		data.await("the item's end", () -> data.list("select i.id from JobExecutionResultItem i where i.id = ?1 and i.endTime is not null"
				+ " and i.itemSuccessful = false and i.statusExceptionStr like '%vista down%'", itemId).size() == 1);
	}

	@Test
	void teamsAreFlaggedForValidationAndTheirPatientsForCprsHeaderSync() throws Exception
	{
		// The team id and true go out as a message. The await checks that both the validation flag
		// and the sync-after-validation flag end up set on the team.
		commonEvents.flagForValidationAndVistaUpdate(team.getId(), true, null);
		data.await("the validation flag", () -> data.tx(() -> {
			Team t = data.find(Team.class, team.getId());
			return t.isValidationNeeded() && t.isSyncNeededAfterValidation();
		}));

		Patient patient = data.patient("CPRSFLAG", "500:1001");
		assign(patient);
		// The patient's VistaPatient row at station 500, whose CPRS header flag the event should
		// set.
		Long vpId = data.<Long>list("select vp.id from VistaPatient vp where vp.patient.id = ?1", patient.getId()).get(0);
		// Committed in its own transaction before the CPRS header event is sent.
		data.inTx(() -> vistaPatientService.updateFields(vpId, false, null, "old header", false, null));
		// Only the team id is sent, yet the await checks this patient's VistaPatient row. The
		// listener reaches the row through the team's assigned patient.
		commonEvents.flagForCprsHeaderUpdate(team.getId());
		data.await("the CPRS header flag", () -> data.list("select vp.id from VistaPatient vp where vp.id = ?1"
				+ " and vp.cprsHeaderLineSynchronizationNeeded = true", vpId).size() == 1);
	}

	@Test
	void alertsAreCreated() throws Exception
	{
		// The institution's database id, not the station number "500" passed beside it below.
		long station500 = data.station("500").getId();
		commonEvents.requestProcessTVCRoleRemoved(new TVCRoleRemovedEvent(station500, "TVC role removed from JONES"), "500");
		data.await("the TVC alert", () -> alert("TVC_ROLE_REMOVED", "a.message = ?2", "TVC role removed from JONES"));
		// A reconciliation message for the team produces an alert of template POSITIONS_FROM_MODEL
		// that refers to the team.
		commonEvents.requestProcessTeamReconciled(new TeamReconciliationEvent(team.getId(), station500));
		data.await("the reconciliation alert", () -> alert("POSITIONS_FROM_MODEL", "a.referenceTeam.id = ?2", team.getId()));

		// relocation alerts go to stations where the patient has primary care
		Patient patient = data.patient("RELOCATE", "500:1001", "600:2001");
		// The active assignment at 500 gives the patient primary care there before station 600
		// records a permanent relocation.
		assign(patient);
		MultiPCP m = multiPCPService.saveOrUpdateMultiPCP(null, patient.getId(), data.station("600").getId(), data.station("600").getId(),
				MultiPCPStatusReasonType.PERMANENT_RELOCATION, null, null, null, null, null, null, null, null, user, false);
		// Sends one actionable and one informational event for the same request. Only the override
		// message and the sender method differ.
		for (boolean actionable : new boolean[] { true, false }) {
			MultiPCPEvent event = new MultiPCPEvent();
			event.setMultiPcpId(m.getId());
			event.setPatientId(patient.getId());
			event.setApprovingInstitutionId(station500);
			event.setOverrideMessage(actionable ? "review" : "relocated");
			if (actionable) {
				commonEvents.requestCreateRelocationCompleteActionableAlert(event);
			} else {
				commonEvents.requestCreateRelocationCompleteInformationalAlert(event);
			}
		}
		// Both alerts must exist for the request before the await ends. Their order of arrival
		// does not matter.
		data.await("the relocation alerts", () -> alert("MPCP_RELOCATION", "a.referenceMultiPCP.id = ?2", m.getId())
				&& alert("MPCP_RELOCATION_INFO", "a.referenceMultiPCP.id = ?2", m.getId()));
	}

	@Test
	void vistaPatientEventsAndNewEncountersAreProcessed() throws Exception
	{
		// VistA recorded the death (five days ago) of DFN 1003: the pending assignment is canceled
		Patient dead = data.patient("DECEASED", "500:1003");
		PatientAssignment pending = assign(dead);
		// DFN 1003 has no encounters, so the new assignment starts as PENDING.
		assertEquals("PENDING", status(pending));
		PcmmPatientEvent death = new PcmmPatientEvent();
		death.setPatientDfnOrEdipi("1003");
		death.setEventCode("D");
		// The event data carries the death date, five days back, in VistA date-time form. The
		// event's own VistA date is now.
		death.setEventData(VistaDate.formatDateTime(ZonedDateTime.now().minusDays(5)));
		death.setVistaDate(new VistaDate(ZonedDateTime.now()));
		commonEvents.requestProcessVistaEvent(job.getId(), death, "500");
		data.await("the death", () -> "CANCELED".equals(status(pending)));
		// Besides canceling the assignment, the listener stores the death date on the patient's
		// VistaPatient row.
		assertFalse(data.list("select vp.id from VistaPatient vp where vp.patient.id = ?1 and vp.vistaDeathDate is not null",
				dead.getId()).isEmpty());
		data.await("the death alert", () -> alert("PATIENT_DEATH", "a.referencePatient.id = ?2", dead.getId()));

		// an encounter after a pending assignment started activates it
		PatientAssignment waiting = assign(data.patient("SEEN", "500:1005"));
		JobExecutionResultItem item = new JobExecutionResultItem(ZonedDateTime.now());
		item.setJobExecutionResult(job);
		// The job item is committed in a new transaction before the event names it, so the
		// listener can load it by id.
		item = jobExecutionResultItemService.saveOrUpdateInNewTransaction(item);
		PatientAssignmentEncountersUpdateEvent seen = new PatientAssignmentEncountersUpdateEvent();
		seen.setJobExecutionResultId(job.getId());
		seen.setJobExecutionItemId(item.getId());
		seen.setPatientAssignmentId(waiting.getId());
		// One encounter starting and ending now with provider IEN "101", the team's staff from
		// setup. A TreeSet needs EncounterInfo values that can be compared.
		seen.setPatientDatesWithAnyProvider(new TreeSet<>(List.of(new EncounterInfo(ZonedDateTime.now(), ZonedDateTime.now(), "101"))));
		commonEvents.requestProcessPatientAssignmentEncounterUpdate(seen);
		data.await("the activation", () -> PatientAssignmentStatusType.ACTIVE.name().equals(status(waiting)));
	}
}
