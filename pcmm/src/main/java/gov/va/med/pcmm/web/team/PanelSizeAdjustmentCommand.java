/*
 * Its fields fall into two groups. The team-prefixed fields take the request's values. The others,
 * namely the resolved station, the care type and the two sizes without the prefix, are set
 * separately through their setters. Nothing in this class copies a size from one group to the
 * other.
 */
package gov.va.med.pcmm.web.team;

import gov.va.med.pcmm.model.lookup.CareType;
import gov.va.med.pcmm.model.lookup.sds.Institution;

/**
 * The form of a station's model panel size for a care type: the request gives the care type code and the
 * sizes (teamBaseModelPanelSize, teamAdjustedModelPanelSize); the controller adds the station and care type.
 */
public class PanelSizeAdjustmentCommand
{
	/**
	 * The care type as a code; careType below holds the looked-up entity.
	 */
	private String teamCareTypeCode;
	/**
	 * The size fields are Long wrappers, so a size the request leaves out stays null instead of
	 * becoming 0.
	 */
	private Long teamBaseModelPanelSize;
	private Long teamAdjustedModelPanelSize;
	/**
	 * The Institution and CareType fields are not among the request names the class comment lists,
	 * so they stay null until they are set through their setters.
	 */
	private Institution institution;
	private CareType careType;
	private Long baseModelPanelSize;
	private Long adjustedModelPanelSize;

	public String getTeamCareTypeCode()
	{
		return teamCareTypeCode;
	}

	public void setTeamCareTypeCode(String teamCareTypeCode)
	{
		this.teamCareTypeCode = teamCareTypeCode;
	}

	public Long getTeamBaseModelPanelSize()
	{
		return teamBaseModelPanelSize;
	}

	public void setTeamBaseModelPanelSize(Long teamBaseModelPanelSize)
	{
		this.teamBaseModelPanelSize = teamBaseModelPanelSize;
	}

	public Long getTeamAdjustedModelPanelSize()
	{
		return teamAdjustedModelPanelSize;
	}

	public void setTeamAdjustedModelPanelSize(Long teamAdjustedModelPanelSize)
	{
		this.teamAdjustedModelPanelSize = teamAdjustedModelPanelSize;
	}

	public Institution getInstitution()
	{
		return institution;
	}

	public void setInstitution(Institution institution)
	{
		this.institution = institution;
	}

	public CareType getCareType()
	{
		return careType;
	}

	public void setCareType(CareType careType)
	{
		this.careType = careType;
	}

	public Long getBaseModelPanelSize()
	{
		return baseModelPanelSize;
	}

	public void setBaseModelPanelSize(Long baseModelPanelSize)
	{
		this.baseModelPanelSize = baseModelPanelSize;
	}

	public Long getAdjustedModelPanelSize()
	{
		return adjustedModelPanelSize;
	}

	public void setAdjustedModelPanelSize(Long adjustedModelPanelSize)
	{
		this.adjustedModelPanelSize = adjustedModelPanelSize;
	}
}
