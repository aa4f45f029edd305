/*
 * Exercises PatientAssignmentService on committed data. Each test signs in the admin and builds
 * RED, with SMITH and JONES, and BLUE, with SMITH, at station 500, using fresh name suffixes.
 * Patients are assigned through the service and the results read back in new transactions. load
 * initializes the lazy associations so they can be read afterwards. openPositions lists the
 * positions whose patient position assignment has no end date. The tests chain status changes:
 * active, inactive, reverted, reactivated and canceled. They also cover position moves, a transfer
 * between teams, refusal of a second primary care assignment, and the encounter cutoff rule.
 */
package gov.va.med.pcmm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.va.med.ciss.model.security.CISSUser;
import gov.va.med.pcmm.model.Staff;
import gov.va.med.pcmm.model.lookup.AutoInactivateExtendReason.AutoInactivateExtendReasonType;
import gov.va.med.pcmm.model.lookup.PatientAssignmentStatus.PatientAssignmentStatusType;
import gov.va.med.pcmm.model.lookup.PatientUnassignmentStatusReason.PatientUnassignmentStatusReasonType;
import gov.va.med.pcmm.model.lookup.TeamRole;
import gov.va.med.pcmm.model.patient.Patient;
import gov.va.med.pcmm.model.patientAssignment.PatientAssignment;
import gov.va.med.pcmm.model.patientAssignment.PatientAssignmentEncounterDecisionInfo;
import gov.va.med.pcmm.model.position.Position;
import gov.va.med.pcmm.model.team.Team;
import gov.va.med.pcmm.persistence.dao.PatientAssignmentDAO;
import gov.va.med.pcmm.service.impl.PatientAssignmentServiceImpl;
import gov.va.med.pcmm.service.scheduledJobs.EncounterInfo;
import gov.va.med.pcmm.service.validation.ServiceValidationException;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import org.hibernate.Hibernate;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.MessageSource;

/**
 * The patient assignment jobs on primary care teams of station 500 whose PCPs are SMITH (IEN 101) and JONES
 * (102); patients with DFN 1001 had an encounter with SMITH ten days ago (their assignments go active,
 * backdated to it), DFN 1005 had none (pending).
 */
@SpringBootTest
class PatientAssignmentServiceTest
{
	/**
	 * The lookup's id, passed as the unassignment reason id. The stored reason then has code
	 * "NLN".
	 */
	private static final long NO_LONGER_NEEDED = PatientUnassignmentStatusReasonType.NO_LONGER_NEEDED.getId();

	@Autowired
	private PatientAssignmentService service;

	@Autowired
	private ServiceTestData data;

	@Autowired
	private PatientAssignmentDAO patientAssignmentDAO;

	@Autowired
	private MessageSource messageSource;

	private CISSUser user;
	private Team red;
	private Team blue;

	@BeforeEach
	void teams() throws Exception
	{
		user = data.signIn("pcmmadmin");
		Staff smith = data.staff("101", "500");
		// A suffix of up to five digits keeps team names apart across runs.
		String n = Long.toString(System.nanoTime() % 100000);
		red = data.team("RED-" + n, "500", smith, data.staff("102", "500"));
		blue = data.team("BLUE-" + n, "500", smith);
	}

	private PatientAssignment assign(Team team, Patient patient) throws ServiceValidationException
	{
		// Start date now and no chosen positions. The tests show the patient lands on the team's
		// first position.
		return service.assignPatientToTeam(team.getId(), patient.getId(), ZonedDateTime.now(), null, user, null);
	}

	private PatientAssignment load(PatientAssignment pa)
	{
		return data.tx(() -> {
			PatientAssignment p = data.find(PatientAssignment.class, pa.getId());
			for (Object o : new Object[] { p.getAssignmentStatus(), p.getAssociatedPositions(), p.getTeam(), p.getUnassignmentReason(),
					p.getAutoInactivationExtensionRequestReason(), p.getMassReassignPreviousPatientAssignment() }) {
				// Loads each association while the transaction is open, so callers can read them
				// after data.tx returns.
				Hibernate.initialize(o);
			}
			return p;
		});
	}

	private PatientAssignmentStatusType status(PatientAssignment pa)
	{
		return load(pa).getAssignmentStatus().getLookupType();
	}

	private List<Long> openPositions(PatientAssignment pa)
	{
		// A position counts as open while its patient position assignment has no end date.
		return data.list("select ppa.position.id from PatientPositionAssignment ppa where ppa.patientAssignment.id = ?1"
				+ " and ppa.endDate is null", pa.getId());
	}

