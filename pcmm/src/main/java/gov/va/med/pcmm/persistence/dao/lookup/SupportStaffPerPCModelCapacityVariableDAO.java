package gov.va.med.pcmm.persistence.dao.lookup;

import gov.va.med.pcmm.model.lookup.SupportStaffPerPCModelCapacityVariable;

/**
 * DAO of the support-staff-per-PCP adjustments of the model capacity.
 */
public interface SupportStaffPerPCModelCapacityVariableDAO extends ModelCapacityVariableDAO<SupportStaffPerPCModelCapacityVariable>
{
}
