/*
 * A plain bean for one change: four settable fields, each null until its setter runs.
 */
package gov.va.med.pcmm.web.team;

import gov.va.med.ciss.model.security.CISSUser;

import java.time.ZonedDateTime;

/**
 * One change of an attribute: when, by whom, from what to what.
 */
public class ModelAttributeChangeHistoryElement
{
	/**
	 * A ZonedDateTime keeps the zone of the value it was given; nothing here converts it.
	 */
	private ZonedDateTime changedOn;
	private CISSUser changedBy;
	/**
	 * Both values are text, so a change of any attribute type reaches this class already rendered
	 * as a string.
	 */
	private String changedFrom;
	private String changedTo;

	public ZonedDateTime getChangedOn()
	{
		return changedOn;
	}

	public void setChangedOn(ZonedDateTime changedOn)
	{
		this.changedOn = changedOn;
	}

	public CISSUser getChangedBy()
	{
		return changedBy;
	}

	public void setChangedBy(CISSUser changedBy)
	{
		this.changedBy = changedBy;
	}

	public String getChangedFrom()
	{
		return changedFrom;
	}

	public void setChangedFrom(String changedFrom)
	{
		this.changedFrom = changedFrom;
	}

	public String getChangedTo()
	{
		return changedTo;
	}

	public void setChangedTo(String changedTo)
	{
		this.changedTo = changedTo;
	}
}
