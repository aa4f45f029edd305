package gov.va.med.pcmm.persistence.dao.multiPCP;

import gov.va.med.pcmm.model.multiPCP.MultiPCPApproval;
import gov.va.med.pcmm.persistence.dao.GenericSortedDAO;

import java.util.List;

/**
 * DAO of the stations' approvals of multi-PCP requests.
 */
public interface MultiPCPApprovalDAO extends GenericSortedDAO<MultiPCPApproval>
{
	/**
	 * @return the approvals of pending requests still undecided more than the number of days after they were
	 *         asked for, oldest first
	 */
	List<MultiPCPApproval> findApprovalRequestsWithNoDecision(int days);
}