	@Test
	void assignMoveUnassignAndRevert() throws Exception
	{
		List<Long> positions = data.positionIds(red);
		PatientAssignment pa = assign(red, data.patient("ASSIGN", "500:1001"));
		PatientAssignment saved = load(pa);
		assertEquals(PatientAssignmentStatusType.ACTIVE, saved.getAssignmentStatus().getLookupType());
		assertNotNull(saved.getFirstEncounterDate());
		// DFN 1001's encounter was ten days ago, so a start date more than nine days back shows
		// the backdating.
		assertTrue(saved.getStartDate().isBefore(ZonedDateTime.now().minusDays(9)), "backdated to the encounter");
		assertEquals(positions.subList(0, 1), openPositions(pa));
		// Assigning the patient also marks the team as needing validation.
		assertTrue(data.tx(() -> data.find(Team.class, red.getId()).isValidationNeeded()));

		// The move to the second position, dated five minutes back, ends the link to the first, so
		// only the second stays open.
		service.movePatientBetweenPositions(pa.getPatient().getId(), red.getId(), positions.subList(1, 2),
				ZonedDateTime.now().minusMinutes(5), user, null);
		assertEquals(positions.subList(1, 2), openPositions(pa));

		service.unassignPatientFromTeam(red.getId(), pa.getPatient().getId(), ZonedDateTime.now(), NO_LONGER_NEEDED, user, true, null);
		saved = load(pa);
		assertEquals(PatientAssignmentStatusType.INACTIVE, saved.getAssignmentStatus().getLookupType());
		assertNotNull(saved.getEndDate());
		assertEquals("NLN", saved.getUnassignmentReason().getCode());
		// Unassigning ends every open position link of the assignment.
		assertTrue(openPositions(pa).isEmpty());

		// Reverting restores ACTIVE, clears the end date and reason, and reopens the second
		// position, the one held when unassigned.
		service.revertInactive(pa.getId(), user, true, null);
		saved = load(pa);
		assertEquals(PatientAssignmentStatusType.ACTIVE, saved.getAssignmentStatus().getLookupType());
		assertNull(saved.getEndDate());
		assertNull(saved.getUnassignmentReason());
		assertEquals(positions.subList(1, 2), openPositions(pa));
	}

	@Test
	void extendUpdateIenReactivateAndCancel() throws Exception
	{
		// assigned to the team's second PCP position, with an auto-inactivation date
		Patient patient = data.patient("EXTEND", "500:1001");
		ZonedDateTime inactivation = ZonedDateTime.now().plusDays(30);
		List<Long> second = data.positionIds(red).subList(1, 2);
		PatientAssignment pa = service.assignPatientToTeamWithStartDate(red.getId(), patient.getId(), ZonedDateTime.now(),
				new ArrayList<>(second), null, null, null, inactivation, null, null, user, null);
		assertEquals(second, openPositions(pa));

		// DEPLOYED adds 183 days: an inactivation date 30 days ahead becomes 213 days ahead. Both
		// sides are cut to seconds and compared as instants, so only the point in time to the
		// second counts.
		service.extendPatientInactivation(pa.getId(), AutoInactivateExtendReasonType.DEPLOYED.getCode(), "overseas");
		PatientAssignment saved = load(pa);
		assertEquals(inactivation.plusDays(183).truncatedTo(ChronoUnit.SECONDS).toInstant(),
				saved.getAutoInactivationDate().truncatedTo(ChronoUnit.SECONDS).toInstant());
		assertEquals("DEP", saved.getAutoInactivationExtensionRequestReason().getCode());
		assertEquals("overseas", saved.getAutoInactivationExtensionRequestComment());

		// Returns 1 for the one assignment whose IEN was set.
		assertEquals(1, service.updateIEN(pa.getId(), "4711"));
		assertEquals("4711", load(pa).getIen());

		service.unassignPatientFromTeam(red.getId(), patient.getId(), ZonedDateTime.now(),
				PatientUnassignmentStatusReasonType.DEATH_UNASSIGNMENT.getId(), user, true, null);
		assertEquals(PatientAssignmentStatusType.INACTIVE, status(pa));
		// Reactivating for station 500 with the death reason finds the one assignment ended for
		// that reason. It comes back ACTIVE with reason code "RDOD" and no end date.
		assertEquals(1, service.reactivatePatientAssignments(patient.getId(), "500", true,
				PatientUnassignmentStatusReasonType.DEATH_UNASSIGNMENT).size());
		saved = load(pa);
		assertEquals(PatientAssignmentStatusType.ACTIVE, saved.getAssignmentStatus().getLookupType());
		assertEquals("RDOD", saved.getUnassignmentReason().getCode());
		assertNull(saved.getEndDate());

		service.unassignPatientFromTeam(red.getId(), patient.getId(), ZonedDateTime.now(), NO_LONGER_NEEDED, user, true, null);
		// Canceling is applied to an inactive assignment. It also clears the first encounter date.
		service.convertInactiveToCanceled(pa.getId(), user, true, null);
		saved = load(pa);
		assertEquals(PatientAssignmentStatusType.CANCELED, saved.getAssignmentStatus().getLookupType());
		assertNull(saved.getFirstEncounterDate());
	}

