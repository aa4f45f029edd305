package gov.va.med.pcmm.web.api.patient;

import gov.va.med.pcmm.model.lookup.MultiPCPStatusReason.MultiPCPStatusReasonType;
import gov.va.med.pcmm.model.multiPCP.MultiPCPApprovalStatusType;
import gov.va.med.pcmm.util.LookupUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * The Multi-PACT request form: a new request (patient, requesting station, reason, comment), or the
 * decision on an existing one: its approval or denial by the current station (approvalStatus Y or N, with
 * the clinical approver as approvedByClass CISS_USER or STAFF and approvedById), its withdrawal
 * (withdrawDecision Y, with reason code and comment), else an update of its reason and comment.
 */
public class MultiPACTCommand
{
	private Long multiPCPId;
	private Long patientId;
	private Long stationId;
	private Long teamId;
	private String reasonCode;
	private String comment;
	private String approvalStatus;
	/**
	 * This must be the exact name of a MultiPCPClinicalApproverType constant. The controller reads
	 * it with Enum.valueOf, which throws on any other value.
	 */
	private String approvedByClass;
	private Long approvedById;
	private String approvalComments;
	private String withdrawDecision;
	private String withdrawReason;
	private String withdrawComment;

	/**
	 * Trims the texts entered and takes out angle brackets, so that no markup is stored.
	 */
	public void sanitize()
	{
		// Only the three free-text fields are cleaned. Codes and decision fields are left as they
		// were sent.
		comment = clean(comment);
		approvalComments = clean(approvalComments);
		withdrawComment = clean(withdrawComment);
	}

	private static String clean(String s)
	{
		// Only the angle brackets are removed, and the rest of the text is kept. Example: " a<b>c
		// " becomes "abc". A null text stays null.
		return s == null ? null : StringUtils.trim(StringUtils.replaceChars(s, "<>", ""));
	}

	/**
	 * @return the code of the decision given as Y (approved) or N (denied), or null
	 */
	public String getApprovalStatusTranslated()
	{
		// Case is ignored, so "y" and "n" also work. Any other value, blank included, gives null.
		if ("Y".equalsIgnoreCase(approvalStatus)) {
			return MultiPCPApprovalStatusType.APPROVED.getCode();
		}
		if ("N".equalsIgnoreCase(approvalStatus)) {
			return MultiPCPApprovalStatusType.DENIED.getCode();
		}
		return null;
	}

	public Long getMultiPCPId()
	{
		return multiPCPId;
	}

	public void setMultiPCPId(Long multiPCPId)
	{
		this.multiPCPId = multiPCPId;
	}

	public Long getPatientId()
	{
		return patientId;
	}

	public void setPatientId(Long patientId)
	{
		this.patientId = patientId;
	}

	/**
	 * @return the id of the station that asks for the primary care assignment
	 */
	public Long getStationId()
	{
		return stationId;
	}

	public void setStationId(Long stationId)
	{
		this.stationId = stationId;
	}

	public Long getTeamId()
	{
		return teamId;
	}

	public void setTeamId(Long teamId)
	{
		this.teamId = teamId;
	}

	public String getReasonCode()
	{
		return reasonCode;
	}

	/**
	 * @throws IllegalArgumentException if the code is not a Multi-PACT reason's (the form then has a field error)
	 */
	public void setReasonCode(String reasonCode)
	{
		// A blank code is accepted and stored as it was sent. Only a non-blank code that is not a
		// known reason is refused.
		if (StringUtils.isNotBlank(reasonCode) && LookupUtil.getByCode(MultiPCPStatusReasonType.class, reasonCode) == null) {
			throw new IllegalArgumentException("Unknown Multi-PACT reason code " + reasonCode);
		}
		this.reasonCode = reasonCode;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment(String comment)
	{
		this.comment = comment;
	}

	public String getApprovalStatus()
	{
		return approvalStatus;
	}

	public void setApprovalStatus(String approvalStatus)
	{
		this.approvalStatus = approvalStatus;
	}

	public String getApprovedByClass()
	{
		return approvedByClass;
	}

	public void setApprovedByClass(String approvedByClass)
	{
		this.approvedByClass = approvedByClass;
	}

	public Long getApprovedById()
	{
		return approvedById;
	}

	public void setApprovedById(Long approvedById)
	{
		this.approvedById = approvedById;
	}

	public String getApprovalComments()
	{
		return approvalComments;
	}

	public void setApprovalComments(String approvalComments)
	{
		this.approvalComments = approvalComments;
	}

	public String getWithdrawDecision()
	{
		return withdrawDecision;
	}

	public void setWithdrawDecision(String withdrawDecision)
	{
		this.withdrawDecision = withdrawDecision;
	}

	public String getWithdrawReason()
	{
		return withdrawReason;
	}

	public void setWithdrawReason(String withdrawReason)
	{
		this.withdrawReason = withdrawReason;
	}

	public String getWithdrawComment()
	{
		return withdrawComment;
	}

	public void setWithdrawComment(String withdrawComment)
	{
		this.withdrawComment = withdrawComment;
	}
}
