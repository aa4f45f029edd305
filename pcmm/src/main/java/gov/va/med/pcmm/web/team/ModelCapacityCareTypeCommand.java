/*
 * A plain bean for one listed care type, filled through its setters; nothing in it ties the code,
 * name and description together.
 */
package gov.va.med.pcmm.web.team;

/**
 * A care type whose model capacity a station enters, as the model capacity page lists it.
 */
public class ModelCapacityCareTypeCommand
{
	/**
	 * A primitive, so it reads false until it is set.
	 */
	private boolean active;
	private String code;
	private String description;
	private String name;
	/**
	 * A wrapper unlike active, so a care type without an order stays null instead of 0.
	 */
	private Integer sortOrder;

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public Integer getSortOrder()
	{
		return sortOrder;
	}

	public void setSortOrder(Integer sortOrder)
	{
		this.sortOrder = sortOrder;
	}
}
