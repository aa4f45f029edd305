/*
 * Computes and stores a team's modeled capacity. The worksheet method reads the panel size
 * adjustment for the team's care type, falling back to the parent station, and adds one panel size
 * for each staffed position; it saves nothing. calculateModelPanelSizeForTeamChanges runs it for a
 * team whose capacity type is MODELED, writes the total to the team, saves it and returns a
 * sentence giving the new capacity. For any other team it returns an empty string.
 */
package gov.va.med.pcmm.service.impl;

import gov.va.med.pcmm.model.lookup.sds.Institution;
import gov.va.med.pcmm.model.panelSizeAdjustment.CapacityCalculationType;
import gov.va.med.pcmm.model.panelSizeAdjustment.PanelSizeAdjustment;
import gov.va.med.pcmm.model.position.Position;
import gov.va.med.pcmm.model.staffAssignment.StaffAssignment;
import gov.va.med.pcmm.model.team.Team;
import gov.va.med.pcmm.persistence.dao.panelSizeAdjustment.PanelSizeAdjustmentDAO;
import gov.va.med.pcmm.service.modelCapacity.ModelPanelCalculationWorksheet;
import gov.va.med.pcmm.service.modelCapacity.ModelPanelSizeCalculationsService;
import gov.va.med.pcmm.service.modelCapacity.PrimaryCareModelPanelCalculationWorksheet;

import java.time.ZonedDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * The modeled capacity of a team whose capacity is modeled (primary care): each of its primary care
 * provider positions active now and staffed now counts for the station's adjusted model panel size of
 * the team's care type (the position's own allowed capacity where the position allows an override).
 */
@Service
public class ModelPanelSizeCalculationsServiceImpl extends AbstractPCMMServiceImpl implements ModelPanelSizeCalculationsService
{
	@Autowired
	private PanelSizeAdjustmentDAO panelSizeAdjustmentDAO;

	@Value("${defaultBaseAndAdjustedModelPanelSize}")
	private long defaultBaseAndAdjustedModelPanelSize;

	@Override
	public String calculateModelPanelSizeForTeamChanges(Long teamId)
	{
		Team team = teamDAO.findRequiredByPrimaryKey(teamId);
		if (team.getCapacityCalculationType() != CapacityCalculationType.MODELED) {
			return "";
		}
		long capacity = calculatePrimaryCareModelPanelSizeForNonPersistentTeam(team).getModeledCapacity();
		team.setModeledCapacity(capacity);
		teamDAO.saveOrUpdate(team);
		return "The modeled capacity of team " + team.getName() + " is now " + capacity + ".";
	}

	@Override
	public ModelPanelCalculationWorksheet calculatePrimaryCareModelPanelSizeForNonPersistentTeam(Team team)
	{
		PanelSizeAdjustment psa = findPanelSizeAdjustment(team);
		// When the adjustment carries a primary care worksheet, that same object is filled in and
		// returned; otherwise a new worksheet is made.
		PrimaryCareModelPanelCalculationWorksheet worksheet = psa != null && psa.getPanelSizeWorksheet() instanceof PrimaryCareModelPanelCalculationWorksheet
			? (PrimaryCareModelPanelCalculationWorksheet) psa.getPanelSizeWorksheet() : new PrimaryCareModelPanelCalculationWorksheet();
		// A missing adjustment or size falls back to the configured default, which then serves as
		// both the base and the adjusted size.
		long panelSize = psa == null || psa.getAdjustedModelPanelSize() == null ? defaultBaseAndAdjustedModelPanelSize
			: psa.getAdjustedModelPanelSize().longValue();
		worksheet.setStationNumber(team.getInstitution().getStationNumber());
		worksheet.setCareTypeName(team.getCareType().getName());
		worksheet.setBaseModelPanelSize(psa == null || psa.getBaseModelPanelSize() == null ? Long.valueOf(defaultBaseAndAdjustedModelPanelSize)
			: psa.getBaseModelPanelSize());
		worksheet.setAdjustedModelPanelSize(panelSize);

		// A set, so a position with several current assignments counts once. For example, an
		// adjusted size of 1200 and three staffed positions, one allowing override with an allowed
		// capacity of 800, give 1200 + 1200 + 800 = 3200.
		Set<Position> staffedPositions = new HashSet<>();
		for (StaffAssignment sa : team.getStaffAssignmentsForCriteria(null, ZonedDateTime.now(), null, true, null, null)) {
			staffedPositions.add(sa.getPosition());
		}
		long capacity = 0;
		for (Position p : staffedPositions) {
			// A position's own capacity replaces the station size only when override is allowed
			// and a capacity is set; a team with no staffed position gets 0.
			capacity += p.isAllowOverride() && p.getPatientAllowedCapacity() != null ? p.getPatientAllowedCapacity().longValue() : panelSize;
		}
		worksheet.setTeamName(team.getName());
		worksheet.setProviderPositionCount(staffedPositions.size());
		worksheet.setModeledCapacity(capacity);
		return worksheet;
	}

	/**
	 * @return the panel size adjustment of the team's care type at its station (or at the station's parent),
	 * or null
	 */
	private PanelSizeAdjustment findPanelSizeAdjustment(Team team)
	{
		Institution institution = team.getInstitution();
		List<PanelSizeAdjustment> psas = panelSizeAdjustmentDAO.findByCriteria(institution, team.getCareType());
		// Falls back only when the station is not itself the parent, so station 500A with sta3n
		// 500 then searches at 500. The first row of whichever search found rows is used.
		if (psas.isEmpty() && !institution.getStationNumber().equals(institution.getSta3n())) {
			psas = panelSizeAdjustmentDAO.findByCriteria(institutionDAO.findByStationNumber(institution.getSta3n()), team.getCareType());
		}
		return psas.isEmpty() ? null : psas.get(0);
	}
}
