/*
 * Loads the attribute change history rows of one team with an HQL query on the team id inside the
 * embedded key, and returns them as a sorted set.
 */
package gov.va.med.pcmm.persistence.impl.views;

import gov.va.med.pcmm.model.views.TeamAttributeChangeHistory;
import gov.va.med.pcmm.persistence.dao.views.TeamAttributeChangeHistoryDAO;

import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.springframework.stereotype.Repository;

@Repository
public class TeamAttributeChangeHistoryDAOImpl extends AbstractDerivedPersistentDAOImpl implements TeamAttributeChangeHistoryDAO
{
	@SuppressWarnings("unchecked")
	@Override
	public SortedSet<TeamAttributeChangeHistory> findForCriteria(long teamId)
	{
		List<TeamAttributeChangeHistory> results = query("from " + TeamAttributeChangeHistory.class.getName()
			+ " t where t.attributeChangeHistoryPK.teamId = :teamId")
			.setParameter("teamId", teamId)
			.getResultList();
		// TreeSet orders the rows by the entity's natural ordering, and any two rows that compare
		// as equal collapse into one.
		return new TreeSet<>(results);
	}
}
