package gov.va.med.pcmm.web.position;

import gov.va.med.pcmm.model.position.Position;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A position that reconciling a team with its model team created (or, when positions are not to be
 * created, found missing): the team role of the model position and whether the model requires it.
 */
public class PositionReconResult
{
	/**
	 * Must not be null: the getters below read it without a check.
	 */
	private final Position position;
	private final boolean required;

	public PositionReconResult(Position position, boolean required)
	{
		this.position = position;
		this.required = required;
	}

	/**
	 * Left out of the JSON, which carries the id, team role name and required flag instead.
	 */
	@JsonIgnore
	public Position getPosition()
	{
		return position;
	}

	/**
	 * @return the id of the position created, or null if it was not created
	 */
	public Long getPositionId()
	{
		// Null when the position was only found missing and never saved.
		return position.getId();
	}

	public String getTeamRoleName()
	{
		// The position's team role must be set.
		return position.getTeamRole().getName();
	}

	public boolean isRequired()
	{
		return required;
	}
}
