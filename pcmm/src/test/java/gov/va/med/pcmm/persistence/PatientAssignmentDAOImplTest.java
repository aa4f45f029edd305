/*
 * The test saves one station with three teams, three patients and five assignments through
 * PersistenceTestData. It then flushes and clears so that every query reads rows back from the
 * database, where the statuses are computed. Each test asserts on sets of ids, so the order of the
 * results does not matter.
 */
package gov.va.med.pcmm.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;

import gov.va.med.pcmm.model.lookup.CareType.CareTypeValue;
import gov.va.med.pcmm.model.lookup.PatientAssignmentStatus.PatientAssignmentStatusType;
import gov.va.med.pcmm.model.lookup.sds.Institution;
import gov.va.med.pcmm.model.patient.Patient;
import gov.va.med.pcmm.model.patientAssignment.PatientAssignment;
import gov.va.med.pcmm.model.team.Team;
import gov.va.med.pcmm.persistence.criteria.DateCriteria;
import gov.va.med.pcmm.persistence.criteria.LookupCriteria;
import gov.va.med.pcmm.persistence.dao.PatientAssignmentDAO;

import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.transaction.annotation.Transactional;

/**
 * Each test runs in a transaction that is rolled back, so the rows saved before each test do not
 * build up between tests.
 */
@SpringBootTest
@Transactional
class PatientAssignmentDAOImplTest
{
	@Autowired
	private PatientAssignmentDAO patientAssignmentDAO;

	@Autowired
	private PersistenceTestData data;

	private Team primaryCare;
	private Team mentalHealth;
	private Team emptyTeam;
	private Patient smith;
	private PatientAssignment active;
	private PatientAssignment stalePending;
	private PatientAssignment activeMentalHealth;
	private PatientAssignment ended;
	private PatientAssignment dueForInactivation;

	@BeforeEach
	void saveAssignments()
	{
		// The station number "911" also becomes the three-digit sta3n, so the prefixes "911" and
		// "91" below both match it.
		Institution station = data.station(9911, "911");
		// Each team gets a single status event, ACTIVE from 500 days ago, so every team is active
		// at every date the tests use.
		primaryCare = data.team("pc", station, CareTypeValue.PRIMARY_CARE, 500);
		mentalHealth = data.team("mh", station, CareTypeValue.MENTAL_HEALTH_TREATMENT, 500);
		emptyTeam = data.team("empty", station, CareTypeValue.PRIMARY_CARE, 500);
		smith = data.patient("1011V1", "SMITH", "ANN");
		Patient jones = data.patient("1012V2", "JONES", "BOB");
		Patient brown = data.patient("1013V3", "Brown", "Cy");
		// active is primary care for SMITH, started 30 days ago and encountered. stalePending is
		// primary care for JONES, 400 days ago with no encounter, so it stays PENDING.
		// activeMentalHealth started 10 days ago. ended is mental health for SMITH, ended 50 days
		// ago. dueForInactivation started 60 days ago.
		active = data.assignment(primaryCare, smith, 30, true, null);
		stalePending = data.assignment(primaryCare, jones, 400, false, null);
		activeMentalHealth = data.assignment(mentalHealth, brown, 10, true, null);
		ended = data.assignment(mentalHealth, smith, 100, true, 50);
		dueForInactivation = data.assignment(primaryCare, brown, 60, true, null);
		// The auto-inactivation date is set after persist, and the flush that follows writes it.
		dueForInactivation.setAutoInactivationDate(ZonedDateTime.now().minusDays(1));
		// Without the clear, queries could return the cached entities, and the statuses computed
		// by the database would not be read.
		data.flushAndClear();
	}

