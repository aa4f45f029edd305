package gov.va.med.pcmm.persistence.dao.lookup;

import gov.va.med.pcmm.model.lookup.RoomsPerPCModelCapacityVariable;

/**
 * DAO of the rooms-per-PCP adjustments of the model capacity.
 */
public interface RoomsPerPCModelCapacityVariableDAO extends ModelCapacityVariableDAO<RoomsPerPCModelCapacityVariable>
{
}
