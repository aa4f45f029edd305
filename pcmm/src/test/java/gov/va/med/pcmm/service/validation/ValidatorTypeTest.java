/*
 * Tests validator rules on persisted data inside a transaction that Spring rolls back after each
 * test. Before each test a new station 931 is saved, along with two primary care teams and patient
 * Doe. Each test then adds assignments, positions, staff and position assignments dated relative
 * to NOW, asks ValidationService for chosen rules, and compares the message keys of the errors in
 * order. The validate helpers flush and clear the persistence context before the service runs, so
 * the rules see the rows just written. Changes made later through em.find are written by the next
 * validate call.
 */
package gov.va.med.pcmm.service.validation;

import static gov.va.med.pcmm.service.validation.validators.ValidatorType.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import gov.va.med.pcmm.model.PreceptorAssignment;
import gov.va.med.pcmm.model.Staff;
import gov.va.med.pcmm.model.lookup.CareType.CareTypeValue;
import gov.va.med.pcmm.model.lookup.PCMMStatus.PCMMStatusType;
import gov.va.med.pcmm.model.lookup.TeamRole.TeamRoleType;
import gov.va.med.pcmm.model.lookup.sds.Institution;
import gov.va.med.pcmm.model.patient.Patient;
import gov.va.med.pcmm.model.patientAssignment.PatientAssignment;
import gov.va.med.pcmm.model.patientAssignment.PatientPositionAssignment;
import gov.va.med.pcmm.model.position.Position;
import gov.va.med.pcmm.model.position.PositionStatusTimelineEvent;
import gov.va.med.pcmm.model.staffAssignment.StaffAssignment;
import gov.va.med.pcmm.model.team.Team;
import gov.va.med.pcmm.persistence.PersistenceTestData;
import gov.va.med.pcmm.persistence.dao.lookup.TeamRoleDAO;
import gov.va.med.pcmm.service.validation.validators.UserActionType;
import gov.va.med.pcmm.service.validation.validators.ValidationScopeType;
import gov.va.med.pcmm.service.validation.validators.ValidatorType;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.MessageSource;
import org.springframework.transaction.annotation.Transactional;

/**
 * The validator rules, each with a breach and a case that passes, run through ValidationService on data
 * saved in H2; and the message of a refusal as the user sees it.
 */
@SpringBootTest
@Transactional
class ValidatorTypeTest
{
	/**
	 * Set once when the class loads, so every days-ago offset in every test counts from the same
	 * instant.
	 */
	private static final ZonedDateTime NOW = ZonedDateTime.now();

	@PersistenceContext(unitName = "pcmmEntityManagerFactory")
	private EntityManager em;

	@Autowired
	private PersistenceTestData data;

	@Autowired
	private TeamRoleDAO teamRoleDAO;

	@Autowired
	private ValidationService validationService;

	@Autowired
	private MessageSource messageSource;

	/**
	 * Rebuilt before each test and rolled back after it.
	 */
	private Institution station;
	private Team pcA;
	private Team pcB;
	private Patient doe;

	@BeforeEach
	void stationTeamsAndPatient()
	{
		station = new Institution();
		station.setStationNumber("931");
		station.setSta3n("931");
		station.setName("Station 931");
		em.persist(station);
		pcA = data.team("PC A", station, CareTypeValue.PRIMARY_CARE, 400);
		pcB = data.team("PC B", station, CareTypeValue.PRIMARY_CARE, 400);
		doe = data.patient("1031V1", "Doe", "Jane");
	}

