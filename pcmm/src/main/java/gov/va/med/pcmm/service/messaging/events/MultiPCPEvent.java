package gov.va.med.pcmm.service.messaging.events;

import java.io.Serializable;

/**
 * A change of a MultiPCP request that raises alerts at a station: created, approved,
 * denied, relocation completed...
 */
public class MultiPCPEvent implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Each sender fills only the fields it needs, so unset ids are null and overallApproval is
	 * false. The request-change handling reads only multiPcpId and patientId, and takes the
	 * station from the loaded request.
	 */
	private Long multiPcpId;
	private Long patientId;
	private Long approvingInstitutionId;
	private String overrideMessage;
	/**
	 * Only the approved handling reads this, to choose the overall-approved template.
	 */
	private boolean overallApproval;

	public Long getMultiPcpId()
	{
		return multiPcpId;
	}

	public void setMultiPcpId(Long multiPcpId)
	{
		this.multiPcpId = multiPcpId;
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
	 * @return the station whose alerts the event raises
	 */
	public Long getApprovingInstitutionId()
	{
		return approvingInstitutionId;
	}

	public void setApprovingInstitutionId(Long approvingInstitutionId)
	{
		this.approvingInstitutionId = approvingInstitutionId;
	}

	/**
	 * @return the text of the alerts, in place of their template's text
	 */
	public String getOverrideMessage()
	{
		return overrideMessage;
	}

	public void setOverrideMessage(String overrideMessage)
	{
		this.overrideMessage = overrideMessage;
	}

	/**
	 * @return whether the approval completed the request (every station approved)
	 */
	public boolean isOverallApproval()
	{
		return overallApproval;
	}

	public void setOverallApproval(boolean overallApproval)
	{
		this.overallApproval = overallApproval;
	}
}
