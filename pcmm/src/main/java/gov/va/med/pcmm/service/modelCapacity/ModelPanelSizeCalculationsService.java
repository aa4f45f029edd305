package gov.va.med.pcmm.service.modelCapacity;

import gov.va.med.pcmm.model.team.Team;

/**
 * The model panel size (modeled capacity) of the teams.
 */
public interface ModelPanelSizeCalculationsService
{
	/**
	 * Calculates and stores the team's modeled capacity again after a change of the team.
	 *
	 * @return a sentence for the user saying the team's new capacity
	 */
	public String calculateModelPanelSizeForTeamChanges(Long teamId);

	/**
	 * Calculates the modeled capacity of the team as it is now (saved or not), without storing it.
	 *
	 * @return the worksheet of the calculation: the station's primary care worksheet with the team's part
	 */
	public ModelPanelCalculationWorksheet calculatePrimaryCareModelPanelSizeForNonPersistentTeam(Team team);
}