	@Test
	void dualPrimaryCareWithinStationIsRefusedWithItsMessage() throws Exception
	{
		PatientAssignment first = data.assignment(pcA, doe, 100, true, null);
		PatientAssignment second = data.assignment(pcB, doe, 10, true, null);

		// throwFirstErrorIfPresent throws the first error, and the message is rendered through
		// MessageSource in the default locale, naming both teams and the station.
		ServiceValidationException e = assertThrows(ServiceValidationException.class,
			validate(second, PAT_ASSN_NO_DUAL_PCP_WITHIN_SAME_STATION)::throwFirstErrorIfPresent);
		assertEquals("Patient Doe, Jane cannot be assigned to primary care team PC B: the patient is assigned to primary care team PC A"
			+ " at station 931. Unassign the patient from team PC A first.", messageSource.getMessage(e, Locale.getDefault()));
		// With the user action ignored, the same error renders as a statement that both
		// assignments exist, instead of a refusal with advice.
		e.setIgnoreUserAction(true);
		assertEquals("Patient Doe, Jane is assigned to primary care teams PC B and PC A at station 931 at the same time.",
			messageSource.getMessage(e, Locale.getDefault()));

		// Ending the first assignment ten days ago removes the overlap, so no exception may be
		// thrown.
		em.find(PatientAssignment.class, first.getId()).setEndDate(NOW.minusDays(10));
		validate(second, PAT_ASSN_NO_DUAL_PCP_WITHIN_SAME_STATION).throwFirstErrorIfPresent();
	}

	@Test
	void assignmentsDoNotOverlapWithinTeamAndLieInTheTeamActiveDates()
	{
		PatientAssignment older = data.assignment(pcA, doe, 100, true, 20);
		PatientAssignment newer = data.assignment(pcA, doe, 30, true, null);
		// Both assignments are on team PC A and overlap, so the within-team rule reports one
		// error.
		assertEquals(List.of("validation.PAT_ASSN_NO_OVERLAP_WITHIN_TEAM"), keys(validate(newer, PAT_ASSN_NO_OVERLAP_WITHIN_TEAM)));
		// When the older assignment ends at the newer one's start, the two only touch, and the
		// rule then reports nothing.
		em.find(PatientAssignment.class, older.getId()).setEndDate(newer.getStartDate());
		assertEquals(List.of(), keys(validate(newer, PAT_ASSN_NO_OVERLAP_WITHIN_TEAM)));

		Team closed = data.team("Closed", station, CareTypeValue.PRIMARY_CARE, 400, 10);
		PatientAssignment open = data.assignment(closed, doe, 30, true, null);
		PatientAssignment endedInTime = data.assignment(closed, data.patient("1032V2", "Roe", "Ann"), 30, true, 20);
		ServiceValidationException e = validate(open, PAT_ASSN_ACTIVE_WHEN_TEAM_ACTIVE).getErrors().get(0);
		// With the zone forced to UTC, the start date in the message is formatted as
		// month/day/year in UTC, like the expected text, and an open end reads "to open".
		e.setTimeZoneOverride(ZoneOffset.UTC);
		assertEquals("The assignment of patient Doe, Jane to team Closed (" + String.format("%1$tm/%1$td/%1$tY", open.getStartDate()
			.withZoneSameInstant(ZoneOffset.UTC)) + " to open) is not within a period in which the team is active.",
			messageSource.getMessage(e, Locale.getDefault()));
		// An assignment built with end value 20 on the team built with 10 passes, while the open
		// one above fails.
		assertEquals(List.of(), keys(validate(endedInTime, PAT_ASSN_ACTIVE_WHEN_TEAM_ACTIVE)));
	}

	@Test
	void positionAssignmentsNeedAnActiveStaffedPosition()
	{
		// The position is active from 100 days ago and inactive from 5 days ago, and is staffed
		// from 100 days ago with no end.
		Position closing = position(pcA, TeamRoleType.PRIMARY_CARE_PROVIDER, 100, 5);
		staff(closing, 100, null);
		Position unstaffed = position(pcA, TeamRoleType.CARE_MANAGER, 100, null);
		PatientAssignment pa = data.assignment(pcA, doe, 30, true, null);

		ValidatorType[] checks = { PAT_POS_ASSN_ENSURE_POSITION_ACTIVE, PAT_POS_ASSN_RANGES_WITHIN_STAFF_ASSN_RANGES };
		// Each call runs both rules, so a single key means the other rule passed. The open-ended
		// assignment outlives the position; ending it 10 days ago passes both rules; the same
		// range on the unstaffed position breaks only the staff rule.
		assertEquals(List.of("validation.PAT_POS_ASSN_ENSURE_POSITION_ACTIVE"), keys(validate(ppa(pa, closing, null, null), checks)));
		assertEquals(List.of(), keys(validate(ppa(pa, closing, null, 10), checks)));
		assertEquals(List.of("validation.PAT_POS_ASSN_RANGES_WITHIN_STAFF_ASSN_RANGES"), keys(validate(ppa(pa, unstaffed, null, 10), checks)));
	}

