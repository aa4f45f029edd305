/*
 * Finds the model team for a care type, focus and institution, and prefers a row tied to the given
 * institution over a row with no institution.
 */
package gov.va.med.pcmm.persistence.impl.modelTeam;

import gov.va.med.pcmm.model.lookup.CareType;
import gov.va.med.pcmm.model.lookup.Focus;
import gov.va.med.pcmm.model.lookup.sds.Institution;
import gov.va.med.pcmm.model.modelTeam.ModelTeam;
import gov.va.med.pcmm.persistence.dao.modelTeam.ModelTeamDAO;
import gov.va.med.pcmm.persistence.impl.GenericHibernateSortedDAOImpl;

import java.util.List;

import javax.persistence.Query;

import org.springframework.stereotype.Repository;

@Repository
public class ModelTeamDAOImpl extends GenericHibernateSortedDAOImpl<ModelTeam> implements ModelTeamDAO
{
	@SuppressWarnings("unchecked")
	@Override
	public ModelTeam findModelTeam(CareType careType, Focus focus, Institution institution)
	{
		// A null focus matches only rows without a focus. A given institution also admits rows
		// with no institution, so specific and default rows both come back, ordered by id.
		Query q = query("select m from " + getPersistentClassName() + " m where m.careType = :careType"
			+ (focus == null ? " and m.focus is null" : " and m.focus = :focus")
			+ (institution == null ? " and m.institution is null" : " and (m.institution = :institution or m.institution is null)")
			+ " order by m.id")
			.setParameter("careType", careType);
		if (focus != null) {
			q.setParameter("focus", focus);
		}
		if (institution != null) {
			q.setParameter("institution", institution);
		}
		List<ModelTeam> results = q.getResultList();
		// The first row with an institution wins, so a site-specific row beats a default one. For
		// example, rows with id 3 (no institution) and id 7 (institution set) return id 7.
		for (ModelTeam m : results) {
			if (m.getInstitution() != null) {
				return m;
			}
		}
		// When only default rows match, the lowest id is returned. When nothing matches, null is
		// returned.
		return results.isEmpty() ? null : results.get(0);
	}
}
