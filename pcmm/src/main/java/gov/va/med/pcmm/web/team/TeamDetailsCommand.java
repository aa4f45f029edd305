/*
 * The class carries the team form in two shapes. One shape is the flat, request-named fields a
 * binder fills. The other is the Team and TimelineCommand objects built from them.
 * TeamFormValidator reads only the built objects (getTeam, getTimelineCommand), so those must be
 * set before validation. sanitize rewrites three of the flat text fields in place, so it must run
 * before they are copied into the team if the cleaned text is to be stored.
 */
package gov.va.med.pcmm.web.team;

import gov.va.med.pcmm.model.team.Team;
import gov.va.med.pcmm.web.TimelineCommand;

import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.apache.commons.lang3.StringUtils;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * The team form: the team's fields as the request names them (teamName, teamCareTypeCode, ...) and, when
 * a team is created, its first status event (timelineCommandEffectiveDate, ...); the controller builds the
 * team and the timeline command from them.
 */
public class TeamDetailsCommand
{
	/**
	 * Only the one-argument constructor sets this, and there is no setter, so an instance made
	 * with the no-argument constructor keeps a null zone.
	 */
	private ZoneId zoneId;
	/**
	 * Set through setTeam; the validator throws a ValidationException when it finds this null.
	 */
	private Team team;
	private TimelineCommand timelineCommand;

	/**
	 * A null id marks a new team. For a new team the validator also requires the timeline
	 * command's status and effective date.
	 */
	private Long teamId;
	private String teamName;
	private Long teamInstitutionId;
	private String teamCareTypeCode;
	private Long teamFocusId;
	private Long teamFocus2Id;
	private String teamDescription;
	/**
	 * A Boolean wrapper, so a form that omits it leaves null. The primitive teamAllowOverride
	 * below reads false instead.
	 */
	private Boolean teamTeamClosed;
	private boolean teamAllowOverride;
	private Long teamCapacityOverride;
	private String teamCapacityOverrideReason;
	private Long teamModeledCapacity;
	/**
	 * The binder parses this field's text as an ISO date-time, so the request value must include
	 * its offset or zone to become a ZonedDateTime.
	 */
	@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
	private ZonedDateTime timelineCommandEffectiveDate;
	private String timelineCommandStatusCode;
	private String timelineCommandReasonCode;

	/**
	 * Leaves zoneId null. This is the constructor a binder that needs a no-argument constructor
	 * would use.
	 */
	public TeamDetailsCommand()
	{
	}

	/**
	 * @param zoneId the time zone the dates are shown in
	 */
	public TeamDetailsCommand(ZoneId zoneId)
	{
		this.zoneId = zoneId;
	}

	/**
	 * Trims the texts entered and takes out angle brackets, so that no markup is stored.
	 */
	public void sanitize()
	{
		// Only the three free-text fields are cleaned. The ids and codes are left as entered.
		teamName = clean(teamName);
		teamDescription = clean(teamDescription);
		teamCapacityOverrideReason = clean(teamCapacityOverrideReason);
	}

	private static String clean(String s)
	{
		// The brackets are removed before trimming, so "< A >" becomes " A " and then "A";
		// trimming first would leave the inner spaces. "  <b>x</b> " gives "bx/b": only the
		// brackets go, not the tag letters. Null stays null, and a whitespace-only text becomes
		// "".
		return s == null ? null : StringUtils.trim(StringUtils.replaceChars(s, "<>", ""));
	}

	public ZoneId getZoneId()
	{
		return zoneId;
	}

	public Team getTeam()
	{
		return team;
	}

	public void setTeam(Team team)
	{
		this.team = team;
	}

	public TimelineCommand getTimelineCommand()
	{
		return timelineCommand;
	}

	public void setTimelineCommand(TimelineCommand timelineCommand)
	{
		this.timelineCommand = timelineCommand;
	}

	public Long getTeamId()
	{
		return teamId;
	}

	public void setTeamId(Long teamId)
	{
		this.teamId = teamId;
	}

	public String getTeamName()
	{
		return teamName;
	}

	public void setTeamName(String teamName)
	{
		this.teamName = teamName;
	}

	public Long getTeamInstitutionId()
	{
		return teamInstitutionId;
	}

	public void setTeamInstitutionId(Long teamInstitutionId)
	{
		this.teamInstitutionId = teamInstitutionId;
	}

	public String getTeamCareTypeCode()
	{
		return teamCareTypeCode;
	}

	public void setTeamCareTypeCode(String teamCareTypeCode)
	{
		this.teamCareTypeCode = teamCareTypeCode;
	}

	public Long getTeamFocusId()
	{
		return teamFocusId;
	}

	public void setTeamFocusId(Long teamFocusId)
	{
		this.teamFocusId = teamFocusId;
	}

	public Long getTeamFocus2Id()
	{
		return teamFocus2Id;
	}

	public void setTeamFocus2Id(Long teamFocus2Id)
	{
		this.teamFocus2Id = teamFocus2Id;
	}

	public String getTeamDescription()
	{
		return teamDescription;
	}

	public void setTeamDescription(String teamDescription)
	{
		this.teamDescription = teamDescription;
	}

	public Boolean getTeamTeamClosed()
	{
		return teamTeamClosed;
	}

	public void setTeamTeamClosed(Boolean teamTeamClosed)
	{
		this.teamTeamClosed = teamTeamClosed;
	}

	public boolean isTeamAllowOverride()
	{
		return teamAllowOverride;
	}

	public void setTeamAllowOverride(boolean teamAllowOverride)
	{
		this.teamAllowOverride = teamAllowOverride;
	}

	public Long getTeamCapacityOverride()
	{
		return teamCapacityOverride;
	}

	public void setTeamCapacityOverride(Long teamCapacityOverride)
	{
		this.teamCapacityOverride = teamCapacityOverride;
	}

	public String getTeamCapacityOverrideReason()
	{
		return teamCapacityOverrideReason;
	}

	public void setTeamCapacityOverrideReason(String teamCapacityOverrideReason)
	{
		this.teamCapacityOverrideReason = teamCapacityOverrideReason;
	}

	public Long getTeamModeledCapacity()
	{
		return teamModeledCapacity;
	}

	public void setTeamModeledCapacity(Long teamModeledCapacity)
	{
		this.teamModeledCapacity = teamModeledCapacity;
	}

	public ZonedDateTime getTimelineCommandEffectiveDate()
	{
		return timelineCommandEffectiveDate;
	}

	public void setTimelineCommandEffectiveDate(ZonedDateTime timelineCommandEffectiveDate)
	{
		this.timelineCommandEffectiveDate = timelineCommandEffectiveDate;
	}

	public String getTimelineCommandStatusCode()
	{
		return timelineCommandStatusCode;
	}

	public void setTimelineCommandStatusCode(String timelineCommandStatusCode)
	{
		this.timelineCommandStatusCode = timelineCommandStatusCode;
	}

	public String getTimelineCommandReasonCode()
	{
		return timelineCommandReasonCode;
	}

	public void setTimelineCommandReasonCode(String timelineCommandReasonCode)
	{
		this.timelineCommandReasonCode = timelineCommandReasonCode;
	}
}
