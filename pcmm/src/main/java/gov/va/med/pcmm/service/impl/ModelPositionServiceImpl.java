/*
 * Maintains model teams, each keyed by care type, focus and institution and listing the team roles
 * a matching team should hold, and reconciles real teams against them. Reconciling adds a position
 * for each model role the team lacks among its active or reactivating positions. With
 * createPositions off it only reports the missing positions; with it on it saves each one with an
 * ACTIVE status event, then flags the team once for later validation and VistA update. Model
 * positions are checked before saving so that each role belongs to the care type and appears once
 * per model.
 */
package gov.va.med.pcmm.service.impl;

import gov.va.med.fw.security.UserPrincipal;
import gov.va.med.pcmm.model.lookup.CareType;
import gov.va.med.pcmm.model.lookup.CareTypeTeamRole;
import gov.va.med.pcmm.model.lookup.Focus;
import gov.va.med.pcmm.model.lookup.PCMMStatus;
import gov.va.med.pcmm.model.lookup.sds.Institution;
import gov.va.med.pcmm.model.modelTeam.ModelTeam;
import gov.va.med.pcmm.model.modelTeam.ModelTeamPosition;
import gov.va.med.pcmm.model.position.Position;
import gov.va.med.pcmm.model.position.PositionStatusTimelineEvent;
import gov.va.med.pcmm.model.team.Team;
import gov.va.med.pcmm.persistence.criteria.LookupCriteria;
import gov.va.med.pcmm.persistence.dao.lookup.PcmmStatusDAO;
import gov.va.med.pcmm.persistence.dao.modelTeam.ModelTeamDAO;
import gov.va.med.pcmm.persistence.dao.modelTeam.ModelTeamPositionDAO;
import gov.va.med.pcmm.persistence.dao.position.PositionStatusTimelineEventDAO;
import gov.va.med.pcmm.service.ModelPositionService;
import gov.va.med.pcmm.service.TeamService;
import gov.va.med.pcmm.service.validation.ServiceValidationException;
import gov.va.med.pcmm.util.TimelineUtil;
import gov.va.med.pcmm.web.position.PositionReconResult;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ModelPositionServiceImpl extends AbstractPCMMServiceImpl implements ModelPositionService
{
	@Autowired
	private ModelTeamDAO modelTeamDAO;

	@Autowired
	private ModelTeamPositionDAO modelTeamPositionDAO;

	@Autowired
	private PcmmStatusDAO pcmmStatusDAO;

	@Autowired
	private PositionStatusTimelineEventDAO positionStatusTimelineEventDAO;

	@Autowired
	private TeamService teamService;

	@Override
	public ModelTeam getModelTeam(CareType careType, Focus focus, Institution institution)
	{
		return modelTeamDAO.findModelTeam(careType, focus, institution);
	}

	@Override
	public boolean hasModelToReconcileWith(Team team)
	{
		ModelTeam modelTeam = getModelTeam(team.getCareType(), team.getFocus(), team.getInstitution());
		// A model with no positions counts as nothing to reconcile with, even though the model
		// exists.
		return modelTeam != null && !modelTeam.getModelTeamPositions().isEmpty();
	}

	@Override
	public List<PositionReconResult> reconcileTeamWithModel(Team team, boolean createPositions, UserPrincipal<?> currentUser, boolean newTeam)
		throws ServiceValidationException
	{
		List<PositionReconResult> results = new ArrayList<>();
		ModelTeam modelTeam = getModelTeam(team.getCareType(), team.getFocus(), team.getInstitution());
		if (modelTeam == null) {
			return results;
		}
		ZonedDateTime now = ZonedDateTime.now();
		// The team must be active now or have a reactivation already due; otherwise the call
		// throws before anything is created.
		if (!team.isActiveAsOfDate(now) && !TimelineUtil.isReactivationDueInFuture(team.getTimeline(), now)) {
			throw new ServiceValidationException("team.reconcile.error.teamNotActive", team.getName());
		}
		// For a new team the positions start at the team's first timeline event, so they are
		// active from the team's own start; for an existing team they start now.
		ZonedDateTime effectiveDate = newTeam && !team.getTimeline().isEmpty() ? team.getTimeline().first().getEffectiveDate() : now;
		for (ModelTeamPosition mtp : modelTeam.getModelTeamPositions()) {
			// Roles are matched by id, and a role counts as held when its position is active at
			// the effective date or is due to reactivate after it.
			if (hasPositionOfRole(team, mtp, effectiveDate)) {
				continue;
			}
			Position position = new Position();
			position.setTeam(team);
			position.setTeamRole(mtp.getTeamRole());
			position.setModelTeam(modelTeam);
			// Without createPositions the position stays unsaved and outside the team; it serves
			// only as a preview in the result.
			if (createPositions) {
				position = positionDAO.saveOrUpdate(position);
				PositionStatusTimelineEvent event = new PositionStatusTimelineEvent();
				event.setPosition(position);
				event.setStatus(pcmmStatusDAO.findByLookup(PCMMStatus.PCMMStatusType.ACTIVE));
				event.setEffectiveDate(effectiveDate);
				position.getTimeline().add(positionStatusTimelineEventDAO.saveOrUpdate(event));
				team.getPositions().add(position);
			}
			results.add(new PositionReconResult(position, mtp.isRequired()));
		}
		if (createPositions && !results.isEmpty()) {
			// Flagged once, after all positions exist, and only when at least one was created.
			teamService.flagLaterForValidationAndVistaUpdate(team.getId(), true, null);
		}
		return results;
	}

	private boolean hasPositionOfRole(Team team, ModelTeamPosition mtp, ZonedDateTime date)
	{
		for (Position p : team.getPositions()) {
			if (p.getTeamRole().getId().equals(mtp.getTeamRole().getId())
				&& (p.isActiveAsOfDate(date) || TimelineUtil.isReactivationDueInFuture(p.getTimeline(), date))) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Map<Team, List<PositionReconResult>> reconcileApplicableTeamsWithModel(ModelTeam modelTeam, UserPrincipal<?> currentUser)
		throws ServiceValidationException
	{
		// The search filters only by institution and care type; the equality check below then
		// keeps the teams whose own model, focus included, is this one. A model with no
		// institution passes null as the institution list.
		List<Team> teams = teamDAO.findByCriteria(null, null, null, null, null, false,
			modelTeam.getInstitution() == null ? null : Collections.singletonList(modelTeam.getInstitution().getId()), ZonedDateTime.now(),
			LookupCriteria.is(modelTeam.getCareType().getLookupType()), null);
		Map<Team, List<PositionReconResult>> results = new LinkedHashMap<>();
		for (Team team : teams) {
			if (modelTeam.equals(getModelTeam(team.getCareType(), team.getFocus(), team.getInstitution()))) {
				// Every team runs in this one transaction, so a team that fails the activity check
				// throws, ending the loop and rolling back the positions made for earlier teams.
				results.put(team, reconcileTeamWithModel(team, true, currentUser, false));
			}
		}
		return results;
	}

	@Override
	public ModelTeam saveOrUpdateModelTeam(ModelTeam modelTeam, UserPrincipal<?> currentUser)
	{
		return modelTeamDAO.saveOrUpdate(modelTeam);
	}

	@Override
	public ModelTeamPosition saveOrUpdateModelPosition(ModelTeamPosition modelTeamPosition, UserPrincipal<?> currentUser)
		throws ServiceValidationException
	{
		ModelTeam modelTeam = modelTeamPosition.getModelTeam();
		if (modelTeamPosition.getTeamRole() == null) {
			throw new ServiceValidationException("teamRoleId", "modelTeam.position.error.teamRoleRequired", null);
		}
		boolean roleOfCareType = false;
		// Scans all of the care type's roles; the role is accepted if any of them has its id.
		for (CareTypeTeamRole cttr : modelTeam.getCareType().getCareTypeTeamRoles()) {
			roleOfCareType |= cttr.getTeamRole().getId().equals(modelTeamPosition.getTeamRole().getId());
		}
		if (!roleOfCareType) {
			throw new ServiceValidationException("modelTeam.position.error.roleNotOfCareType", modelTeamPosition.getTeamRole().getName(),
				modelTeam.getCareType().getName());
		}
		for (ModelTeamPosition other : modelTeam.getModelTeamPositions()) {
			// The identity comparison skips the position being saved when that same instance is
			// already in the list, so re-saving it does not clash with its own role.
			if (other != modelTeamPosition && other.getTeamRole().getId().equals(modelTeamPosition.getTeamRole().getId())) {
				throw new ServiceValidationException("modelTeam.position.error.duplicateRole", modelTeamPosition.getTeamRole().getName());
			}
		}
		ModelTeamPosition saved = modelTeamPositionDAO.saveOrUpdate(modelTeamPosition);
		// Adds the saved instance to the model's collection so that later checks in the same
		// session see it.
		modelTeam.getModelTeamPositions().add(saved);
		return saved;
	}

	@Override
	public void deleteModelPosition(Long modelTeamPositionId, UserPrincipal<?> currentUser)
	{
		ModelTeamPosition mtp = modelTeamPositionDAO.findRequiredByPrimaryKey(modelTeamPositionId);
		// Removed from the model's collection before the delete, so the in-memory model no longer
		// lists it.
		mtp.getModelTeam().getModelTeamPositions().remove(mtp);
		modelTeamPositionDAO.delete(modelTeamPositionId);
	}
}
