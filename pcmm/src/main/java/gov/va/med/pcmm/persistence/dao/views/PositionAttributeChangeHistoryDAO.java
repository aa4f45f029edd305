package gov.va.med.pcmm.persistence.dao.views;

import gov.va.med.pcmm.model.views.PositionAttributeChangeHistory;
import gov.va.med.pcmm.persistence.queryCustomization.QueryCustomization;

import java.util.SortedSet;

/**
 * DAO of the history of changes to the attributes of positions.
 */
public interface PositionAttributeChangeHistoryDAO
{
	/**
	 * @return the changes of the position (of all positions if null), sorted
	 */
	SortedSet<PositionAttributeChangeHistory> findForCriteria(Long positionId, QueryCustomization... customization);
}