	@Test
	void directCareProviderPositionAssignments()
	{
		Position pcp = position(pcA, TeamRoleType.PRIMARY_CARE_PROVIDER, 100, null);
		Position secondPcp = position(pcA, TeamRoleType.PRIMARY_CARE_PROVIDER, 100, null);
		Position ap = position(pcA, TeamRoleType.ASSOCIATE_PROVIDER, 100, null);
		ValidatorType[] dcpRules = { PAT_ASSN_MISSING_EXPLICIT_DCP_ASSIGNMENT, PAT_POS_ASSN_TO_UNIQUE_ROLES, PAT_ASSN_MULTIPLE_EXPLICIT_DCP_ASSIGNMENT, PAT_ASSN_TO_DCP_INSIDE_PCP_DATES };
		PatientAssignment pa = data.assignment(pcA, doe, 30, true, null);
		// With no position assignment, only the missing-DCP rule fails.
		assertEquals(List.of("validation.PAT_ASSN_MISSING_EXPLICIT_DCP_ASSIGNMENT"), keys(validate(pa, dcpRules)));

		// One PCP position assignment spanning the patient assignment satisfies all four rules.
		ppa(pa, pcp, null, null);
		assertEquals(List.of(), keys(validate(pa, dcpRules)));

		// A second PCP from 20 days ago and an associate provider from 40 to 35 days ago add three
		// errors, whose keys must come back in the order the rules were listed.
		ppa(pa, secondPcp, 20, null);
		ppa(pa, ap, 40, 35);
		assertEquals(List.of("validation.PAT_POS_ASSN_TO_UNIQUE_ROLES", "validation.PAT_ASSN_MULTIPLE_EXPLICIT_DCP_ASSIGNMENT",
			"validation.PAT_ASSN_TO_DCP_INSIDE_PCP_DATES"), keys(validate(pa, dcpRules)));
	}

	@Test
	void associateProviderPatientsLieInThePreceptorRelationship()
	{
		Position pcp = position(pcA, TeamRoleType.PRIMARY_CARE_PROVIDER, 100, null);
		Position ap = position(pcA, TeamRoleType.ASSOCIATE_PROVIDER, 100, null);
		PreceptorAssignment pr = new PreceptorAssignment();
		// Preceptor and preceptee are the staff of the PCP and AP positions, both from 100 days
		// ago, in a relation starting 10 days ago.
		pr.setPreceptor(staff(pcp, 100, null));
		pr.setPreceptee(staff(ap, 100, null));
		pr.setStartDate(NOW.minusDays(10));
		em.persist(pr);

		// Doe's assignment built with 30 fails the preceptee-dates rule, while Poe's built with 5
		// passes.
		assertEquals(List.of("validation.PAT_ASSN_INSIDE_AP_PRECEPTEE_DATES"),
			keys(validate(ppa(data.assignment(pcA, doe, 30, true, null), ap, null, null), PAT_ASSN_INSIDE_AP_PRECEPTEE_DATES)));
		PatientAssignment inside = data.assignment(pcA, data.patient("1033V3", "Poe", "Al"), 5, true, null);
		ppa(inside, ap, null, null);
		assertEquals(List.of(), keys(validate(inside, PAT_ASSN_INSIDE_AP_PRECEPTEE_DATES)));
	}

