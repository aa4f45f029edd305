/*
 * Finds multi-PCP approval requests that are still undecided after a given number of days.
 */
package gov.va.med.pcmm.persistence.impl.multiPCP;

import gov.va.med.pcmm.model.lookup.MultiPCPStatus.MultiPCPStatusType;
import gov.va.med.pcmm.model.multiPCP.MultiPCPApproval;
import gov.va.med.pcmm.persistence.dao.multiPCP.MultiPCPApprovalDAO;
import gov.va.med.pcmm.persistence.impl.GenericHibernateSortedDAOImpl;

import java.time.ZonedDateTime;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class MultiPCPApprovalDAOImpl extends GenericHibernateSortedDAOImpl<MultiPCPApproval> implements MultiPCPApprovalDAO
{
	@SuppressWarnings("unchecked")
	@Override
	public List<MultiPCPApproval> findApprovalRequestsWithNoDecision(int days)
	{
		// A request counts only if its approval indicator is null, its parent multi-PCP is still
		// PENDING, and it was created strictly before now minus days. For example, days=3 at noon
		// keeps rows created before noon three days earlier. Results come oldest first.
		return query("select a from " + getPersistentClassName() + " a where a.approvedIndicator is null"
			+ " and a.multiPCP.status.code = :pendingCode and a.recordCreatedDate < :askedBefore order by a.recordCreatedDate")
			.setParameter("pendingCode", MultiPCPStatusType.PENDING.getCode())
			.setParameter("askedBefore", ZonedDateTime.now().minusDays(days))
			.getResultList();
	}
}
