/*
 * Tests TeamDAO queries against four teams built before each test: three "alpha" teams and one
 * "beta", at stations 901 and 902, with mixed care types. The find helper fills only the name
 * prefix, station ids, active date and care type arguments of findByCriteria. The rest are null
 * and the boolean is true. It collects the team ids into a TreeSet, so comparisons with ids ignore
 * result order. Other tests flag teams for validation and read them back, and look up an
 * overlapping integrated care team with the DAO's noFunctionCalls field switched on.
 */
package gov.va.med.pcmm.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.va.med.pcmm.model.lookup.CareType.CareTypeValue;
import gov.va.med.pcmm.model.lookup.sds.Institution;
import gov.va.med.pcmm.model.team.Team;
import gov.va.med.pcmm.persistence.criteria.LookupCriteria;
import gov.va.med.pcmm.persistence.dao.team.TeamDAO;

import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.transaction.annotation.Transactional;

@SpringBootTest
@Transactional
class TeamDAOImplTest
{
	@Autowired
	private TeamDAO teamDAO;

	@Autowired
	private PersistenceTestData data;

	private Institution station901;
	private Team alphaBlue;
	private Team alphaRed;
	private Team alphaGreen;
	private Team beta;

	@BeforeEach
	void saveTeams()
	{
		station901 = data.station(9901, "901");
		Institution station902 = data.station(9902, "902");
		alphaBlue = data.team("alpha blue", station901, CareTypeValue.PRIMARY_CARE, 10);
		alphaRed = data.team("alpha red", station902, CareTypeValue.MENTAL_HEALTH_TREATMENT, 10);
		alphaGreen = data.team("alpha green", station901, CareTypeValue.PRIMARY_CARE);
		beta = data.team("beta", station901, CareTypeValue.PRIMARY_CARE, 20, 5);
		// The teams are written before any test query runs, so the DAO reads them from the
		// database.
		data.flushAndClear();
	}

	@Test
	void findByCriteriaAppliesNamePrefixStationCareTypeAndActiveDate()
	{
		// With no station, care type or date, every team whose name starts with "alpha" matches
		// and beta does not.
		assertEquals(ids(alphaBlue, alphaRed, alphaGreen), find("alpha", null, null, null));
		assertEquals(ids(alphaBlue, alphaGreen), find("alpha", Arrays.asList(station901.getId()), null, null));
		assertEquals(ids(alphaRed), find("alpha", null, LookupCriteria.is(CareTypeValue.MENTAL_HEALTH_TREATMENT), null));
		assertEquals(ids(alphaBlue), find("alpha", Arrays.asList(station901.getId()), LookupCriteria.is(CareTypeValue.PRIMARY_CARE),
			ZonedDateTime.now()));
		// Of the station 901 teams, only beta counts as active fifteen days back, and none does
		// thirty days back.
		assertEquals(ids(beta), find(null, Arrays.asList(station901.getId()), null, ZonedDateTime.now().minusDays(15)));
		assertTrue(find(null, Arrays.asList(station901.getId()), null, ZonedDateTime.now().minusDays(30)).isEmpty());
	}

	@Test
	void flaggedTeamsNeedValidationMentalHealthFirst()
	{
		// Each call returns 1 for the single team it updated. The boolean is what
		// isSyncNeededAfterValidation later reports: true for alphaBlue, false for alphaRed.
		assertEquals(1, teamDAO.flagForValidationAndVistaUpdate(alphaBlue.getId(), true, null));
		assertEquals(1, teamDAO.flagForValidationAndVistaUpdate(alphaRed.getId(), false, null));
		data.flushAndClear();

		List<Team> teams = teamDAO.findTeamsNeedingValidation();
		// alphaRed, the mental health team, comes first even though it was flagged second.
		assertEquals(Arrays.asList(alphaRed.getId(), alphaBlue.getId()), Arrays.asList(teams.get(0).getId(), teams.get(1).getId()));
		assertEquals(2, teams.size());

		Team flagged = teamDAO.findRequiredByPrimaryKey(alphaBlue.getId());
		assertTrue(flagged.isValidationNeeded() && flagged.isSyncNeededAfterValidation());
		// The flag update raises the team's version by exactly one over the version read at setup.
		assertEquals(alphaBlue.getVersion() + 1, flagged.getVersion().intValue());
		assertEquals(false, teamDAO.findRequiredByPrimaryKey(alphaRed.getId()).isSyncNeededAfterValidation());
	}

	@Test
	void openEndedIntegratedCareTeamsOverlapWithoutFunctionCalls()
	{
		Team first = data.team("icm one", station901, CareTypeValue.INTEGRATED_CARE_MANAGEMENT, 20);
		Team second = data.team("icm two", station901, CareTypeValue.INTEGRATED_CARE_MANAGEMENT, 10);
		data.flushAndClear();
		// Unwraps the Spring proxies around teamDAO to reach the bean itself, so its private field
		// can be set by reflection. The finally block resets the field because the bean belongs to
		// the shared test context and later tests would see the flag.
		Object dao = AopTestUtils.getUltimateTargetObject(teamDAO);
		ReflectionTestUtils.setField(dao, "noFunctionCalls", true);
		try {
			// Both teams are open-ended integrated care teams at station 901, so the second is the
			// other team that overlaps the first.
			assertEquals(second.getId(), teamDAO.findAnotherTeamWithOefCareTypeWithOverlappingTimeIntervals(first.getId(), null, "901").getId());
		} finally {
			ReflectionTestUtils.setField(dao, "noFunctionCalls", false);
		}
	}

	private Set<Long> find(String namePrefix, List<Long> stationIds, LookupCriteria<CareTypeValue> careType, ZonedDateTime activeAsOf)
	{
		Set<Long> ids = new TreeSet<>();
		for (Team t : teamDAO.findByCriteria(null, null, null, null, namePrefix, true, stationIds, activeAsOf, careType, null)) {
			ids.add(t.getId());
		}
		return ids;
	}

	private static Set<Long> ids(Team... teams)
	{
		Set<Long> ids = new TreeSet<>();
		for (Team t : teams) {
			ids.add(t.getId());
		}
		return ids;
	}
}