	@Test
	void primaryCareAndHomeBasedPrimaryCareWithinStation()
	{
		Team hbpc = data.team("HBPC", station, CareTypeValue.PRIMARY_CARE_HBPC, 400);
		Team hbpc2 = data.team("HBPC 2", station, CareTypeValue.PRIMARY_CARE_HBPC, 400);
		PatientAssignment pc = data.assignment(pcA, doe, 30, true, null);
		PatientAssignment home = data.assignment(hbpc, doe, 20, true, null);
		// A second HBPC assignment, built with end value 15, gives both PC and HBPC assignments
		// another assignment to overlap.
		data.assignment(hbpc2, doe, 25, true, 15);
		Position pcpA = position(pcA, TeamRoleType.PRIMARY_CARE_PROVIDER, 100, null);
		Position pcpB = position(pcB, TeamRoleType.PRIMARY_CARE_PROVIDER, 100, null);
		ppa(pc, pcpA, null, null);

		// For the PC assignment the PC-against-HBPC key appears twice, once per overlapping HBPC
		// assignment here, and the two HBPC-side rules report nothing.
		assertEquals(List.of("validation.PAT_ASSN_PC_NO_OVERLAP_HBPC_WITHIN_SAME_STATION", "validation.PAT_ASSN_PC_NO_OVERLAP_HBPC_WITHIN_SAME_STATION"),
			keys(validate(pc, PAT_ASSN_PC_NO_OVERLAP_HBPC_WITHIN_SAME_STATION,
			PAT_ASSN_HBPC_NO_OVERLAP_PC_WITHIN_SAME_STATION, PAT_ASSN_NO_DUAL_HBPC_WITHIN_SAME_THREE_DIGIT_STATIONS)));
		// For the HBPC assignment only the HBPC-side rules fail: one for the PC overlap and one
		// for the dual HBPC.
		assertEquals(List.of("validation.PAT_ASSN_HBPC_NO_OVERLAP_PC_WITHIN_SAME_STATION", "validation.PAT_ASSN_NO_DUAL_HBPC_WITHIN_SAME_THREE_DIGIT_STATIONS"),
			keys(validate(home, PAT_ASSN_PC_NO_OVERLAP_HBPC_WITHIN_SAME_STATION, PAT_ASSN_HBPC_NO_OVERLAP_PC_WITHIN_SAME_STATION,
				PAT_ASSN_NO_DUAL_HBPC_WITHIN_SAME_THREE_DIGIT_STATIONS)));

		// Doe already holds a PCP position at PC A, so a PCP position assignment at PC B breaks
		// the one-per-three-digit-station rule.
		PatientPositionAssignment atB = ppa(data.assignment(pcB, doe, 10, false, null), pcpB, null, null);
		assertEquals(List.of("validation.PAT_POS_ASSN_TEAM_ROLE_ONLY_ALLOWED_ONE_WITHIN_THREE_DIGIT_STATION"),
			keys(validate(atB, PAT_POS_ASSN_TEAM_ROLE_ONLY_ALLOWED_ONE_WITHIN_THREE_DIGIT_STATION)));
	}

	@Test
	void teamBackgroundValidationRunsEveryRuleOnTheTeam()
	{
		Position pcp = position(pcA, TeamRoleType.PRIMARY_CARE_PROVIDER, 100, null);
		staff(pcp, 100, null);
		ppa(data.assignment(pcA, doe, 30, true, null), pcp, null, null);
		// With a staffed PCP and an explicit position assignment, running every rule on the team
		// finds nothing.
		assertEquals(List.of(), keys(validateTeam(pcA)));

		// A second assignment on the same team without a position assignment produces the
		// missing-DCP and overlap errors.
		data.assignment(pcA, doe, 20, true, null);
		assertEquals(List.of("validation.PAT_ASSN_MISSING_EXPLICIT_DCP_ASSIGNMENT", "validation.PAT_ASSN_NO_OVERLAP_WITHIN_TEAM"),
			keys(validateTeam(pcA)));
	}

	/**
	 * For a patient assignment, the checked id and the assignment id are the same.
	 */
	private ValidationResult validate(PatientAssignment pa, ValidatorType... types)
	{
		return validate(pa.getId(), pa.getId(), ValidationScopeType.PATIENT_ASSIGNMENT, types);
	}

	private ValidationResult validate(PatientPositionAssignment ppa, ValidatorType... types)
	{
		return validate(ppa.getPatientAssignment().getId(), ppa.getId(), ValidationScopeType.PATIENT_POSITION_ASSIGNMENT, types);
	}

