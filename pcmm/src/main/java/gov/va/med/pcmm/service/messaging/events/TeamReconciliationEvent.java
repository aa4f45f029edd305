package gov.va.med.pcmm.service.messaging.events;

import java.io.Serializable;

/**
 * Positions were created on a team by reconciling it with its model: the team's station
 * is alerted.
 */
public class TeamReconciliationEvent implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Immutable. The listener raises the alert for this station and team and passes no override
	 * text.
	 */
	private final Long teamId;
	private final Long teamInstitutionId;

	/**
	 * @param teamId the reconciled team
	 * @param teamInstitutionId the team's station
	 */
	public TeamReconciliationEvent(Long teamId, Long teamInstitutionId)
	{
		this.teamId = teamId;
		this.teamInstitutionId = teamInstitutionId;
	}

	public Long getTeamId()
	{
		return teamId;
	}

	/**
	 * @return the team's station (the name's spelling is the one its caller uses)
	 */
	public Long getTeamIstitutionId()
	{
		return teamInstitutionId;
	}
}
