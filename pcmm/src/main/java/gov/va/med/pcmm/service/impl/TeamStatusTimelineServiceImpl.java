/*
 * Adds, edits and deletes a team's status timeline events. Adding and editing go through save,
 * which requires a status and an effective date, saves the event, and asks TeamService to flag the
 * team for validation and a VistA update. Deleting refuses to remove a team's last event, then
 * flags the team the same way. Each add and delete also updates the team's in-memory timeline
 * list.
 */
package gov.va.med.pcmm.service.impl;

import gov.va.med.fw.security.UserPrincipal;
import gov.va.med.pcmm.model.lookup.PCMMStatus;
import gov.va.med.pcmm.model.lookup.TeamStatusChangeReason;
import gov.va.med.pcmm.model.team.Team;
import gov.va.med.pcmm.model.team.TeamStatusTimelineEvent;
import gov.va.med.pcmm.persistence.dao.lookup.PcmmStatusDAO;
import gov.va.med.pcmm.persistence.dao.lookup.TeamStatusChangeReasonDAO;
import gov.va.med.pcmm.persistence.dao.team.TeamStatusTimelineEventDAO;
import gov.va.med.pcmm.service.TeamService;
import gov.va.med.pcmm.service.TeamStatusTimelineService;
import gov.va.med.pcmm.service.validation.ServiceValidationException;

import java.io.Serializable;
import java.time.ZonedDateTime;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TeamStatusTimelineServiceImpl extends AbstractPCMMServiceImpl implements TeamStatusTimelineService
{
	@Autowired
	private TeamStatusTimelineEventDAO teamStatusTimelineEventDAO;

	@Autowired
	private PcmmStatusDAO pcmmStatusDAO;

	@Autowired
	private TeamStatusChangeReasonDAO teamStatusChangeReasonDAO;

	@Autowired
	private TeamService teamService;

	@Override
	public TeamStatusTimelineEvent createNewEvent(long teamId, PCMMStatus.PCMMStatusType status,
		TeamStatusChangeReason.TeamStatusChangeReasonType changeReason, ZonedDateTime effectiveDate, UserPrincipal<?> currentUser,
		Serializable vistaAuthToken) throws ServiceValidationException
	{
		Team team = teamDAO.findRequiredByPrimaryKey(teamId);
		TeamStatusTimelineEvent event = new TeamStatusTimelineEvent();
		event.setTeam(team);
		// A null status stays null here, so save rejects the event with the statusRequired error
		// before anything is stored.
		event.setStatus(status == null ? null : pcmmStatusDAO.findByLookup(status));
		event.setStatusChangeReason(changeReason == null ? null : teamStatusChangeReasonDAO.findByLookup(changeReason));
		event.setEffectiveDate(effectiveDate);
		// The event is saved before it joins the timeline, so a validation failure leaves the
		// in-memory timeline unchanged.
		event = save(event, vistaAuthToken);
		team.getTimeline().add(event);
		return event;
	}

	@Override
	public TeamStatusTimelineEvent updateEvent(TeamStatusTimelineEvent event, UserPrincipal<?> currentUser, Serializable vistaAuthToken)
		throws ServiceValidationException
	{
		return save(event, vistaAuthToken);
	}

	@Override
	public void deleteEvent(long eventId, UserPrincipal<?> currentUser, Serializable vistaAuthToken) throws ServiceValidationException
	{
		TeamStatusTimelineEvent event = teamStatusTimelineEventDAO.findRequiredByPrimaryKey(eventId);
		Team team = event.getTeam();
		// A team must keep at least one event. For example, a timeline of size 1 makes the delete
		// throw, and nothing is removed.
		if (team.getTimeline().size() <= 1) {
			throw new ServiceValidationException("team.statusTimeline.error.lastEvent", team.getName());
		}
		// The event leaves the in-memory list as well as the database, so the timeline seen later
		// in this session matches.
		team.getTimeline().remove(event);
		teamStatusTimelineEventDAO.delete(eventId);
		teamService.flagLaterForValidationAndVistaUpdate(team.getId(), true, vistaAuthToken);
	}

	private TeamStatusTimelineEvent save(TeamStatusTimelineEvent event, Serializable vistaAuthToken) throws ServiceValidationException
	{
		// Status is checked before effective date, so an event missing both reports only the
		// status error.
		if (event.getStatus() == null) {
			throw new ServiceValidationException("status", "team.statusTimeline.error.statusRequired", null);
		}
		if (event.getEffectiveDate() == null) {
			throw new ServiceValidationException("effectiveDate", "team.statusTimeline.error.effectiveDateRequired", null);
		}
		TeamStatusTimelineEvent saved = teamStatusTimelineEventDAO.saveOrUpdate(event);
		// The team id comes from the event, so event.getTeam() must be set before save is called.
		teamService.flagLaterForValidationAndVistaUpdate(event.getTeam().getId(), true, vistaAuthToken);
		return saved;
	}
}
