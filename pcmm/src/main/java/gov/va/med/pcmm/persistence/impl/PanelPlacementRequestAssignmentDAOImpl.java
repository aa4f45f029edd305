/*
 * Repository of PanelPlacementRequestAssignment that adds, beyond the generic base, a lookup of a
 * patient's requests.
 */
package gov.va.med.pcmm.persistence.impl;

import gov.va.med.pcmm.model.PanelPlacementRequestAssignment;
import gov.va.med.pcmm.persistence.dao.PanelPlacementRequestAssignmentDAO;

import java.util.Collection;

import org.springframework.stereotype.Repository;

@Repository
public class PanelPlacementRequestAssignmentDAOImpl extends GenericHibernateSortedDAOImpl<PanelPlacementRequestAssignment>
	implements PanelPlacementRequestAssignmentDAO
{
	@SuppressWarnings("unchecked")
	@Override
	public Collection<PanelPlacementRequestAssignment> findPanelPlacementRequest(long patientId)
	{
		// HQL over the base's entity name, filtered on the patient's id and ordered by id for a
		// stable order. An unknown patient gives an empty collection.
		return query("from " + getPersistentClassName() + " r where r.patient.id = :patientId order by r.id")
			.setParameter("patientId", patientId)
			.getResultList();
	}
}
