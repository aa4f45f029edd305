/*
 * Adds nothing of its own; SupportStaffPerPCModelCapacityVariable rows are listed, sorted, by the
 * inherited findAllSorted.
 */
package gov.va.med.pcmm.persistence.impl.lookup;

import gov.va.med.pcmm.model.lookup.SupportStaffPerPCModelCapacityVariable;
import gov.va.med.pcmm.persistence.dao.lookup.SupportStaffPerPCModelCapacityVariableDAO;

import org.springframework.stereotype.Repository;

@Repository
public class SupportStaffPerPCModelCapacityVariableDAOImpl extends GenericModelCapacityVariableDAOImpl<SupportStaffPerPCModelCapacityVariable>
	implements SupportStaffPerPCModelCapacityVariableDAO
{
}
