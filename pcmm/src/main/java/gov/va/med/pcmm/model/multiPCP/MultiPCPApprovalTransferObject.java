package gov.va.med.pcmm.model.multiPCP;

import gov.va.med.ciss.service.security.UserSearchResult;
import gov.va.med.pcmm.model.lookup.sds.Institution;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.builder.CompareToBuilder;

/**
 * One row of the approvals listing of a multi-PCP request: a station's approval (submitted, or one that
 * would be made for a station with an active primary care assignment) and the station's traveling
 * veteran coordinators. Ordered by station number, one row per station.
 */
public class MultiPCPApprovalTransferObject implements Serializable, Comparable<MultiPCPApprovalTransferObject>
{
	private static final long serialVersionUID = -2520542271452939386L;

	private MultiPCPApproval multiPCPApproval;
	/**
	 * May be null until set, since nothing here defaults it to an empty list.
	 */
	private List<UserSearchResult> tvcs;
	private boolean submitted;

	public MultiPCPApproval getMultiPCPApproval()
	{
		return multiPCPApproval;
	}

	public void setMultiPCPApproval(MultiPCPApproval multiPCPApproval)
	{
		this.multiPCPApproval = multiPCPApproval;
	}

	/**
	 * @return the coordinators of the approving station
	 */
	public List<UserSearchResult> getTvcs()
	{
		return tvcs;
	}

	public void setTvcs(List<UserSearchResult> tvcs)
	{
		this.tvcs = tvcs;
	}

	/**
	 * @return whether the approval belongs to the request (false for a station listed because of its
	 * active assignment only)
	 */
	public boolean isSubmitted()
	{
		return submitted;
	}

	public void setSubmitted(boolean submitted)
	{
		this.submitted = submitted;
	}

	@Override
	public int compareTo(MultiPCPApprovalTransferObject o)
	{
		// A missing approval or station sorts first under CompareToBuilder's null rule. Only the
		// station number is compared, so two rows of the same station compare equal and a sorted
		// set keeps just one.
		Institution a = multiPCPApproval == null ? null : multiPCPApproval.getApprovingStation();
		Institution b = o.multiPCPApproval == null ? null : o.multiPCPApproval.getApprovingStation();
		return new CompareToBuilder()
			.append(a == null ? null : a.getStationNumber(), b == null ? null : b.getStationNumber())
			.toComparison();
	}
}
