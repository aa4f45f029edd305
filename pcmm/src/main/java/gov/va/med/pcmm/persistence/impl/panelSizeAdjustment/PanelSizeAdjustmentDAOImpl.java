/*
 * Lists panel size adjustments for an institution, in id order, optionally narrowed to one care
 * type.
 */
package gov.va.med.pcmm.persistence.impl.panelSizeAdjustment;

import gov.va.med.pcmm.model.lookup.CareType;
import gov.va.med.pcmm.model.lookup.sds.Institution;
import gov.va.med.pcmm.model.panelSizeAdjustment.PanelSizeAdjustment;
import gov.va.med.pcmm.persistence.dao.panelSizeAdjustment.PanelSizeAdjustmentDAO;
import gov.va.med.pcmm.persistence.impl.GenericHibernateSortedDAOImpl;

import java.util.List;

import javax.persistence.Query;

import org.springframework.stereotype.Repository;

@Repository
public class PanelSizeAdjustmentDAOImpl extends GenericHibernateSortedDAOImpl<PanelSizeAdjustment> implements PanelSizeAdjustmentDAO
{
	@SuppressWarnings("unchecked")
	@Override
	public List<PanelSizeAdjustment> findByCriteria(Institution institution, CareType careType)
	{
		// A null careType drops that condition, so every care type at the institution is returned.
		// The careType parameter is bound only when its placeholder is in the query, because JPA
		// rejects a parameter name the query lacks.
		Query q = query("select p from " + getPersistentClassName() + " p where p.institution = :institution"
			+ (careType == null ? "" : " and p.careType = :careType") + " order by p.id")
			.setParameter("institution", institution);
		if (careType != null) {
			q.setParameter("careType", careType);
		}
		return q.getResultList();
	}
}
