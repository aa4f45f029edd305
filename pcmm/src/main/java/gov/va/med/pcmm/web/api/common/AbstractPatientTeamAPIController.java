/*
 * Extends the REST controller base with the team, position, patient assignment and model capacity
 * services and DAOs that Spring injects for subclasses, plus two helpers.
 * getDirectCareProviderAssignments goes from patient position assignments to their positions'
 * staff timelines, filtering by date and by the private isDirectCareProviderRole, which matches a
 * position's team role against its team's care type. updateStationAndModelForTeamIfNecessary may
 * replace the site context kept in the shared cissSession, and it writes what it finds into the
 * caller's result map.
 */
package gov.va.med.pcmm.web.api.common;

import gov.va.med.ciss.model.terminology.VAFacility;
import gov.va.med.pcmm.model.lookup.CareType;
import gov.va.med.pcmm.model.lookup.CareTypeTeamRole;
import gov.va.med.pcmm.model.lookup.sds.Institution;
import gov.va.med.pcmm.model.patientAssignment.PatientPositionAssignment;
import gov.va.med.pcmm.model.position.Position;
import gov.va.med.pcmm.model.staffAssignment.StaffAssignment;
import gov.va.med.pcmm.model.team.Team;
import gov.va.med.pcmm.persistence.dao.PreceptorAssignmentDAO;
import gov.va.med.pcmm.persistence.dao.lookup.CareTypeDAO;
import gov.va.med.pcmm.persistence.dao.lookup.CareTypeTeamRoleDAO;
import gov.va.med.pcmm.persistence.dao.lookup.FocusDAO;
import gov.va.med.pcmm.persistence.dao.lookup.PcmmStatusDAO;
import gov.va.med.pcmm.persistence.dao.lookup.PrimaryCareIntensityAdjustmentModelCapacityVariableDAO;
import gov.va.med.pcmm.persistence.dao.lookup.RoomsPerPCModelCapacityVariableDAO;
import gov.va.med.pcmm.persistence.dao.lookup.SupportStaffPerPCModelCapacityVariableDAO;
import gov.va.med.pcmm.persistence.dao.lookup.TeamRoleDAO;
import gov.va.med.pcmm.persistence.dao.lookup.TeamStatusChangeReasonDAO;
import gov.va.med.pcmm.persistence.dao.modelTeam.ModelTeamDAO;
import gov.va.med.pcmm.persistence.dao.modelTeam.ModelTeamPositionDAO;
import gov.va.med.pcmm.persistence.dao.panelSizeAdjustment.PanelSizeAdjustmentDAO;
import gov.va.med.pcmm.persistence.dao.panelSizeAdjustment.PanelSizeAdjustmentHistoryDAO;
import gov.va.med.pcmm.persistence.dao.patient.VistaPatientDAO;
import gov.va.med.pcmm.persistence.dao.position.PositionDAO;
import gov.va.med.pcmm.persistence.dao.team.TeamDAO;
import gov.va.med.pcmm.persistence.dao.team.TeamStatusTimelineEventDAO;
import gov.va.med.pcmm.persistence.dao.views.TeamAttributeChangeHistoryDAO;
import gov.va.med.pcmm.service.ModelPositionService;
import gov.va.med.pcmm.service.TeamService;
import gov.va.med.pcmm.service.TeamStatusTimelineService;
import gov.va.med.pcmm.service.messaging.listeners.CommonEventsJMSService;
import gov.va.med.pcmm.service.modelCapacity.ModelPanelSizeCalculationsService;
import gov.va.med.pcmm.service.modelCapacity.PanelSizeAdjustmentService;
import gov.va.med.pcmm.service.validation.ValidationService;
import gov.va.med.pcmm.util.SecurityUtil;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of the controllers of teams, positions and patient assignments: their services and DAOs.
 */
public abstract class AbstractPatientTeamAPIController extends AbstractAPIController
{
	@Autowired
	protected TeamService teamService;

	@Autowired
	protected TeamStatusTimelineService teamStatusTimelineService;

	@Autowired
	protected ModelPositionService modelPositionService;

	@Autowired
	protected ModelPanelSizeCalculationsService modelPanelSizeCalculationsService;

	@Autowired
	protected PanelSizeAdjustmentService panelSizeAdjustmentService;

	@Autowired
	protected ValidationService validationService;

	@Autowired
	protected CommonEventsJMSService commonEventsJMSService;

	@Autowired
	protected TeamDAO teamDAO;

	@Autowired
	protected TeamStatusTimelineEventDAO teamStatusTimelineEventDAO;

	@Autowired
	protected TeamAttributeChangeHistoryDAO teamAttributeChangeHistoryDAO;

	@Autowired
	protected PositionDAO positionDAO;

	@Autowired
	protected PreceptorAssignmentDAO preceptorAssignmentDAO;

	@Autowired
	protected VistaPatientDAO vistaPatientDAO;

	@Autowired
	protected ModelTeamDAO modelTeamDAO;

	@Autowired
	protected ModelTeamPositionDAO modelTeamPositionDAO;

	@Autowired
	protected PanelSizeAdjustmentDAO panelSizeAdjustmentDAO;

