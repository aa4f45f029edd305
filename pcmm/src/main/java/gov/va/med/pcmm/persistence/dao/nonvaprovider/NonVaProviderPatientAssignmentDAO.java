package gov.va.med.pcmm.persistence.dao.nonvaprovider;

import gov.va.med.pcmm.model.lookup.NonVaProviderCategory.NonVaProviderCategoryType;
import gov.va.med.pcmm.model.lookup.NonVaProviderSpecialty.NonVaProviderSpecialtyType;
import gov.va.med.pcmm.model.nonvaprovider.NonVaProviderPatientAssignment;
import gov.va.med.pcmm.persistence.criteria.DateCriteria;
import gov.va.med.pcmm.persistence.criteria.LookupCriteria;
import gov.va.med.pcmm.persistence.dao.GenericSortedDAO;
import gov.va.med.pcmm.persistence.queryCustomization.QueryCustomization;

import java.util.List;

/**
 * DAO of the patients' assignments to non-VA providers.
 */
public interface NonVaProviderPatientAssignmentDAO extends GenericSortedDAO<NonVaProviderPatientAssignment>
{
	/**
	 * @return the assignments matching every criteria given (null criteria are not applied), by start date
	 */
	List<NonVaProviderPatientAssignment> findByCriteria(Long patientId, DateCriteria dateCriteria, Long institutionId,
		LookupCriteria<NonVaProviderCategoryType> categories, LookupCriteria<NonVaProviderSpecialtyType> specialties, String providerName,
		QueryCustomization... customization);
}
