/*
 * Checks that a change to a position's description shows up in the position attribute change
 * history. A position is saved with the description "before", then loaded again by id and given
 * "after". The history for its id must then hold exactly one entry pairing the two values. An id
 * 1000 higher must give an empty set. @Transactional on a Spring test class rolls each test back,
 * so the station, team and position leave no rows behind.
 */
package gov.va.med.pcmm.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.va.med.pcmm.model.lookup.CareType.CareTypeValue;
import gov.va.med.pcmm.model.lookup.TeamRole.TeamRoleType;
import gov.va.med.pcmm.model.position.Position;
import gov.va.med.pcmm.model.views.PositionAttributeChangeHistory;
import gov.va.med.pcmm.persistence.dao.lookup.TeamRoleDAO;
import gov.va.med.pcmm.persistence.dao.position.PositionDAO;
import gov.va.med.pcmm.persistence.dao.views.PositionAttributeChangeHistoryDAO;

import java.util.SortedSet;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.transaction.annotation.Transactional;

@SpringBootTest
@Transactional
class PositionAttributeChangeHistoryDAOImplTest
{
	@Autowired
	private PositionAttributeChangeHistoryDAO positionAttributeChangeHistoryDAO;

	@Autowired
	private PositionDAO positionDAO;

	@Autowired
	private TeamRoleDAO teamRoleDAO;

	@Autowired
	private PersistenceTestData data;

	@Test
	void findsTheChangesOfThePosition()
	{
		Position position = new Position();
		position.setTeam(data.team("history", data.station(9921, "921"), CareTypeValue.PRIMARY_CARE, 1));
		position.setTeamRole(teamRoleDAO.findByLookup(TeamRoleType.PRIMARY_CARE_PROVIDER));
		position.setDescription("before");
		// The save and the following flushAndClear come before the change, so the history sees a
		// stored "before" value to compare with.
		positionDAO.saveOrUpdate(position);
		data.flushAndClear();
		// No save call follows. The test counts on the loaded position being tracked by the
		// running transaction, so the next flushAndClear writes "after".
		positionDAO.findRequiredByPrimaryKey(position.getId()).setDescription("after");
		data.flushAndClear();

		SortedSet<PositionAttributeChangeHistory> history = positionAttributeChangeHistoryDAO.findForCriteria(position.getId());
		assertEquals(1, history.size());
		assertEquals("before", history.first().getPreviousDescription());
		assertEquals("after", history.first().getNextDescription());
		// An id no position in this test has: the lookup gives an empty set rather than null or an
		// exception.
		assertTrue(positionAttributeChangeHistoryDAO.findForCriteria(position.getId() + 1000).isEmpty());
	}
}
