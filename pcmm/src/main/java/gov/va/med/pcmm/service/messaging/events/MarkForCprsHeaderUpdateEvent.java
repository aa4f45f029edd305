package gov.va.med.pcmm.service.messaging.events;

import java.io.Serializable;

/**
 * Asks for the patients of a team to be flagged for a CPRS header sync.
 */
public class MarkForCprsHeaderUpdateEvent implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * A null team id is accepted, and the listener then flags nothing.
	 */
	private Long teamId;

	public Long getTeamId()
	{
		return teamId;
	}

	public void setTeamId(Long teamId)
	{
		this.teamId = teamId;
	}
}
