package gov.va.med.pcmm.service;

import gov.va.med.fw.security.UserPrincipal;
import gov.va.med.pcmm.model.lookup.PCMMStatus;
import gov.va.med.pcmm.model.lookup.TeamStatusChangeReason;
import gov.va.med.pcmm.model.team.TeamStatusTimelineEvent;
import gov.va.med.pcmm.service.validation.ServiceValidationException;

import java.io.Serializable;
import java.time.ZonedDateTime;

/**
 * The status timelines of the teams: each change flags the team for validation and a VistA update.
 */
public interface TeamStatusTimelineService
{
	/**
	 * Adds an event to the team's timeline.
	 *
	 * @throws ServiceValidationException if the status or the effective date is missing
	 */
	public TeamStatusTimelineEvent createNewEvent(long teamId, PCMMStatus.PCMMStatusType status,
		TeamStatusChangeReason.TeamStatusChangeReasonType changeReason, ZonedDateTime effectiveDate, UserPrincipal<?> currentUser,
		Serializable vistaAuthToken) throws ServiceValidationException;

	/**
	 * Saves the changes of an event.
	 *
	 * @throws ServiceValidationException if the status or the effective date is missing
	 */
	public TeamStatusTimelineEvent updateEvent(TeamStatusTimelineEvent event, UserPrincipal<?> currentUser, Serializable vistaAuthToken)
		throws ServiceValidationException;

	/**
	 * Deletes an event.
	 *
	 * @throws ServiceValidationException if it is the only event of the team's timeline
	 */
	public void deleteEvent(long eventId, UserPrincipal<?> currentUser, Serializable vistaAuthToken) throws ServiceValidationException;
}
