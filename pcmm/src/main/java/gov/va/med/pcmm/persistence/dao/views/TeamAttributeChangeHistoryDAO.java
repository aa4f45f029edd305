package gov.va.med.pcmm.persistence.dao.views;

import gov.va.med.pcmm.model.views.TeamAttributeChangeHistory;

import java.util.SortedSet;

/**
 * DAO of the history of changes to the attributes of teams.
 */
public interface TeamAttributeChangeHistoryDAO
{
	/**
	 * @return the changes of the team, sorted
	 */
	SortedSet<TeamAttributeChangeHistory> findForCriteria(long teamId);
}
