/*
 * Loads every history entry for one panel size adjustment into a set sorted by the entry's natural
 * ordering.
 */
package gov.va.med.pcmm.persistence.impl.panelSizeAdjustment;

import gov.va.med.pcmm.model.panelSizeAdjustment.PanelSizeAdjustmentHistoryEntry;
import gov.va.med.pcmm.persistence.dao.panelSizeAdjustment.PanelSizeAdjustmentHistoryDAO;
import gov.va.med.pcmm.persistence.impl.GenericHibernateSortedDAOImpl;

import java.util.SortedSet;
import java.util.TreeSet;

import org.springframework.stereotype.Repository;

@Repository
public class PanelSizeAdjustmentHistoryDAOImpl extends GenericHibernateSortedDAOImpl<PanelSizeAdjustmentHistoryEntry>
	implements PanelSizeAdjustmentHistoryDAO
{
	@SuppressWarnings("unchecked")
	@Override
	public SortedSet<PanelSizeAdjustmentHistoryEntry> findAllSortedEvents(long panelSizeAdjustmentId)
	{
		// The query has no order by, so the TreeSet supplies the ordering. Entries that compare as
		// equal collapse into one.
		return new TreeSet<>(query("from " + getPersistentClassName() + " h where h.panelSizeAdjustment.id = :id")
			.setParameter("id", panelSizeAdjustmentId)
			.getResultList());
	}
}
