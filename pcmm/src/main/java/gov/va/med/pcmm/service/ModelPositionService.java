package gov.va.med.pcmm.service;

import gov.va.med.fw.security.UserPrincipal;
import gov.va.med.pcmm.model.lookup.CareType;
import gov.va.med.pcmm.model.lookup.Focus;
import gov.va.med.pcmm.model.lookup.sds.Institution;
import gov.va.med.pcmm.model.modelTeam.ModelTeam;
import gov.va.med.pcmm.model.modelTeam.ModelTeamPosition;
import gov.va.med.pcmm.model.team.Team;
import gov.va.med.pcmm.service.validation.ServiceValidationException;
import gov.va.med.pcmm.web.position.PositionReconResult;

import java.util.List;
import java.util.Map;

/**
 * The model teams (the positions a team of a care type and focus should have) and the reconciling of
 * teams with them.
 */
public interface ModelPositionService
{
	/**
	 * @return the station's model team of the care type and focus, else the national one, or null
	 */
	public ModelTeam getModelTeam(CareType careType, Focus focus, Institution institution);

	/**
	 * @return whether the team has a model team with positions
	 */
	public boolean hasModelToReconcileWith(Team team);

	/**
	 * Finds the positions of the team's model team whose team role the team has no active position of, and
	 * if createPositions, creates them (active from the team's first status event for a new team, else from
	 * now).
	 *
	 * @return the positions created (or missing)
	 * @throws ServiceValidationException if the team is neither active nor due to be reactivated
	 */
	public List<PositionReconResult> reconcileTeamWithModel(Team team, boolean createPositions, UserPrincipal<?> currentUser,
		boolean newTeam) throws ServiceValidationException;

	/**
	 * Reconciles each active team that the model team is the model of.
	 *
	 * @return the positions created, by team
	 */
	public Map<Team, List<PositionReconResult>> reconcileApplicableTeamsWithModel(ModelTeam modelTeam, UserPrincipal<?> currentUser)
		throws ServiceValidationException;

	/**
	 * Declares no ServiceValidationException, unlike saving a model position, so callers have no
	 * checked failure to handle.
	 */
	public ModelTeam saveOrUpdateModelTeam(ModelTeam modelTeam, UserPrincipal<?> currentUser);

	/**
	 * Saves the model position and adds it to its model team.
	 *
	 * @throws ServiceValidationException if it has no team role, if the care type of the model has no such
	 * role, or if the model team has another position of the role
	 */
	public ModelTeamPosition saveOrUpdateModelPosition(ModelTeamPosition modelTeamPosition, UserPrincipal<?> currentUser)
		throws ServiceValidationException;

	/**
	 * Deletes the model position (its model team stays, for the positions of teams linked to it).
	 */
	public void deleteModelPosition(Long modelTeamPositionId, UserPrincipal<?> currentUser);
}
