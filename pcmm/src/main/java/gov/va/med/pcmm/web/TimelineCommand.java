package gov.va.med.pcmm.web;

import gov.va.med.pcmm.model.lookup.PCMMStatus;

import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.springframework.format.annotation.DateTimeFormat;

/**
 * The form of a status timeline event: its id (null for a new one), effective date (ISO date and time, for
 * example 2024-05-01T00:00:00Z), status and change reason code.
 */
public class TimelineCommand
{
	/**
	 * zoneId has no setter, so form binding never changes it. It is null after the no-argument
	 * constructor.
	 */
	private ZoneId zoneId;
	private Long id;
	/**
	 * The effective date binds ISO date-time text with an offset, as in the class comment.
	 */
	@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
	private ZonedDateTime effectiveDate;
	private PCMMStatus.PCMMStatusType status;
	private String reasonCode;

	public TimelineCommand()
	{
	}

	/**
	 * @param zoneId the time zone the dates are shown in
	 */
	public TimelineCommand(ZoneId zoneId)
	{
		this.zoneId = zoneId;
	}

	public ZoneId getZoneId()
	{
		return zoneId;
	}

	public Long getId()
	{
		return id;
	}

	public void setId(Long id)
	{
		this.id = id;
	}

	public ZonedDateTime getEffectiveDate()
	{
		return effectiveDate;
	}

	public void setEffectiveDate(ZonedDateTime effectiveDate)
	{
		this.effectiveDate = effectiveDate;
	}

	public PCMMStatus.PCMMStatusType getStatus()
	{
		return status;
	}

	public void setStatus(PCMMStatus.PCMMStatusType status)
	{
		this.status = status;
	}

	public String getReasonCode()
	{
		return reasonCode;
	}

	public void setReasonCode(String reasonCode)
	{
		this.reasonCode = reasonCode;
	}
}
