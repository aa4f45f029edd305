package gov.va.med.pcmm.service.messaging.events;

import java.io.Serializable;

/**
 * Asks for a team to be flagged for validation, and for a VistA update after it if wanted.
 */
public class MarkTeamForValidationEvent implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The listener loads the team by this id and passes the other two fields to its
	 * flagForValidationAndVistaUpdate.
	 */
	private Long teamId;
	private boolean updateVistaAfterValidation;
	/**
	 * Typed Serializable because it is written into the serialized event bytes with the other
	 * fields.
	 */
	private Serializable vistaAuthToken;

	public Long getTeamId()
	{
		return teamId;
	}

	public void setTeamId(Long teamId)
	{
		this.teamId = teamId;
	}

	public boolean isUpdateVistaAfterValidation()
	{
		return updateVistaAfterValidation;
	}

	public void setUpdateVistaAfterValidation(boolean updateVistaAfterValidation)
	{
		this.updateVistaAfterValidation = updateVistaAfterValidation;
	}

	/**
	 * @return the VistA sign-in to update VistA with, may be null
	 */
	public Serializable getVistaAuthToken()
	{
		return vistaAuthToken;
	}

	public void setVistaAuthToken(Serializable vistaAuthToken)
	{
		this.vistaAuthToken = vistaAuthToken;
	}
}