	/**
	 * The assignment is read before flushAndClear to take its team id and sta3n. Each rule is
	 * added with the same scope, id and station, and the request runs in UTC.
	 */
	private ValidationResult validate(long patientAssignmentId, long id, ValidationScopeType scope, ValidatorType... types)
	{
		PatientAssignment pa = em.find(PatientAssignment.class, patientAssignmentId);
		long teamId = pa.getTeam().getId();
		ValidationRequest request = new ValidationRequest(UserActionType.PATIENT_ASSIGNMENT);
		for (ValidatorType type : types) {
			request.add(type, scope, id, pa.getSta3n());
		}
		data.flushAndClear();
		return validationService.execute(request, teamId, ZoneOffset.UTC);
	}

	/**
	 * Every ValidatorType value is added with team background scope and run read-only against the
	 * team.
	 */
	private ValidationResult validateTeam(Team team)
	{
		data.flushAndClear();
		ValidationRequest request = new ValidationRequest(UserActionType.VALIDATE_TEAM);
		request.addWithTeamBackgroundScope(ValidatorType.values());
		return validationService.executeReadOnly(request, team.getId(), ZoneOffset.UTC);
	}

	/**
	 * Keys are returned in the order of result.getErrors(), with duplicates kept.
	 */
	private static List<String> keys(ValidationResult result)
	{
		List<String> keys = new ArrayList<>();
		for (ServiceValidationException e : result.getErrors()) {
			keys.add(e.getKey());
		}
		return keys;
	}

	/**
	 * A position active from activeDaysAgo, inactive from inactiveDaysAgo if given.
	 */
	private Position position(Team team, TeamRoleType role, int activeDaysAgo, Integer inactiveDaysAgo)
	{
		Position p = new Position();
		// A reference to the team is enough for the foreign key, so the team is not loaded.
		p.setTeam(em.getReference(Team.class, team.getId()));
		p.setTeamRole(teamRoleDAO.findByLookup(role));
		em.persist(p);
		// The position is persisted first so its timeline events can refer to it; INACTIVE, when
		// given, is added after ACTIVE.
		statusEvent(p, PCMMStatusType.ACTIVE, activeDaysAgo);
		if (inactiveDaysAgo != null) {
			statusEvent(p, PCMMStatusType.INACTIVE, inactiveDaysAgo);
		}
		return p;
	}

	private void statusEvent(Position p, PCMMStatusType status, int daysAgo)
	{
		PositionStatusTimelineEvent e = new PositionStatusTimelineEvent();
		e.setPosition(p);
		e.setStatus(data.status(status));
		e.setEffectiveDate(NOW.minusDays(daysAgo));
		em.persist(e);
	}

	private StaffAssignment staff(Position p, int startDaysAgo, Integer endDaysAgo)
	{
		// Each staff member is new, named after the position's id.
		Staff s = new Staff();
		s.setLastName("Staff" + p.getId());
		em.persist(s);
		StaffAssignment sa = new StaffAssignment();
		sa.setTeam(p.getTeam());
		sa.setPosition(p);
		sa.setStaff(s);
		sa.setStartDate(NOW.minusDays(startDaysAgo));
		// A null endDaysAgo leaves the staff assignment open-ended.
		sa.setEndDate(endDaysAgo == null ? null : NOW.minusDays(endDaysAgo));
		em.persist(sa);
		return sa;
	}

	/**
	 * A position assignment from startDaysAgo (null: from the start of the patient assignment), to endDaysAgo if given.
	 */
	private PatientPositionAssignment ppa(PatientAssignment pa, Position p, Integer startDaysAgo, Integer endDaysAgo)
	{
		PatientPositionAssignment ppa = new PatientPositionAssignment();
		ppa.setPatientAssignment(em.getReference(PatientAssignment.class, pa.getId()));
		ppa.setPosition(em.getReference(Position.class, p.getId()));
		// The position assignment takes its station from the patient assignment.
		ppa.setSta3n(pa.getSta3n());
		ppa.setStartDate(startDaysAgo == null ? pa.getStartDate() : NOW.minusDays(startDaysAgo));
		ppa.setEndDate(endDaysAgo == null ? null : NOW.minusDays(endDaysAgo));
		em.persist(ppa);
		return ppa;
	}
}
