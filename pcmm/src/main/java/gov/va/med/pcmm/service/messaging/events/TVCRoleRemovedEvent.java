package gov.va.med.pcmm.service.messaging.events;

import java.io.Serializable;

/**
 * A traveling veteran coordinator role was taken from a user at a station: the station
 * is alerted.
 */
public class TVCRoleRemovedEvent implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Immutable: both fields are set once, in the constructor.
	 */
	private final Long institutionId;
	private final String overrideMessage;

	/**
	 * @param institutionId the station the role was removed at
	 * @param overrideMessage the text of the alert
	 */
	public TVCRoleRemovedEvent(Long institutionId, String overrideMessage)
	{
		// The alert is raised at this institution, with overrideMessage as its text.
		this.institutionId = institutionId;
		this.overrideMessage = overrideMessage;
	}

	public Long getInstitutionId()
	{
		return institutionId;
	}

	public String getOverrideMessage()
	{
		return overrideMessage;
	}
}