	@Test
	void transferBetweenTeams() throws Exception
	{
		Patient patient = data.patient("TRANSFER", "500:1001");
		PatientAssignment from = assign(red, patient);
		// Ends the RED assignment with reason "PC" and makes a new ACTIVE one on BLUE. The new one
		// links back to the old, and all of BLUE's positions are open on it.
		PatientAssignment to = service.transferPatientBetweenTeamsInBulkMode(red.getId(), blue.getId(), null, patient.getId(),
				ZonedDateTime.now(), PatientUnassignmentStatusReasonType.PROVIDER_CHANGE.getId(), user, null, null);

		PatientAssignment ended = load(from);
		assertEquals(PatientAssignmentStatusType.INACTIVE, ended.getAssignmentStatus().getLookupType());
		assertEquals("PC", ended.getUnassignmentReason().getCode());
		PatientAssignment created = load(to);
		assertEquals(blue.getId(), created.getTeam().getId());
		assertEquals(PatientAssignmentStatusType.ACTIVE, created.getAssignmentStatus().getLookupType());
		assertEquals(from.getId(), created.getMassReassignPreviousPatientAssignment().getId());
		assertEquals(data.positionIds(blue), openPositions(to));
	}

	@Test
	void aSecondPrimaryCareAssignmentAtTheStationIsRefused() throws Exception
	{
		// pending on both teams: the new assignment is refused and not kept
		Patient waiting = data.patient("PENDING", "500:1005");
		// DFN 1005 has no encounter, so the RED assignment stays PENDING.
		assertEquals(PatientAssignmentStatusType.PENDING, status(assign(red, waiting)));
		// The refusal message names both teams and station 500. Afterwards the patient still has
		// only the RED assignment row.
		ServiceValidationException e = assertThrows(ServiceValidationException.class, () -> assign(blue, waiting));
		assertEquals("Patient " + waiting.getDisplayNameLastFirstAndSSNLast4() + " cannot be assigned to primary care team " + blue.getName()
				+ ": the patient is assigned to primary care team " + red.getName() + " at station 500. Unassign the patient from team "
				+ red.getName() + " first.", messageSource.getMessage(e, Locale.getDefault()));
		assertEquals(Arrays.asList(red.getId()), data.list("select pa.team.id from PatientAssignment pa where pa.patient.id = ?1",
				waiting.getId()));

		// active on BLUE, which ended the one on RED: reverting RED would make two active ones
		Patient patient = data.patient("DUAL", "500:1001");
		PatientAssignment first = assign(red, patient);
		// With an encounter on record, assigning to BLUE ends the RED assignment instead of being
		// refused.
		assign(blue, patient);
		assertEquals(PatientAssignmentStatusType.INACTIVE, status(first));
		// The key of the exception is the failure text if the message check fails. The assignment
		// stays INACTIVE after the refused revert.
		e = assertThrows(ServiceValidationException.class, () -> service.revertInactive(first.getId(), user, true, null));
		assertTrue(messageSource.getMessage(e, Locale.getDefault()).startsWith("The assignment of patient "), e.getKey());
		assertEquals(PatientAssignmentStatusType.INACTIVE, status(first));
	}

	@Test
	void aTeamWithNoPrimaryCareProviderPositionTakesThePatientOnTheChosenOne() throws Exception
	{
		Team team = data.team("AP-" + System.nanoTime() % 100000, "500", data.staff("101", "500"));
		List<Long> associate = data.positionIds(team);
		// The team role of the team's only position is replaced before assigning. The patient
		// still lands on the chosen position.
		data.inTx(() -> data.find(Position.class, associate.get(0)).setTeamRole(data.find(TeamRole.class, 3L)));
		PatientAssignment pa = service.assignPatientToTeamWithStartDate(team.getId(), data.patient("ASSOCIATE", "500:1001").getId(),
				ZonedDateTime.now(), new ArrayList<>(associate), null, null, null, null, null, null, user, null);
		assertEquals(associate, openPositions(pa));
	}

	@Test
	void anEncounterBeforeTheCutoffWithNoCheckoutDoesNotCount()
	{
		Patient patient = data.patient("NOCHECKOUT", "500:1005");
		PatientAssignmentEncounterDecisionInfo info = data.tx(() -> {
			// Built in memory and never saved, starting now, only to feed the encounter rule.
			PatientAssignment pa = new PatientAssignment(data.find(Team.class, red.getId()), data.find(Patient.class, patient.getId()));
			pa.setRequestedAndStartDates(ZonedDateTime.now());
			// The one encounter is twenty days old, has no checkout and lies before the cutoff ten
			// days back, so it yields no first encounter.
			return PatientAssignmentServiceImpl.getFirstAndLastValidEncounterInfos(patientAssignmentDAO, pa,
					new TreeSet<>(Arrays.asList(new EncounterInfo(ZonedDateTime.now().minusDays(20), null, "101"))), ZonedDateTime.now().minusDays(10));
		});
		assertNull(info.getFirstEncounter());
	}

}
