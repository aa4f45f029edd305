package gov.va.med.pcmm.persistence.dao.panelSizeAdjustment;

import gov.va.med.pcmm.model.panelSizeAdjustment.PanelSizeAdjustmentHistoryEntry;
import gov.va.med.pcmm.persistence.dao.GenericSortedDAO;

import java.util.SortedSet;

/**
 * DAO of the history of changes to the panel size adjustments.
 */
public interface PanelSizeAdjustmentHistoryDAO extends GenericSortedDAO<PanelSizeAdjustmentHistoryEntry>
{
	/**
	 * @return the changes of the adjustment, sorted
	 */
	SortedSet<PanelSizeAdjustmentHistoryEntry> findAllSortedEvents(long panelSizeAdjustmentId);
}
