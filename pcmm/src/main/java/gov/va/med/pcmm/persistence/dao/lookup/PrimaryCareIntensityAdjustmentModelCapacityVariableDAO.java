package gov.va.med.pcmm.persistence.dao.lookup;

import gov.va.med.pcmm.model.lookup.PrimaryCareIntensityAdjustmentModelCapacityVariable;

/**
 * DAO of the primary care intensity adjustments of the model capacity.
 */
public interface PrimaryCareIntensityAdjustmentModelCapacityVariableDAO extends ModelCapacityVariableDAO<PrimaryCareIntensityAdjustmentModelCapacityVariable>
{
}