	@Test
	void findsAndCountsAssignmentsForCriteria()
	{
		DateCriteria now = DateCriteria.activeAsOfDate(ZonedDateTime.now());
		// stalePending has no end date, so it counts as active on the date even though its status
		// is PENDING. The status filter in the next assertion drops it.
		assertEquals(ids(active, stalePending, dueForInactivation), find(now, primaryCare.getId(), null, null, null, null, null));
		assertEquals(ids(active, dueForInactivation),
			find(now, primaryCare.getId(), null, null, null, null, LookupCriteria.is(PatientAssignmentStatusType.ACTIVE)));
		assertEquals(ids(stalePending), find(null, null, null, null, null, null, LookupCriteria.is(PatientAssignmentStatusType.PENDING)));
		// ended is the only assignment closed as of now, and it belongs to SMITH at station 911.
		assertEquals(ids(ended), find(DateCriteria.inactiveAsOfDate(ZonedDateTime.now()), null, "911", smith.getId(), null, null, null));
		// Name matching ignores case: "smi" finds both SMITH assignments across the two teams.
		assertEquals(ids(active, ended), find(null, null, null, null, "smi", null, null));
		assertEquals(ids(activeMentalHealth, ended),
			find(null, null, "91", null, null, LookupCriteria.is(CareTypeValue.MENTAL_HEALTH_TREATMENT), null));
		// Only ended carries an INACTIVE status. The other four assignments are ACTIVE or PENDING.
		assertEquals(ids(ended), find(null, null, null, null, null, null, LookupCriteria.is(PatientAssignmentStatusType.INACTIVE)));

		assertEquals(3, patientAssignmentDAO.countAssignmentsForCriteria(now, null, primaryCare.getId(), null, null, null, null, null, null, null, null));
		// "jon" matches only JONES, whose single assignment is stalePending.
		assertEquals(1, patientAssignmentDAO.countAssignmentsForCriteria(null, null, null, "911", null, "jon", null, null, null, null, null));

		// Primary care has 2 ACTIVE assignments (active, dueForInactivation) and mental health has
		// 1 (ended is past its end). The empty team must appear with 0 rather than be left out of
		// the map.
		Map<Long, Integer> expected = new HashMap<>();
		expected.put(primaryCare.getId(), 2);
		expected.put(mentalHealth.getId(), 1);
		expected.put(emptyTeam.getId(), 0);
		assertEquals(expected, patientAssignmentDAO.findCountsForTeams(Arrays.asList(primaryCare.getId(), mentalHealth.getId(), emptyTeam.getId()),
			ZonedDateTime.now(), LookupCriteria.is(PatientAssignmentStatusType.ACTIVE)));
	}

	@Test
	void findsPrimaryCareAssignmentsForAutoInactivation()
	{
		// Only the unencountered assignment of 400 days ago comes back for station "911". The same
		// query for "912" matches no saved row.
		assertEquals(ids(stalePending), ids(patientAssignmentDAO.findStalePrimaryCarePatientAssignments("911", 30, 12, 24)));
		// Only the assignment whose auto-inactivation date is yesterday comes back.
		assertEquals(ids(dueForInactivation), ids(patientAssignmentDAO.findPrimaryCarePatientAssignmentsNeedingInactivation("911GA")));
		assertEquals(ids(), ids(patientAssignmentDAO.findStalePrimaryCarePatientAssignments("912", 30, 12, 24)));
	}

	@Test
	void findsTheAssignmentsOfAPatientAndTeamEndingOnADate()
	{
		// The end date is read back from the database instead of the in-memory entity, so the
		// query is compared against the value as stored.
		ZonedDateTime endDate = patientAssignmentDAO.findByPrimaryKey(ended.getId()).getEndDate();
		assertEquals(ids(ended), ids(patientAssignmentDAO.findAssignmentWithSamePatientSameTeamSameEndDate(smith.getId(), mentalHealth.getId(), endDate)));
	}

	/**
	 * This passes nulls for the three criteria these tests do not use, so each call differs only
	 * in the filters given.
	 */
	private Set<Long> find(DateCriteria dateCriteria, Long teamId, String stationNumberStartsWith, Long patientId, String nameContains,
		LookupCriteria<CareTypeValue> careTypes, LookupCriteria<PatientAssignmentStatusType> statusTypes)
	{
		return ids(patientAssignmentDAO.findAssignmentsForCriteria(dateCriteria, teamId, stationNumberStartsWith, patientId, nameContains, careTypes,
			null, null, statusTypes, null));
	}

	/**
	 * A TreeSet, so the comparison ignores both the order of results and duplicates.
	 */
	private static Set<Long> ids(Collection<PatientAssignment> assignments)
	{
		Set<Long> ids = new TreeSet<>();
		for (PatientAssignment pa : assignments) {
			ids.add(pa.getId());
		}
		return ids;
	}

	/**
	 * Called with no arguments it gives an empty set, the expected result for a query that matches
	 * nothing.
	 */
	private static Set<Long> ids(PatientAssignment... assignments)
	{
		return ids(Arrays.asList(assignments));
	}
}
