/*
 * Searches non-VA provider patient assignments by optional patient, date window, institution,
 * category, specialty and provider name. Each non-null filter either adds its own condition and
 * named parameter or delegates to DateCriteria or LookupCriteria, which add theirs. constructQuery
 * then builds the query with the chosen customization.
 */
package gov.va.med.pcmm.persistence.impl.nonvaprovider;

import gov.va.med.pcmm.model.lookup.NonVaProviderCategory.NonVaProviderCategoryType;
import gov.va.med.pcmm.model.lookup.NonVaProviderSpecialty.NonVaProviderSpecialtyType;
import gov.va.med.pcmm.model.nonvaprovider.NonVaProviderPatientAssignment;
import gov.va.med.pcmm.persistence.criteria.DateCriteria;
import gov.va.med.pcmm.persistence.criteria.LookupCriteria;
import gov.va.med.pcmm.persistence.dao.nonvaprovider.NonVaProviderPatientAssignmentDAO;
import gov.va.med.pcmm.persistence.impl.GenericHibernateSortedDAOImpl;
import gov.va.med.pcmm.persistence.queryCustomization.QueryCustomization;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.stereotype.Repository;

@Repository
public class NonVaProviderPatientAssignmentDAOImpl extends GenericHibernateSortedDAOImpl<NonVaProviderPatientAssignment>
	implements NonVaProviderPatientAssignmentDAO
{
	@SuppressWarnings("unchecked")
	@Override
	public List<NonVaProviderPatientAssignment> findByCriteria(Long patientId, DateCriteria dateCriteria, Long institutionId,
		LookupCriteria<NonVaProviderCategoryType> categories, LookupCriteria<NonVaProviderSpecialtyType> specialties, String providerName,
		QueryCustomization... customization)
	{
		StringBuilder sb = new StringBuilder("select a from ").append(getPersistentClassName()).append(" a");
		// Only the first customization is used, and any further ones are ignored. Without one,
		// results are ordered by start date.
		QueryCustomization c = ArrayUtils.isNotEmpty(customization) ? customization[0] : new QueryCustomization().setOrderBy("a.startDate");
		// Joins requested by the customization are added after the from clause under alias a,
		// before the where conditions are built.
		c.appendRemainingJoins(sb, "a");
		List<String> whereClauseItems = new ArrayList<>();
		Map<String, Object> params = new HashMap<>();
		if (patientId != null) {
			whereClauseItems.add("a.patient.id = :patientId");
			params.put("patientId", patientId);
		}
		if (dateCriteria != null) {
			// The date window is tested against the assignment's startDate and endDate, and the
			// inherited noFunctionCalls value is passed through.
			dateCriteria.append(whereClauseItems, params, "a.startDate", "a.endDate", noFunctionCalls);
		}
		if (institutionId != null) {
			whereClauseItems.add("a.institution.id = :institutionId");
			params.put("institutionId", institutionId);
		}
		// Category and specialty are matched by lookup code, using whatever inclusion rule each
		// LookupCriteria carries.
		if (categories != null) {
			categories.append(whereClauseItems, params, "a.category.code");
		}
		if (specialties != null) {
			specialties.append(whereClauseItems, params, "a.specialty.code");
		}
		if (providerName != null) {
			// The provider name must match exactly, because no wildcard or case folding is added
			// here.
			whereClauseItems.add("a.providerName = :providerName");
			params.put("providerName", providerName);
		}
		return constructQuery(em, sb, whereClauseItems, params, null, c).getResultList();
	}
}
