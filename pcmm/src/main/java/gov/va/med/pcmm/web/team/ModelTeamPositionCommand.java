package gov.va.med.pcmm.web.team;

/**
 * The form of a model team position: the model team's care type, focus and station (none for the national
 * model), the team role, whether the model requires it, and whether the teams of the model are then to be
 * reconciled with it.
 */
public class ModelTeamPositionCommand
{
	private Long careTypeId;
	private Long focusId;
	/**
	 * Null for the national model team position.
	 */
	private Long institutionId;
	private Long teamRoleId;
	/**
	 * A Boolean, so "not given" (null) differs from false.
	 */
	private Boolean required;
	/**
	 * False until set, so the model's teams are not reconciled unless asked.
	 */
	private boolean reconOption;

	public Long getCareTypeId()
	{
		return careTypeId;
	}

	public void setCareTypeId(Long careTypeId)
	{
		this.careTypeId = careTypeId;
	}

	public Long getFocusId()
	{
		return focusId;
	}

	public void setFocusId(Long focusId)
	{
		this.focusId = focusId;
	}

	public Long getInstitutionId()
	{
		return institutionId;
	}

	public void setInstitutionId(Long institutionId)
	{
		this.institutionId = institutionId;
	}

	public Long getTeamRoleId()
	{
		return teamRoleId;
	}

	public void setTeamRoleId(Long teamRoleId)
	{
		this.teamRoleId = teamRoleId;
	}

	public Boolean getRequired()
	{
		return required;
	}

	public void setRequired(Boolean required)
	{
		this.required = required;
	}

	public boolean isReconOption()
	{
		return reconOption;
	}

	public void setReconOption(boolean reconOption)
	{
		this.reconOption = reconOption;
	}
}
