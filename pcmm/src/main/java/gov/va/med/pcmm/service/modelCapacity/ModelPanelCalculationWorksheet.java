package gov.va.med.pcmm.service.modelCapacity;

import java.io.Serializable;

/**
 * How a model panel size was reached: the station's base and adjusted model panel size of the care type
 * and, for a team, its staffed primary care provider positions and the modeled capacity they give (null in
 * a station's worksheet).
 */
public class ModelPanelCalculationWorksheet implements Serializable
{
	/**
	 * Changing this value makes worksheets serialized before the change fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 4518740164870553826L;

	private String stationNumber;
	private String careTypeName;
	/**
	 * Boxed types let an unset size read as null rather than zero.
	 */
	private Long baseModelPanelSize;
	private Long adjustedModelPanelSize;
	/**
	 * The team fields below stay null in a station's worksheet, so callers must check them before
	 * unboxing to avoid a NullPointerException.
	 */
	private String teamName;
	private Integer providerPositionCount;
	private Long modeledCapacity;

	public String getStationNumber()
	{
		return stationNumber;
	}

	public void setStationNumber(String stationNumber)
	{
		this.stationNumber = stationNumber;
	}

	public String getCareTypeName()
	{
		return careTypeName;
	}

	public void setCareTypeName(String careTypeName)
	{
		this.careTypeName = careTypeName;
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

	public String getTeamName()
	{
		return teamName;
	}

	public void setTeamName(String teamName)
	{
		this.teamName = teamName;
	}

	/**
	 * @return the team's primary care provider positions that are active and staffed now
	 */
	public Integer getProviderPositionCount()
	{
		return providerPositionCount;
	}

	public void setProviderPositionCount(Integer providerPositionCount)
	{
		this.providerPositionCount = providerPositionCount;
	}

	public Long getModeledCapacity()
	{
		return modeledCapacity;
	}

	public void setModeledCapacity(Long modeledCapacity)
	{
		this.modeledCapacity = modeledCapacity;
	}
}
