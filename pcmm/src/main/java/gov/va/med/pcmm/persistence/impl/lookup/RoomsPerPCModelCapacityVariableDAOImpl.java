/*
 * Adds nothing; RoomsPerPCModelCapacityVariable rows are listed, sorted, by the inherited
 * findAllSorted.
 */
package gov.va.med.pcmm.persistence.impl.lookup;

import gov.va.med.pcmm.model.lookup.RoomsPerPCModelCapacityVariable;
import gov.va.med.pcmm.persistence.dao.lookup.RoomsPerPCModelCapacityVariableDAO;

import org.springframework.stereotype.Repository;

@Repository
public class RoomsPerPCModelCapacityVariableDAOImpl extends GenericModelCapacityVariableDAOImpl<RoomsPerPCModelCapacityVariable>
	implements RoomsPerPCModelCapacityVariableDAO
{
}
