package gov.va.med.pcmm.persistence.dao;

import gov.va.med.pcmm.model.PanelPlacementRequestAssignment;

import java.util.Collection;

/**
 * DAO of the requests to place a patient on a panel.
 */
public interface PanelPlacementRequestAssignmentDAO extends GenericSortedDAO<PanelPlacementRequestAssignment>
{
	/**
	 * @return the patient's placement requests
	 */
	Collection<PanelPlacementRequestAssignment> findPanelPlacementRequest(long patientId);
}