	@Autowired
	protected PanelSizeAdjustmentHistoryDAO panelSizeAdjustmentHistoryDAO;

	@Autowired
	protected CareTypeDAO careTypeDAO;

	@Autowired
	protected CareTypeTeamRoleDAO careTypeTeamRoleDAO;

	@Autowired
	protected FocusDAO focusDAO;

	@Autowired
	protected TeamRoleDAO teamRoleDAO;

	@Autowired
	protected PcmmStatusDAO pcmmStatusDAO;

	@Autowired
	protected TeamStatusChangeReasonDAO teamStatusChangeReasonDAO;

	@Autowired
	protected PrimaryCareIntensityAdjustmentModelCapacityVariableDAO primaryCareIntensityAdjustmentModelCapacityVariableDAO;

	@Autowired
	protected RoomsPerPCModelCapacityVariableDAO roomsPerPCModelCapacityVariableDAO;

	@Autowired
	protected SupportStaffPerPCModelCapacityVariableDAO supportStaffPerPCModelCapacityVariableDAO;

	/**
	 * @return the staff assignments, holding at the date, of the positions of the patient's position
	 * assignments holding at the date whose team role is a direct care provider role of the team's care type
	 */
	protected List<StaffAssignment> getDirectCareProviderAssignments(ZonedDateTime date, Collection<PatientPositionAssignment> positionAssignments)
	{
		// Returns an empty list, never null, when the collection is empty or none of its
		// assignments qualify.
		List<StaffAssignment> result = new ArrayList<>();
		for (PatientPositionAssignment ppa : positionAssignments) {
			Position position = ppa.getPosition();
			// The date test runs first, so the role lookup, which walks from position to team to
			// care type, happens only for assignments active at the date.
			if (!ppa.isTimelineActiveAsOfDate(date) || !isDirectCareProviderRole(position)) {
				continue;
			}
			// Every staff assignment of the position that is active at the date is kept, and
			// duplicates are not removed. A patient on two direct care provider positions, each
			// staffed at the date, gives two entries.
			for (StaffAssignment sa : position.getStaffTimeline()) {
				if (sa.isTimelineActiveAsOfDate(date)) {
					result.add(sa);
				}
			}
		}
		return result;
	}

	private boolean isDirectCareProviderRole(Position position)
	{
		// Roles are matched by id rather than by object, and the first care type team role with
		// that id decides, even when its flag is false.
		for (CareTypeTeamRole cttr : position.getTeam().getCareType().getCareTypeTeamRoles()) {
			if (cttr.getTeamRole().getId().equals(position.getTeamRole().getId())) {
				return cttr.isDirectCareProvider();
			}
		}
		// A team role absent from the care type's list counts as not a direct care provider.
		return false;
	}

	/**
	 * Moves the session to the team's station when the user opens a team of another of the user's stations,
	 * and puts into the result the team's station ("station", "siteContextChanged") and whether the user may
	 * change the team ("teamManipulationAllowed": the permission of the team's care type, among those given,
	 * at a station of the user).
	 */
	protected void updateStationAndModelForTeamIfNecessary(Team team, HttpServletRequest request, Map<String, Object> result,
		String pcPermission, String mhPermission, String specialtyPermission, String nvaPermission)
	{
		Institution station = team.getInstitution();
		// The true flag is the same one the base class passes, so the division matching described
		// there applies here too.
		boolean assignedToStation = SecurityUtil.isUserAssignedToStation(getCISSUserCached(), station, true);
		// The session is switched only for a station the user is assigned to that differs from the
		// current one. Otherwise siteContextChanged is left out of the result rather than set to
		// false.
		if (assignedToStation && !station.getId().equals(getSiteContext().getIdentifier())) {
			// The facility is fetched with the institution's id, so this relies on both sharing an
			// identifier, the same pairing the comparison above uses.
			cissSession.setSiteContext(pcmmTerminologyService.getById(VAFacility.class, station.getId()));
			result.put("siteContextChanged", Boolean.TRUE);
		}
		// The station is reported even when the user is not assigned to it and the session stays
		// put.
		result.put("station", station);

		String permission;
		CareType.CareTypeValue careType = team.getCareType().getLookupType();
		// Both primary care variants use the primary care permission. Any care type not named
		// here, including a null lookup type, falls to the specialty permission.
		if (careType == CareType.CareTypeValue.PRIMARY_CARE || careType == CareType.CareTypeValue.PRIMARY_CARE_HBPC) {
			permission = pcPermission;
		} else if (careType == CareType.CareTypeValue.MENTAL_HEALTH_TREATMENT) {
			permission = mhPermission;
		} else if (careType == CareType.CareTypeValue.NON_VA_CARE) {
			permission = nvaPermission;
		} else {
			permission = specialtyPermission;
		}
		// Both conditions must hold, and the permission is checked only for an assigned user. A
		// team at another station is therefore reported as not changeable, whatever the user's
		// permissions.
		result.put("teamManipulationAllowed", Boolean.valueOf(assignedToStation && checkAccessRoleOrPermissionReturnBoolean(permission)));
	}
}
