/*
 * Serves the team-management REST endpoints under /team: listing and searching teams, team details
 * and positions, station capacity and primary care intensity settings, model team positions, team
 * status timelines, change history, data-consistency validation, paged patient assignments and
 * reconciliation of a team with its model. Each handler builds a result map, returns it early when
 * the session check fails, and then fills it from DAOs and services that come from the parent
 * controller. Writes run in a new REQUIRES_NEW TransactionTemplate whose callback puts messages
 * into the same map and returns a failure instead of throwing it. The outer method then rethrows
 * that failure wrapped in a ServiceException. Care types map to permission names in one fixed way:
 * primary care and primary care HBPC use the "PC" permission, mental health uses "MH", non-VA care
 * uses "NVA Care", and every other care type uses "Specialty".
 */
package gov.va.med.pcmm.web.api.team;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import gov.va.med.ciss.model.security.CISSUser;
import gov.va.med.ciss.model.security.DutyStation;
import gov.va.med.ciss.model.terminology.VAFacility;
import gov.va.med.ciss.model.terminology.VAFacilityType;
import gov.va.med.fw.security.UserPrincipal;
import gov.va.med.fw.service.ServiceException;
import gov.va.med.fw.util.DateUtils;
import gov.va.med.fw.util.StringUtils;
import gov.va.med.pcmm.model.Staff;
import gov.va.med.pcmm.model.VistaStationData;
import gov.va.med.pcmm.model.lookup.CISSRoleType;
import gov.va.med.pcmm.model.lookup.CareType;
import gov.va.med.pcmm.model.lookup.CareTypeTeamRole;
import gov.va.med.pcmm.model.lookup.Focus;
import gov.va.med.pcmm.model.lookup.PCMMStatus;
import gov.va.med.pcmm.model.lookup.PatientAssignmentStatus;
import gov.va.med.pcmm.model.lookup.PrimaryCareIntensity;
import gov.va.med.pcmm.model.lookup.PrimaryCareIntensityAdjustmentModelCapacityVariable;
import gov.va.med.pcmm.model.lookup.RoomsPerPCModelCapacityVariable;
import gov.va.med.pcmm.model.lookup.SupportStaffPerPCModelCapacityVariable;
import gov.va.med.pcmm.model.lookup.TeamRole;
import gov.va.med.pcmm.model.lookup.TeamStatusChangeReason;
import gov.va.med.pcmm.model.lookup.sds.Institution;
import gov.va.med.pcmm.model.modelTeam.ModelTeam;
import gov.va.med.pcmm.model.modelTeam.ModelTeamPosition;
import gov.va.med.pcmm.model.panelSizeAdjustment.CapacityCalculationType;
import gov.va.med.pcmm.model.panelSizeAdjustment.PanelSizeAdjustment;
import gov.va.med.pcmm.model.panelSizeAdjustment.PanelSizeAdjustmentHistoryEntry;
import gov.va.med.pcmm.model.patient.VistaPatient;
import gov.va.med.pcmm.model.patientAssignment.PatientAssignment;
import gov.va.med.pcmm.model.position.Position;
import gov.va.med.pcmm.model.staffAssignment.StaffAssignment;
import gov.va.med.pcmm.model.team.Team;
import gov.va.med.pcmm.model.team.TeamStatusTimelineEvent;
import gov.va.med.pcmm.model.views.TeamAttributeChangeHistory;
import gov.va.med.pcmm.persistence.criteria.DateCriteria;
import gov.va.med.pcmm.persistence.criteria.LookupCriteria;
import gov.va.med.pcmm.persistence.dao.PositionPreceptorSearchResult;
import gov.va.med.pcmm.persistence.dao.position.PositionAndStaffAssignment;
import gov.va.med.pcmm.persistence.queryCustomization.QueryCustomization;
import gov.va.med.pcmm.persistence.queryCustomization.fieldTypes.PatientAssignmentAssociationFieldType;
import gov.va.med.pcmm.persistence.queryCustomization.fieldTypes.TeamAssociationFieldType;
import gov.va.med.pcmm.service.modelCapacity.ModelPanelCalculationWorksheet;
import gov.va.med.pcmm.service.modelCapacity.PrimaryCareIntensityService;
import gov.va.med.pcmm.service.modelCapacity.PrimaryCareModelPanelCalculationWorksheet;
import gov.va.med.pcmm.service.validation.ServiceValidationException;
import gov.va.med.pcmm.service.validation.ValidationRequest;
import gov.va.med.pcmm.service.validation.ValidationResult;
import gov.va.med.pcmm.service.validation.validators.UserActionType;
import gov.va.med.pcmm.service.validation.validators.ValidatorType;
import gov.va.med.pcmm.util.DateUtil;
import gov.va.med.pcmm.util.LookupUtil;
import gov.va.med.pcmm.util.PersistenceUtil;
import gov.va.med.pcmm.util.SecurityUtil;
import gov.va.med.pcmm.util.StationsUtil;
import gov.va.med.pcmm.util.TimelineUtil;
import gov.va.med.pcmm.util.WebUtils;
import gov.va.med.pcmm.web.TimelineCommand;
import gov.va.med.pcmm.web.ValidationException;
import gov.va.med.pcmm.web.api.common.AbstractPatientTeamAPIController;
import gov.va.med.pcmm.web.batch.BatchActionType;
import gov.va.med.pcmm.web.modelCapacity.PanelSizeAdjustmentFormValidator;
import gov.va.med.pcmm.web.modelCapacity.PrimaryCareIntensityFormValidator;
import gov.va.med.pcmm.web.patient.TeamAndPositionProfilePatientAssignmentForm;
import gov.va.med.pcmm.web.position.PositionPreceptorPreceptee;
import gov.va.med.pcmm.web.position.PositionReconResult;
import gov.va.med.pcmm.web.team.ModelAttributeChangeHistoryContainer;
import gov.va.med.pcmm.web.team.ModelAttributeChangeHistoryElement;
import gov.va.med.pcmm.web.team.ModelCapacityCareTypeCommand;
import gov.va.med.pcmm.web.team.ModelTeamPositionCommand;
import gov.va.med.pcmm.web.team.PanelSizeAdjustmentCommand;
import gov.va.med.pcmm.web.team.PrimaryCareIntensityCommand;
import gov.va.med.pcmm.web.team.TeamDetailsCommand;
import gov.va.med.pcmm.web.team.TeamFormValidator;

import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.builder.CompareToBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Uses DAOs, services, cissSession, the transaction manager and the result-map helpers
 * (addSuccess, addFailure, addSingleMessage, populateServiceValidationExceptionInfo) that it
 * inherits from AbstractPatientTeamAPIController. It declares only the validators, the intensity
 * service and the default panel size below.
 */
@RestController
@RequestMapping("/team")
public class TeamAPIController extends AbstractPatientTeamAPIController {
	
	private static final Logger log = LoggerFactory.getLogger(TeamAPIController.class);
	
	/**
	 * Checks a PrimaryCareIntensity before setPrimaryCareIntensity saves it. Its errors land in
	 * the BindingResult that the handler then inspects.
	 */
	@Autowired
	private PrimaryCareIntensityFormValidator pciFormValidator;

	/**
	 * Checks a PanelSizeAdjustmentCommand in setModelCapacity after the institution, care type and
	 * panel sizes have been copied onto the command.
	 */
	@Autowired
	private PanelSizeAdjustmentFormValidator panelSizeAdjustmentValidator;
	
	/**
	 * Reads and updates the primary care intensity for one institution. The GET and POST intensity
	 * endpoints both use it.
	 */
	@Autowired
	PrimaryCareIntensityService pciService;
	
	/**
	 * Validates TeamDetailsCommand under the "team" prefix. createTeam calls it before its
	 * transaction starts, while the update callback calls it inside the transaction after the
	 * persistent team has been changed.
	 */
	@Autowired
	private TeamFormValidator teamFormValidator;
	
	/**
	 * Comes from the defaultBaseAndAdjustedModelPanelSize property. It fills both the base and the
	 * adjusted size of an unsaved PanelSizeAdjustment, and it is the value in modeledCapaMap for
	 * any care type that has no saved adjustment at the station.
	 */
	@Value("${defaultBaseAndAdjustedModelPanelSize}")
	protected long defaultBaseAndAdjustedModelPanelSize;
	
	/**
	 * Lists the teams of the current site. statusFilter is passed as a string, "false" by default,
	 * straight to teamService.getAllTeams.
	 */
	@GetMapping
	@PreAuthorize("hasAuthority('Read Team')")
	public Map<String,Object> getAllTeams(@RequestParam(required=false, defaultValue="false") String statusFilter)
	throws ServiceException {
		
        Map<String,Object>result = new HashMap<>();
        // Each handler in this controller opens with this guard. When the session check fails, the
        // map the check filled is returned unchanged and nothing else runs.
        if(!isSessionOk(result)) {
        	return result;
        }
		
        VAFacility facility = getSiteContext();
		// The facility comes from the current site context. This list is not narrowed by care-type
		// permissions or by the user's station assignments.
		result.put("teams", teamService.getAllTeams(facility, statusFilter));
        
		return result;
	}
	
	@GetMapping(path="/search")
	@PreAuthorize("hasAuthority('Read Team')")
	public Map<String,Object> searchTeams(
			@RequestParam(required=false) String nameStartsWith,
			@RequestParam(required=false, defaultValue="false") boolean onlyOpen,
			@RequestParam(required=false, defaultValue="false") boolean applyRoleBasedResultScoping,
			@RequestParam(required=false, defaultValue="true") boolean includeAllSta3nTeams,
			@RequestParam(required=false, defaultValue="false") boolean useDCPSelection,
			@RequestParam(required=false, defaultValue="") String restrictToCareTypeCodesCSV,
			@RequestParam(required=false, defaultValue="false") boolean filterForPatientAssignment
)
	throws ServiceException {
        Map<String,Object>result = new HashMap<>();
        if(!isSessionOk(result)) {
        	return result;
        }
        
        VAFacility facility = getSiteContext();
        // The site's identifier is passed as the institution id. It is used only when role scoping
        // and all-sta3n inclusion are both off, or added to the station set for a VISN
        // coordinator.
        Long siteId = facility.getIdentifier();
        
        // A blank CSV gives null criteria, which means no care-type restriction. Otherwise each
        // comma-separated code becomes one allowed care type.
        LookupCriteria<CareType.CareTypeValue> careTypeCriteria =
        	getCareTypeCriteria(restrictToCareTypeCodesCSV);
        // The true argument makes the name a prefix wildcard. The null argument means no focus
        // restriction.
        SortedSet<Team> teams = 
        	getActiveMatchedTeams(
        			nameStartsWith, 
        			true, 
        			siteId, 
        			careTypeCriteria, 
        			null, 
        			applyRoleBasedResultScoping,
        			includeAllSta3nTeams,
        			useDCPSelection);
        // filter drops closed teams and also teams the user may not edit for their care type. That
        // second drop happens only on this onlyOpen path, because filter is not called otherwise.
        if(onlyOpen) {
        	teams = this.filter(teams, onlyOpen);
        }
        
        CISSUser user = this.getCISSUserCached();
        // Users with the national admin or backup national coordinator role keep every team.
        // Everyone else loses each team whose care type maps to an "Assign Patient to ..."
        // permission they lack.
        if(filterForPatientAssignment && !CISSRoleType.NATIONAL_ADMIN.isAssignedToUser(user) && !CISSRoleType.BACKUP_NATIONAL_COORDINATOR.isAssignedToUser(user)) {
        	// An explicit Iterator is used so that iter.remove can drop teams from the sorted set
        	// while it is being walked.
        	Iterator<Team> iter = teams.iterator();
        	while(iter.hasNext()) {
        		Team team = iter.next();
        		// Primary care and primary care HBPC share the PC permission. Mental health and
        		// non-VA care each have their own, and any other code falls through to the
        		// Specialty permission.
        		if(CareType.CareTypeValue.PRIMARY_CARE.getCode().equals(team.getCareType().getCode()) || 
        				CareType.CareTypeValue.PRIMARY_CARE_HBPC.getCode().equals(team.getCareType().getCode()))
    			{
        			if(!this.checkAccessRoleOrPermissionReturnBoolean("Assign Patient to PC Team"))
    				{
    			 		iter.remove();
    				}
    			} else if(CareType.CareTypeValue.MENTAL_HEALTH_TREATMENT.getCode().equals(team.getCareType().getCode())) {
    				if(!this.checkAccessRoleOrPermissionReturnBoolean("Assign Patient to MH Team")) {
    			 		iter.remove();
    				}	
    			} else if(CareType.CareTypeValue.NON_VA_CARE.getCode().equals(team.getCareType().getCode())) {
    				if(!this.checkAccessRoleOrPermissionReturnBoolean("Assign Patient to NVA Care Team")) {
    			 		iter.remove();
    				}
    	    	} else {
        			if(!this.checkAccessRoleOrPermissionReturnBoolean("Assign Patient to Specialty Team")) {
        		 		iter.remove();
    				}	
        		}
        	}
        }
        
        // The DCP-selection flag decides whether each row also carries the team's direct-care
        // positions and providers.
        List<Map<String,Object>> results = this.getTeamResults(teams, useDCPSelection);
 
        result.put("teams", results);
        
		return result;
	}
	
	@GetMapping("/{teamId}")
	@PreAuthorize("hasAuthority('Read Team')")
	public Map<String,Object> getTeam(
			@PathVariable(required=true) long teamId,
			@RequestParam(required=false, defaultValue="false") boolean includeCommonData,
			HttpServletRequest request)
	throws ServiceException {
		
        Map<String,Object>result = getDefaultResult();
        if(!isSessionOk(result)) {
        	return result;
        }
        
        
        // The command is built in the current user's time zone. Its timeline command is cleared
        // because only the team itself is being shown.
        TeamDetailsCommand command = new TeamDetailsCommand(SecurityUtil.getCurrentUser().getTimeZone().toZoneId());
        command.setTimelineCommand(null);
        
        getSiteContext();
        
        // findRequiredByPrimaryKey is used, so an unknown id is reported by the DAO rather than
        // returning an empty form.
        Team teamFound = teamDAO.findRequiredByPrimaryKey(teamId);
        command.setTeam(teamFound);
        
        result.put("teamDetailsForm", command);
        
        if(teamFound != null) {
        	result.put(
        			"teamHasModelToReconcileWith",
        			modelPositionService.hasModelToReconcileWith(teamFound));
        	// Passes the four Update permission names, one for each care-type group, while
        	// getTeamPositions passes the Create names to the same helper.
        	updateStationAndModelForTeamIfNecessary(
        			teamFound, request, result, 
        			"Update PC Team", "Update MH Team", "Update Specialty Team", "Update NVA Care Teams");
        	// Adds "capaWorksheet" only when the team's capacity calculation type is MODELED.
        	this.addCapacityWorksheetIfNecessary(result, teamFound);
        }
        
        // editable follows the same care-type to permission mapping as the update checks. For
        // example, a mental health team is editable only with "Update MH Team".
        boolean editable = true;
        if(CareType.CareTypeValue.PRIMARY_CARE.getCode().equals(teamFound.getCareType().getCode()) || 
				CareType.CareTypeValue.PRIMARY_CARE_HBPC.getCode().equals(teamFound.getCareType().getCode()))
		{
			editable = this.checkAccessRoleOrPermissionReturnBoolean("Update PC Team");
		} else if(CareType.CareTypeValue.MENTAL_HEALTH_TREATMENT.getCode().equals(teamFound.getCareType().getCode())) 
		{
			editable = this.checkAccessRoleOrPermissionReturnBoolean("Update MH Team");
		} else if(CareType.CareTypeValue.NON_VA_CARE.getCode().equals(teamFound.getCareType().getCode())) 
		{
			editable = this.checkAccessRoleOrPermissionReturnBoolean("Update NVA Care Teams");
		} else
		{
			editable = this.checkAccessRoleOrPermissionReturnBoolean("Update Specialty Team");
		}
				
        this.setObjectManipulationProhibited(result, !editable);
        
        if(editable) {
        	// Asks for one row, at offset 0 with limit 1, and with no date criteria, so any
        	// current or past assignment makes the list non-empty. This is just enough to answer
        	// the TEAM_HAS_PATIENT_ASSIGNMENTS flag.
        	List<PatientAssignment> patientAssignments = 
        		this.getPatientAssignmentsForTeam(teamId, null, 0, 1, null, null, null);
        	Map<String,Object> messageMap = this.getResultMessageMap(result);
			// The flag goes into the result's message map, and it is only computed for users who
			// may edit the team.
			messageMap.put("TEAM_HAS_PATIENT_ASSIGNMENTS", !patientAssignments.isEmpty());
        }
        
		return result;
	}
	
	@GetMapping("/{teamId}/position")
	@PreAuthorize("hasAuthority('Read Team')")
	public Map<String,Object> getTeamPositions(
			@PathVariable(required=true) long teamId,
			HttpServletRequest request)
	throws ServiceException {
		
        Map<String,Object>result = new HashMap<>();
        if(!isSessionOk(result)) {
        	return result;
        }
        
        getSiteContext();
        
        // The timeline association is prefetched because isPositionCreationAllowed reads the
        // team's timeline at the end.
        Team team = teamDAO.findByPrimaryKey(
        		teamId, 
        		new QueryCustomization(TeamAssociationFieldType.TIMELINE));
        
        // A missing team yields a failure with the message "Team not found." and no position data.
        if(team == null) {
        	this.addFailure(result, "");
        	this.addSingleMessage(result, "ERROR", "Team not found.");
        	return result;
        }
        
        result.put(
    			"teamHasModelToReconcileWith",
    			modelPositionService.hasModelToReconcileWith(team));
        updateStationAndModelForTeamIfNecessary(
    			team, request, result,
    			"Create PC Team", "Create MH Team", "Create Specialty Team", "Create NVA Care Teams");
        
        Collection<StaffAssignment> assignments =
        	team.getStaffAssignmentsForCriteria(null, ZonedDateTime.now(), null, 
        			null, null, null);
        
        Map<Long,StaffAssignment> assignmentsByPositionId = new HashMap<>();
        
        for(StaffAssignment sa : assignments) {
        	assignmentsByPositionId.put(sa.getPosition().getId(), sa);
        }
        
        List<PositionPreceptorPreceptee> ppps = new ArrayList<>();
        
        // The model team is looked up by care type, focus and institution, and isDeletable uses it
        // to decide whether a position's role is required.
        ModelTeam modelTeam = 
        	modelPositionService.getModelTeam(
        			team.getCareType(), 
        			team.getFocus(), 
        			team.getInstitution());
        
        // Every criteria argument except the team id is null, so this counts all assignments the
        // team has ever had, active or not. Any count above zero blocks ordinary deletion of
        // positions.
        int patientAssignmentCount =
        	patientAssignmentDAO.countAssignmentsForCriteria(
        			null, null, team.getId(), null, null, null, null, 
        			null, null, null, null);
        boolean teamHasPatientAssignmentHistory = patientAssignmentCount > 0;
        
        // A user with "Data Cleanup" may delete any position, whatever the history, model or
        // station rules below say.
        boolean userHasDataCleanupPermission =
        	SecurityUtil.hasPermission("Data Cleanup");
        
        // Preceptor and preceptee assignments for every position on the team are fetched in one
        // call as of now and keyed by position id.
        Map<Long,PositionPreceptorSearchResult> ppAssignments =
        	preceptorAssignmentDAO.findByPositionsAndDate(
        			PersistenceUtil.translateObjectsToIds(team.getPositions()),
        			ZonedDateTime.now());
        
        List<PositionAndStaffAssignment> dcps = null;
        
        // Direct-care positions are fetched only for plain primary care teams. The query covers a
        // single team id, so the map holds at most one list and the first value is that team's
        // list.
        if(CareType.CareTypeValue.PRIMARY_CARE.getCode().equals(team.getCareType().getCode())) {
	        List<Long> teamIds = new ArrayList<>();
	        teamIds.add(Long.valueOf(teamId));        
	        Map<Long,List<PositionAndStaffAssignment>> primaryCareDCPAssignments =
	        	positionDAO.findDirectCarePositionsAndOptionalStaffAssignmentsForPrimaryCareTeamsAsOfDate(ZonedDateTime.now(), teamIds);
	        
	        if(!primaryCareDCPAssignments.isEmpty()) {
	        	dcps = primaryCareDCPAssignments.values().iterator().next();
	        }
        }
        
		for(Position position : team.getSortedPositions()) {
			PositionPreceptorPreceptee ppp =
				new PositionPreceptorPreceptee(
						position, 
						position.getCurrentStaffAssignment());
			
			// A count is stored only for currently active primary care positions whose role is a
			// direct care provider. Every other row gets null rather than zero.
			if(position.isCurrentlyActive()) {
				if(position.getTeam().getCareType().isPrimaryCare()) {
					if(isPositionPcpAp(position)) {
						// Counts the position's ACTIVE patient assignments as of now.
						int activeCount =
							patientAssignmentDAO.countAssignmentsForPositionAsOfDate(
									position.getId().longValue(), 
									ZonedDateTime.now(), 
									LookupCriteria.is(PatientAssignmentStatus.PatientAssignmentStatusType.ACTIVE), 
									null, 
									true);
						ppp.setCurrentlyAssignedPatients(new Long(activeCount));
					} else {
						ppp.setCurrentlyAssignedPatients(null);
					}
				} else {
					ppp.setCurrentlyAssignedPatients(null);
				}
			} else {
				ppp.setCurrentlyAssignedPatients(null);
			}
			
			PositionPreceptorSearchResult ppAssignment = 
				ppAssignments.get(position.getId());
			if(ppAssignment != null) {
				// The preceptor name is filled from the search result only when the row does not
				// already have one. Any failure while reading the name leaves it unset instead of
				// failing the request.
				if(ppAssignment.getPreceptor() != null && ppp.getPreceptorName() == null) {
					try {
						ppp.setPreceptorName(ppAssignment.getPreceptor().getStaff().getDisplayNameLastFirst());
					} catch(Exception e2) {/*NO-OP*/}
				}
				try {
					// Preceptee display names are joined with a bare comma and no space. A failure
					// part way through leaves the preceptee name unset.
					StringBuilder sb = new StringBuilder();
					for(StaffAssignment sa : ppAssignment.getPreceptees()) {
						sb.append((sb.length() > 0) ? "," : "").
							append(sa.getStaff().getDisplayNameLastFirst());
					}
					ppp.setPrecepteeName(sb.toString());
				} catch (Exception e2) {}
			}
			
			// A position is deletable with Data Cleanup permission. Otherwise it needs no patient
			// assignment history on the team, a role that the model does not require, and a site
			// context station that passes isTestedStationSameOr3DParent against the team's
			// station.
			ppp.setDeletable(
					userHasDataCleanupPermission ||			
					(!teamHasPatientAssignmentHistory &&
							isDeletable(position, modelTeam) &&
							StationsUtil.isTestedStationSameOr3DParent(cissSession.getSiteContext().getCode(), team.getInstitution().getCode())));
			ppp.setPosition(position);
			
			ppp.setDirectCareProvider(false);
			
			// Scans the team's direct-care list for this position id. When dcps is null, which is
			// every non-primary-care team, the flag stays false.
			if(dcps != null) {
				for(PositionAndStaffAssignment psas : dcps) {
					if(psas.getPositionId() == position.getId().longValue()) {
						ppp.setDirectCareProvider(true);
						break;
					}
				}
			}
			
			ppps.add(ppp);
		}
		
		// The role order comes from the care type's team-role configuration, so the same roles can
		// sort differently under different care types.
		final Comparator<TeamRole> teamRoleComparator =
			careTypeTeamRoleDAO.getTeamRoleComparatorForCareType(
					team.getCareType().getLookupType());
		
		Collections.sort(
				ppps,
				new Comparator<PositionPreceptorPreceptee>() {
					
					@Override
					public int compare(
							PositionPreceptorPreceptee o1, 
							PositionPreceptorPreceptee o2) {
						// Ties on team role fall back to comparing staff. CompareToBuilder ranks a
						// null before a non-null, so vacant positions sort ahead of staffed ones
						// that have the same role.
						int result =						
							teamRoleComparator.compare(
									o1.getPosition().getTeamRole(), 
									o2.getPosition().getTeamRole());
						if(result != 0) {
							return result;
						}
						StaffAssignment sa1 = o1.getStaffAssignment();
						StaffAssignment sa2 = o2.getStaffAssignment();
						
						return new CompareToBuilder().append(
								sa1 == null ? null : sa1.getStaff(), 
								sa2 == null ? null : sa2.getStaff()).
							toComparison();
					}
					
				});
        
        result.put("positionPreceptorPreceptees", ppps);
        result.put("team", team);
        result.put("modelTeam", modelTeam);
        // Creation is allowed when the team is active now or has a reactivation due in the future,
        // the same test used for reconciliation.
        result.put("positionCreationAllowed", isPositionCreationAllowed(team));
        
		return result;
	}
	
	@GetMapping("/referenceData")
	@PreAuthorize("hasAuthority('Read Team')")
	public Map<String,Object> getTeamReferenceData(
			@RequestParam(required=false) Long teamId,
			HttpServletRequest request)
		throws ServiceException {
		
        Map<String,Object>result = new HashMap<>();
        if(!isSessionOk(result)) {
        	return result;
        }
        
        this.createTeamReferenceData(
        		result,
        		this.getCurrentInstitutionWithoutParent(), 
        		teamId,
        		true);
        
		return result;
	}
	
	@GetMapping("/primaryCareIntensity")
	@PreAuthorize("hasAuthority('Update Primary Care Intensity')")
	public Map<String,Object> getPrimaryCareIntensity()
	throws ServiceException {
		
		Map<String,Object>result = new HashMap<>();
        if(!isSessionOk(result)) {
        	return result;
        }
        
        VAFacility facility = getSiteContext();
        String facilityCode = facility.getCode();
        
        Institution institution = institutionDAO.findByStationNumber(facilityCode);
        
        PrimaryCareIntensity pci = pciService.getPrimaryCareIntensity(institution);
        result.put("primaryCareIntensity", pci);
		
		return result;
	}
	
	@PostMapping("/primaryCareIntensity")
	@PreAuthorize("hasAuthority('Update Primary Care Intensity')")
	public Map<String,Object> setPrimaryCareIntensity(
			@ModelAttribute PrimaryCareIntensityCommand command,
			BindingResult validationResult
			)
	throws ValidationException, ServiceException {
		
        Map<String,Object>result = new HashMap<>();
        if(!isSessionOk(result)) {
        	return result;
        }
        
        VAFacility facility = getSiteContext();
        Institution institution = institutionDAO.findByStationNumber(facility.getCode());
        PrimaryCareIntensity pci = pciService.getPrimaryCareIntensity(institution);
        
        // With no stored intensity, a new one tied to the institution is built so the validator
        // has an object to check.
        if(pci == null) {
        	pci = new PrimaryCareIntensity();
        	pci.setInstitution(institution);
        }
        // Rounds half up to two decimals, so 0.456 becomes 0.46 and 0.5 becomes 0.50.
        pci.setIntensity(new BigDecimal(command.getIntensity()).setScale(2, RoundingMode.HALF_UP));
        
		pciFormValidator.validate(pci, validationResult, true);
		boolean hasErrors = validationResult.hasErrors();
		
		if(hasErrors) {
			// The key "dataVlidationErrors" is read as is by the client, so a different spelling
			// would not be seen.
			result.put("dataVlidationErrors", validationResult.getFieldErrors());
		} else{
			try {
				// Only the rounded intensity value and the institution go to the service, not the
				// pci object built above.
				pciService.updatePrimaryCareIntensity(institution, pci.getIntensity());
				String pciUpdateSuccessMessage = messageSource.getMessage("pci.update.success", new Object[]{},Locale.getDefault());
				this.addSuccess(result, pciUpdateSuccessMessage);
			} catch(ServiceValidationException e) {
				this.populateServiceValidationExceptionInfo(e, result);
			}
		}
		
		return result;
	}
	
	@GetMapping("/modelCapacityReferenceData")
	@PreAuthorize("hasAnyAuthority('Read Model Configuration','Create Model Configuration')")
	public Map<String,Object> getModelCapacityReferenceData() {
		
		Map<String,Object>result = new HashMap<>();
        if(!isSessionOk(result)) {
        	return result;
        }
        
		ArrayList<CareType.CareTypeValue> exclusionListOfCareTypes = new ArrayList<>();
		SortedSet<CareType> careTypeList = null;
		// The helper fills the exclusion list from the current user's permissions. An empty list
		// means nothing is excluded.
		SecurityUtil.populateCareTypeExclusionListBasedOnUserPermissions(exclusionListOfCareTypes);
		// The two-argument findAllSorted is used only when there is something to exclude.
		if(exclusionListOfCareTypes.size()>0) {
			careTypeList = careTypeDAO.findAllSorted(Boolean.valueOf(true),exclusionListOfCareTypes);
		} else {
			careTypeList = careTypeDAO.findAllSorted(Boolean.valueOf(true));
		}
		
		List<ModelCapacityCareTypeCommand> resultList = new LinkedList<>();
		for (CareType ct : careTypeList) {
		    if (ct.getLookupType().isSupportsStationLevelCapacityEntry()) {
		    	ModelCapacityCareTypeCommand command = new ModelCapacityCareTypeCommand();
		    	command.setActive(ct.isActive());
		    	command.setCode(ct.getCode());
		    	command.setDescription(ct.getDescription());
		    	command.setName(ct.getName());
		    	command.setSortOrder(ct.getSortOrder());
		        resultList.add(command);
		    }
		}
		
		result.put("careTypeList", resultList);
		
		return result;
	}
	
	@GetMapping("/modelCapacity")
	public Map<String,Object> getModelCapacityReferenceData(@RequestParam(required=true) String careTypeCode) {
		
		Map<String,Object>result = new HashMap<>();
        if(!isSessionOk(result)) {
        	return result;
        }
		
		if (CareType.CareTypeValue.PRIMARY_CARE.getCode().contentEquals(careTypeCode)) {
			this.getPcModelCapacityData(result);
		} else {
			this.getModelCapacityData(careTypeCode, result);
		}
		
		// The result map is passed to ensureObjectHidrated before it is returned.
		this.ensureObjectHidrated(result);
		
		return result;
	}

	@PostMapping("/modelCapacity")
	@PreAuthorize("hasAuthority('Create Model Configuration')")
	public Map<String,Object> setModelCapacity(
			@ModelAttribute PanelSizeAdjustmentCommand command,
			BindingResult br)
	throws ValidationException {
		
		Map<String,Object>result = new HashMap<>();
        if(!isSessionOk(result)) {
        	return result;
        }
		
		// The institution is the current one without its parent, so the adjustment is stored at
		// this station's own level.
		Institution institution = getCurrentInstitutionWithoutParent();
		CareType careType =
        	this.pcmmTerminologyService.getByCode(CareType.class, command.getTeamCareTypeCode());
		
		command.setInstitution(institution);
		command.setCareType(careType);
		// The team* values from the form are copied into the fields that the validator and the
		// service read.
		command.setBaseModelPanelSize(command.getTeamBaseModelPanelSize());
		command.setAdjustedModelPanelSize(command.getTeamAdjustedModelPanelSize());
		
		this.panelSizeAdjustmentValidator.validate(command, br, true);
        boolean hasErrors = br.hasErrors();
        
        if(hasErrors) {
        	this.populateErrorMessagesFromValidator(br, result);
		} else {
			// Only the adjusted size is sent to the service. The base size is used solely by
			// validation.
			Long adjustedPanelSize = command.getAdjustedModelPanelSize();
			try {
				PanelSizeAdjustment psa =
					panelSizeAdjustmentService.updatePanelSizeAdjustment(
							adjustedPanelSize, 
							institution, 
							careType);
				// The history and the success message are added only when the service returns an
				// adjustment. A null return leaves the map with neither.
				if (psa != null) {
					SortedSet<PanelSizeAdjustmentHistoryEntry> historyEvents =
						panelSizeAdjustmentHistoryDAO.findAllSortedEvents(
								psa.getId());
					result.put("sizeAdjustmentHistory", historyEvents);
					this.addSuccess(result, psa);
					String panelSizeUpdateSuccessMessage =
						messageSource.getMessage(
								"panel.modelsize.adjustment.update.success", 
								new Object[]{},
								Locale.getDefault());
					this.addSingleMessage(
							result, 
							"panel.modelsize.adjustment.update.success", 
							panelSizeUpdateSuccessMessage);
				}
			} catch(ServiceValidationException sve) {
				this.populateServiceValidationExceptionInfo(sve, result);
			}
		}
		return result;
	}
	
	@GetMapping("/modelTeamReferenceData")
	@PreAuthorize("hasAnyAuthority('Read Model Configuration','Create Model Configuration')")
	public Map<String,Object> modelPositionsSearch() {
		
		Map<String,Object>result = new HashMap<>();
        if(!isSessionOk(result)) {
        	return result;
        }
		
		ArrayList<String> existingRoleCodes = new ArrayList<>();
		createModelTeamReferenceData(result, existingRoleCodes);
		
		return result;
	}
	
	@GetMapping("/modelTeam")
	@PreAuthorize("hasAuthority('Read Model Configuration')")
	public Map<String,Object> searchModelTeamPositions(
			@RequestParam(required=false) Long careTypeId,
			@RequestParam(required=false) Long focusId,
			@RequestParam(required=false) Long institutionId) 
	throws ServiceException {
		
		Map<String,Object>result = new HashMap<>();
        if(!isSessionOk(result)) {
        	return result;
        }
		
		ModelTeam modelTeam = null;
		CareType careType = null;
		Focus focus = null;
		Institution institution = null;
		if(careTypeId != null) {
			careType = careTypeDAO.findByPrimaryKey(careTypeId.longValue());
			if(focusId != null) {
				focus = focusDAO.findByPrimaryKey(focusId.longValue());
			}
			// Loading an institution triggers a station access check for its station number before
			// the model team lookup.
			if(institutionId != null) {
				institution = institutionDAO.findByPrimaryKey(institutionId.longValue());
				this.checkStationAccessGranted(institution.getStationNumber());
			}
			modelTeam = modelTeamDAO.findModelTeam(careType, focus, institution);
			// A model team with no positions is reported the same way as no model team at all.
			if(modelTeam != null && !modelTeam.getModelTeamPositions().isEmpty()) {
				result.put("modelTeam", modelTeam);
			} else {
				result.put("noResultsMessage", "No model roles could be found for the selected care type, focus and station.");
			}
		}
		// nationalModel is true whenever no institution was given, whether or not a model team was
		// found.
		result.put("nationalModel", Boolean.valueOf(institution == null));
		return result;
	}
	
	@GetMapping("/modelTeamPosition/{modelTeamPositionId}")
	@PreAuthorize("hasAuthority('Create Model Configuration')")
	public Map<String,Object> getModelTeamPosition(
			@PathVariable(required=true) Long modelTeamPositionId)
			throws ServiceException {
		
		Map<String,Object>result = new HashMap<>();
        if(!isSessionOk(result)) {
        	return result;
        }
		
		ModelTeamPosition mtp = modelTeamPositionDAO.findByPrimaryKey(modelTeamPositionId.longValue());
		if(mtp == null) {
			this.addFailure(result, "Not found.");
		} else {
			ModelTeam mt = mtp.getModelTeam();
			if(mt.getInstitution() != null) {
				this.checkStationAccessGranted(mt.getInstitution().getStationNumber());
			}
			
			result.put("modelTeamPosition", mtp);
			result.put("modelTeam", mt);
			
			this.addSuccess(result, true);
		}
		
		return result;
	}
	
	@GetMapping("/modelTeamPosition")
	@PreAuthorize("hasAuthority('Create Model Configuration')")
	public Map<String,Object> buildModelTeamPosition(
			@RequestParam(required=true) Long institutionId,
			@RequestParam(required=true) Long careTypeId,
			@RequestParam(required=false) Long focusId,
			@RequestParam(required=false) Long teamRoleId,
			@RequestParam(required=false, defaultValue="false") Boolean required
			
) {
		
		Map<String,Object>result = new HashMap<>();
        if(!isSessionOk(result)) {
        	return result;
        }
		
		SecurityUtil.getCurrentUser();
		ModelTeam mt = null;
		ModelTeamPosition mtp = null;
		mtp = new ModelTeamPosition();
		mtp.setRequired(required);
		if(teamRoleId != null) {
			mtp.setTeamRole(teamRoleDAO.findByPrimaryKey(teamRoleId.longValue()));
		}
		mtp.setRequired(required);
		CareType careType = null;
		Focus focus = null;
		Institution institution = null;
		if(careTypeId != null) {
			careType = careTypeDAO.findByPrimaryKey(careTypeId.longValue());
		}
		if(focusId != null) {
			focus = focusDAO.findByPrimaryKey(focusId.longValue());
		}
		if(institutionId != null) {
			institution = institutionDAO.findByPrimaryKey(institutionId.longValue());
		}
		// A null focus or institution is passed as null, so the lookup can match a model without
		// focus or without station.
		mt = modelTeamDAO.findModelTeam(careType, focus, institution);
		
		if(mt == null) {
			mt = new ModelTeam();
			mt.setCareType(careType);
			mt.setFocus(focus);
			mt.setInstitution(institution);
		}
		mtp.setModelTeam(mt);
		
		result.put("modelTeamPosition", mtp);
		result.put("modelTeam", mt);
		
		return result;
	}
	
	@PostMapping("/modelTeamPosition")
	@PreAuthorize("hasAuthority('Create Model Configuration')")
	public Map<String,Object> createUpdateModelTeamPosition(
			@ModelAttribute ModelTeamPositionCommand command,
			BindingResult br)
	throws ServiceException {
		
		Map<String,Object> result = new HashMap<>();
        if(!isSessionOk(result)) {
        	return result;
        }
		
		// The map built above serves only the session check. The internal method creates and
		// returns its own map.
		return this.createOrUpdateModelTeamPositionInternal(command, null);
	}
	
	@PostMapping("/modelTeamPosition/{modelTeamPositionId}")
	@PreAuthorize("hasAuthority('Create Model Configuration')")
	public Map<String,Object> createUpdateModelTeamPosition(
			@ModelAttribute ModelTeamPositionCommand command,
			BindingResult br,
			@PathVariable(required=true) long modelTeamPositionId)
	throws ServiceException {
		
		Map<String,Object> result = new HashMap<>();
        if(!isSessionOk(result)) {
        	return result;
        }
		
		// Same as the create endpoint except that the path id makes the internal method update the
		// existing position.
		return this.createOrUpdateModelTeamPositionInternal(command, modelTeamPositionId);
	}

	@DeleteMapping("/modelTeamPosition/{modelTeamPositionId}")
	@PreAuthorize("hasAuthority('Create Model Configuration')")
	public Map<String,Object> deleteModelTeamPosition(
			@PathVariable(required=true) Long modelTeamPositionId)
			throws ServiceException {
		
		Map<String,Object>result = new HashMap<>();
        if(!isSessionOk(result)) {
        	return result;
        }
		
		ModelTeamPosition mtp = modelTeamPositionDAO.findByPrimaryKey(modelTeamPositionId.longValue());
		if(mtp == null) {
			this.addFailure(result, "Not found.");
		} else {
			if(mtp.getModelTeam().getInstitution() != null) {
				this.checkStationAccessGranted(mtp.getModelTeam().getInstitution().getStationNumber());
			}
			modelPositionService.deleteModelPosition(
					modelTeamPositionId, SecurityUtil.getCurrentUser());
			this.addSuccess(result, true);
		}
		
		return result;
	}

	@PostMapping
	@PreAuthorize("hasAnyAuthority('Create PC Team','Create MH Team','Create Specialty Team','Create NVA Care Teams')")
	public Map<String,Object> createTeam (
			@ModelAttribute TeamDetailsCommand command,
			BindingResult br,
			@RequestParam(required=false, defaultValue="n") String reconOption,
			HttpServletRequest request)
	throws ServiceException, ValidationException {
		
		Map<String,Object>result = new HashMap<>();
        if(!isSessionOk(result)) {
        	return result;
        }
        
        // Binding errors end the request before anything is read or checked.
        if (br.hasErrors()){
        	this.populateErrorMessagesFromValidator(br, result);
        	return result;
        } else {
        	result.put("commandObjectName", "createCommand");
        }
        UserPrincipal<?> currentUser = SecurityUtil.getCurrentUser();
		
		// The command is sanitized before any of its fields are copied onto the new team.
		command.sanitize();
		
		Team team = new Team();
		team.setId(command.getTeamId());
		team.setName(command.getTeamName());
		Institution institution = institutionDAO.findByPrimaryKey(command.getTeamInstitutionId().longValue());
		// Station access is checked before the care type is resolved, so a user without access to
		// the station never reaches the permission check.
		this.checkStationAccessGranted(institution.getStationNumber());
		team.setInstitutionAndSta3n(institution);
		team.setCareType(this.pcmmTerminologyService.getByCode(CareType.class, command.getTeamCareTypeCode()));
        // On top of the any-of check in @PreAuthorize, this applies the create permission that
        // matches the chosen care type.
        this.checkTeamCreateAuthority(team.getCareType());
		if(command.getTeamFocusId() != null) {
			team.setFocus(
					this.pcmmTerminologyService.
						getById(Focus.class, command.getTeamFocusId()));
		}
		if(command.getTeamFocus2Id() != null){
			team.setFocus2(
					this.pcmmTerminologyService.
						getById(Focus.class, command.getTeamFocus2Id()));
		}
		team.setDescription(command.getTeamDescription());
		// A missing closed flag means the team starts open.
		team.setTeamClosed(command.getTeamTeamClosed() == null ? false : command.getTeamTeamClosed().booleanValue());
		team.setAllowOverride(command.isTeamAllowOverride())	;
		team.setCapacityOverride(command.getTeamCapacityOverride());
		team.setCapacityOverrideReason(command.getTeamCapacityOverrideReason());
		if (command.getTeamModeledCapacity() != null) {
		   team.setModeledCapacity(command.getTeamModeledCapacity());
		}
		
		command.setTeam(team);
		
		// The timeline command is built in the JVM default zone, but its effective date is then
		// translated into the user's time zone.
		TimelineCommand timelineCommand = new TimelineCommand(ZoneId.of(TimeZone.getDefault().getID()));
		
		//-- translate the effective date using the user's time zone
		ZonedDateTime translatedEffectiveDate = DateUtils
			.zonedDateTime2UserZone(command.getTimelineCommandEffectiveDate(), this.getCISSUserCached().getTimeZone());
		timelineCommand.setEffectiveDate(translatedEffectiveDate);
		
		PCMMStatus.PCMMStatusType statusType = PCMMStatus.PCMMStatusType.getByCode(command.getTimelineCommandStatusCode());
		timelineCommand.setStatus(statusType);
		
		timelineCommand.setReasonCode(command.getTimelineCommandReasonCode());
		
		command.setTimelineCommand(timelineCommand);
		
		// Without an allowed override, the capacity override values are cleared.
		if (team.isAllowOverride() == false){
		    team.setCapacityOverride(null);
		    team.setCapacityOverrideReason(null);
		    }
		
		// Validation runs on the assembled command after the override fields may have been
		// cleared, so cleared values are not validated.
		teamFormValidator.validate(command, br, false, "team");
		boolean hasErrors = br.hasErrors();
		
		Team persistentTeam = null;
		if(!hasErrors) {
			final TimelineCommand tc = command.getTimelineCommand();
			final Team newTeam = team;
			final UserPrincipal<?> finalUser = currentUser;
			final Long institutionId = institution.getId();
			final Map<String,Object> finalResult = result;
			
			TransactionTemplate transactionTemplate = new TransactionTemplate(tm);
			// REQUIRES_NEW gives the create its own transaction, which the callback can mark
			// rollback-only without throwing.
			transactionTemplate.setPropagationBehavior(TransactionTemplate.PROPAGATION_REQUIRES_NEW); 
			Throwable t = null;
			// The callback returns a Throwable instead of throwing it. The catch covers failures
			// raised by execute itself, such as a failed commit.
			try {
				t = transactionTemplate.execute(
						this.getTransactionCallbackForCreateTeam(
								newTeam, 
								institutionId, 
								tc.getEffectiveDate(), 
								LookupUtil.getByCode(TeamStatusChangeReason.TeamStatusChangeReasonType.class, tc.getReasonCode()), 
								tc.getStatus(), 
								finalUser,
								finalResult));
			} catch(Throwable t1) {
				t = t1;
			}
			// Validation failures inside the callback are already in the result and return null.
			// Only other failures reach this rethrow.
			if(t != null) {
				throw new ServiceException(t);
			}
		}else {
			this.populateErrorMessagesFromValidator(br, result);
		}
		return result;
	}
	
	/**
	 * Builds the callback that creates the team, reconciles it with its model when it is active or
	 * due to reactivate, and fills the result. It returns null after success or after a reported
	 * validation failure, and returns any other Throwable after marking the transaction
	 * rollback-only.
	 */
	private TransactionCallback<Throwable> getTransactionCallbackForCreateTeam(
			final Team team,
			final long institutionId,
			final ZonedDateTime effectiveDate,
			final TeamStatusChangeReason.TeamStatusChangeReasonType createReason,
			final PCMMStatus.PCMMStatusType teamStatus,
			final UserPrincipal<?> currentUser,
			final Map<String,Object> result) {
		return
			new TransactionCallback<Throwable>() {
				@Override
				public Throwable doInTransaction(TransactionStatus status) {
					try {
						// The service receives the institution id, effective date, reason and
						// status from the first timeline entry, and null as its last argument.
						Team persistentTeam = 
							teamService.createNewTeam(
									team, 
									institutionId, 
									effectiveDate, 
									createReason,
									teamStatus,
									currentUser, 
									null);
						
						List<PositionReconResult> positionsCreatedDuringReconcile = new ArrayList<>();
						
						// Reconciliation is skipped for teams that are neither active now nor due
						// to reactivate.
						if(shouldTeamBeReconciled(persistentTeam)) {
							try {
								positionsCreatedDuringReconcile =
									modelPositionService.
										reconcileTeamWithModel(
												persistentTeam, 
												true, 
												currentUser, 
												true);
							} catch (ServiceValidationException e) {
								// A reconcile failure rolls back the whole transaction, team
								// creation included. The validation message is put into the result
								// and null is returned, so the caller raises no exception.
								status.setRollbackOnly();
								
								log.error("A problem was encountered reconciling the team " + 
										persistentTeam.getName() + " at station " + 
										persistentTeam.getInstitution().getDisplayName() + 
										" against its associated " + ModelTeam.class.getSimpleName(), 
										e);
								
								populateServiceValidationExceptionInfo(e, result);
								return null;
							}
						}
						
						// The message key tells whether reconciling created positions. The created
						// positions are returned under "positionsCreatedDuringReconcile".
						if(!positionsCreatedDuringReconcile.isEmpty()) {
							result.put("positionsCreatedDuringReconcile", positionsCreatedDuringReconcile);
							addSingleMessage(
									result, "team.create.recon.success", null);
						} else {
							addSingleMessage(
									result, "team.create.success", null);
						}
						addSuccess(result, new Boolean(true));
						result.put("createdTeamId", persistentTeam.getId());
						
						if(persistentTeam != null) {
							// The team is read again by id before the worksheet is built, and
							// "createdTeamId" and "createdTeam" are set as well.
							Team reattachedTeam = 
								teamDAO.findRequiredByPrimaryKey(persistentTeam.getId().longValue());
							addCapacityWorksheetIfNecessary(result, reattachedTeam);
						}
						
						result.put("createdTeam", persistentTeam);
						
						ensureObjectHidrated(result);
						
						return null;
					} catch(ServiceValidationException sve) {
						populateServiceValidationExceptionInfo(sve, result);
						status.setRollbackOnly();
						return null;
					} catch(Throwable t) {
						status.setRollbackOnly();
						return t;
					}
				}
			};
	}

	@PostMapping("/{teamId}")
	@PreAuthorize("hasAnyAuthority('Update PC Team','Update MH Team','Update Specialty Team','Update NVA Care Teams')")
	public Map<String,Object> updateTeam (
			@ModelAttribute TeamDetailsCommand command,
			BindingResult br,
			@PathVariable(required=true) Long teamId,
			@RequestParam(required=false, defaultValue="n") String reconOption,
			HttpServletRequest request)
	throws ServiceException, ValidationException	{
				
		Map<String,Object>result = new HashMap<>();
        if(!isSessionOk(result)) {
        	return result;
        }
        
        result.put("commandObjectName", "editCommand");
        
        UserPrincipal<?> currentUser = SecurityUtil.getCurrentUser();
        // The stored team is loaded before the binding check so its current care type can be used
        // for the permission check.
        Team team = teamDAO.findByPrimaryKey(command.getTeamId().longValue()); 
		if (br.hasErrors()){
	        this.populateErrorMessagesFromValidator(br, result);
	        return result;
	    }
        this.checkTeamUpdateAuthority(team.getCareType());
        CareType newCareType = this.pcmmTerminologyService.getByCode(CareType.class, command.getTeamCareTypeCode());
        // When the requested care type differs from the stored one, both must be allowed. This
        // stops a user from moving a team into or out of a care type they cannot update.
        if(newCareType != null) {
        	this.checkTeamUpdateAuthority(newCareType);
        }
		
		command.sanitize();

		TransactionTemplate transactionTemplate = new TransactionTemplate(tm);
		transactionTemplate.setPropagationBehavior(TransactionTemplate.PROPAGATION_REQUIRES_NEW); 
		Exception ex = null;
		try {
			ex = 
				transactionTemplate.execute(
						this.getTransactionCallbackForUpdateTeam(
								command, 
								br, 
								reconOption, 
								currentUser, 
								result));
		} catch (Exception e1) {
			ex = e1;
		}
		// A ValidationException from the callback is rethrown as is, while any other failure is
		// wrapped in a ServiceException.
		if(ex != null) {
			if(ex instanceof ValidationException) {
				throw (ValidationException)ex;
			} else {
				throw new ServiceException(ex);
			}
		}
		
		// CPRS header resync is flagged after the transaction rather than done on the fly
		Object needCprsResync = result.get("needCprsResync");
		// The callback sets "needCprsResync" only when the team name changed, the care type is
		// reflected in the header and the station's data is not marked searchEHR. The key is
		// removed so it never reaches the client.
		if(needCprsResync != null){
			// get rid of 'needCprsResync' from the result object    
			result.remove("needCprsResync");
			if((Boolean)needCprsResync){
				// try DB stored procedure first
				try {
					vistaPatientDAO.flagForCPRSHeaderSync(command.getTeamId());
				} catch (Exception e) {
					// fall back to the JMS queue
					commonEventsJMSService.flagForCprsHeaderUpdate(command.getTeamId());
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Builds the update callback. It reloads the team, checks station access, copies the form onto
	 * the team unless a station move is blocked by assignment history, validates, saves,
	 * recalculates model panel size when care type or focus changed, reconciles when asked, and
	 * writes messages into the result.
	 */
	private TransactionCallback<Exception> getTransactionCallbackForUpdateTeam(
			final TeamDetailsCommand command,
			final BindingResult br,
			final String reconOption,
			final UserPrincipal<?> currentUser,
			final Map<String,Object> result) {
		return
			new TransactionCallback<Exception>() {

				@Override
				public Exception doInTransaction(TransactionStatus status) {
					// The team is loaded again here so that it belongs to the new transaction.
					Team persistentTeam = teamDAO.findByPrimaryKey(command.getTeamId().longValue());
					Institution institution = 
						institutionDAO.findByPrimaryKey(command.getTeamInstitutionId().longValue());
					try {
						checkStationAccessGranted(String.valueOf(institution.getStationNumber()));
					} catch(ServiceException e) {
						// An access failure is returned before anything has changed, and the outer
						// method rethrows it wrapped.
						return e;
					}
					
			        // The old name, care type and both focuses are captured before the team is
			        // changed, so later steps can tell what changed.
			        String oldTeamName = persistentTeam.getName();
			        CareType oldCareType = persistentTeam.getCareType();
			        Focus oldFocus = persistentTeam.getFocus();
			        Focus oldFocus2 = persistentTeam.getFocus2();
			        boolean teamNameChanged = oldTeamName.equals(command.getTeamName())? false : true; 
					persistentTeam.setName(command.getTeamName());
					
					boolean stationChangeAllowed = true;
					
					// A station move is refused if the team has any patient assignment, current or
					// past. For example, one ended assignment gives a count of 1 and blocks the
					// move, while keeping the same station skips the count.
					if(persistentTeam.getInstitution().getId().longValue() != institution.getId().longValue()) {
						int totalPatientAssignmentCount =
							patientAssignmentDAO.countAssignmentsForCriteria(
									null, null, persistentTeam.getId(), null, null, null, null, 
									null, null, null, null);
						
						if(totalPatientAssignmentCount != 0) {
							stationChangeAllowed = false;
						}
					}
					
					if(stationChangeAllowed) {
						persistentTeam.setInstitutionAndSta3n(institution);
						// Care type, both focuses, description, closed flag and capacity fields
						// are only copied when the station change is allowed. Null focus ids clear
						// the focuses.
						persistentTeam.setCareType(
								pcmmTerminologyService.getByCode(CareType.class, command.getTeamCareTypeCode()));
						if(command.getTeamFocusId() != null) {
							persistentTeam.setFocus(
									pcmmTerminologyService.
										getById(Focus.class, command.getTeamFocusId()));
						} else {
							persistentTeam.setFocus(null);
						}
						if(command.getTeamFocus2Id() != null){
							persistentTeam.setFocus2(
									pcmmTerminologyService.
										getById(Focus.class, command.getTeamFocus2Id()));
						} else {
							persistentTeam.setFocus2(null);
						}
						persistentTeam.setDescription(command.getTeamDescription());
						persistentTeam.setTeamClosed(command.getTeamTeamClosed());
						persistentTeam.setAllowOverride(command.isTeamAllowOverride())	;
						persistentTeam.setCapacityOverride(command.getTeamCapacityOverride());
						persistentTeam.setCapacityOverrideReason(command.getTeamCapacityOverrideReason());
						if (command.getTeamModeledCapacity() != null) {
						   persistentTeam.setModeledCapacity(command.getTeamModeledCapacity());
						}
						
						command.setTeam(persistentTeam);
						
						// Same handling of the capacity override as on create.
						if(!persistentTeam.isAllowOverride()) {
						   persistentTeam.setCapacityOverride(null);
						   persistentTeam.setCapacityOverrideReason(null);
						}
					
						try {
							// A thrown ValidationException rolls back and is returned so the outer
							// method can rethrow it as is.
							teamFormValidator.validate(command, br, false, "team");
						} catch (ValidationException e) {
							status.setRollbackOnly();
							return e;
						}
						
						// Field errors roll back the changes already made to the team and are
						// reported in the result, with no exception.
						if (br.hasErrors()){
					        populateErrorMessagesFromValidator(br, result);
					        status.setRollbackOnly();
					        return null;
					    }

						try {
							Team updatedTeam = teamService.updateTeam(persistentTeam, command.getTeamInstitutionId(), 
									SecurityUtil.getCurrentUser(), null);

							String modelPanelSizeCalculationResult = "";
							// The model panel size is recalculated only when care type, focus or
							// second focus changed. For example, changing just the description
							// keeps the calculation result as an empty string.
							if(!oldCareType.getCode().equals(updatedTeam.getCareType().getCode()) || 
									!Focus.safeEquals(oldFocus, updatedTeam.getFocus()) || 
									!Focus.safeEquals(oldFocus2, updatedTeam.getFocus2())) {
								modelPanelSizeCalculationResult = 
									modelPanelSizeCalculationsService.calculateModelPanelSizeForTeamChanges(updatedTeam.getId());
							}
							
							// Reconciliation runs only when reconOption is "y" in any case. The
							// default "n" gives the plain update success message.
							if ("y".equalsIgnoreCase(reconOption)) {
								
								List<PositionReconResult> positionsCreatedDuringReconcile = new ArrayList<>();
								
								if(shouldTeamBeReconciled(updatedTeam)) {
									try {
										positionsCreatedDuringReconcile =
											modelPositionService.reconcileTeamWithModel(updatedTeam, true, SecurityUtil.getCurrentUser(), false);
									} catch (ServiceValidationException e) {
										log.error("A problem was encountered reconciling the team " + 
												persistentTeam.getName() + " at station " + 
												persistentTeam.getInstitution().getDisplayName() + 
												" against its associated " + ModelTeam.class.getSimpleName(), 
												e);
										// The new ServiceValidationException is caught by the
										// catch below, which rolls back the whole update, the
										// attribute changes included.
										throw new ServiceValidationException(
												"team.update.success.recon.failure");
									}
								}
								
								if(!positionsCreatedDuringReconcile.isEmpty()) {
									result.put(
											"positionsCreatedDuringReconcile", 
											positionsCreatedDuringReconcile);
									// The calculation result is appended after a space to the
									// success message arguments.
									addSingleMessage(result, "team.update.recon.success", " " +modelPanelSizeCalculationResult);
								} else {
									addSingleMessage(
											result, 
											"team.update.recon.noNewPositions", 
											" " + modelPanelSizeCalculationResult);
								}
							} else {
								addSingleMessage(result, "team.update.success", " " +modelPanelSizeCalculationResult);
							}
							
							addCapacityWorksheetIfNecessary(result, updatedTeam);
							addSuccess(result,new Boolean(true));
							
							// The team is read again and hydrated so that the response carries its
							// saved state.
							updatedTeam = teamDAO.findByPrimaryKey(command.getTeamId().longValue());
							ensureObjectHidrated(updatedTeam);
							result.put("updatedTeam", updatedTeam);
							// A header resync is requested only for a renamed team whose care type
							// is reflected in the header, and only when the station's data is not
							// marked searchEHR.
							if(teamNameChanged && persistentTeam.getCareType().isReflectedInCPRSHeader()) {
								VistaStationData vsd = vistaStationDataDAO.findByStationNumber(persistentTeam.getSta3n());
								if(!vsd.isSearchEHR()){
									result.put("needCprsResync", Boolean.valueOf(teamNameChanged));
								}
							}
						} catch(ServiceValidationException sve) {
							populateServiceValidationExceptionInfo(sve, result);
							status.setRollbackOnly();
						}
						return null;
					} else {
						// Any other attribute edits in the form are rolled back along with the
						// name.
						addFailure(result, "");
						addSingleMessage(result, "ERROR", "Station change is not permitted.");
						status.setRollbackOnly();
						return null;
					}
				}
			};
	}

	// Returns the team's status timeline, most recent event first.
	@GetMapping("/timeLineEvent")
	@PreAuthorize("hasAuthority('Read Team')")
	public Map<String,Object> teamStatusTimelineGet(
			@RequestParam(required=true) long teamId
		) {
		
		// Copying the timeline into a list lets it be reversed without changing the team's own
		// sorted set.
		Map<String,Object>result = new HashMap<>();
        if(!isSessionOk(result)) {
        	return result;
        }
		
		Team team = teamDAO.findRequiredByPrimaryKey(teamId, new QueryCustomization(TeamAssociationFieldType.TIMELINE));
		
		SortedSet<TeamStatusTimelineEvent> teamStatusEvents = team.getTimeline();
		List<TeamStatusTimelineEvent> teamStatusEventslist = new ArrayList<>(teamStatusEvents);
		Collections.reverse(teamStatusEventslist);
		result.put("timeLineEvent", teamStatusEventslist);
		
		return result;
		
	}
	
	@PostMapping("/timeLineEvent/{timeLineEventId}")
	@PreAuthorize("hasAnyAuthority('Update PC Team','Update MH Team','Update Specialty Team','Update NVA Care Teams')")
	public Map<String,Object> teamStatusTimelineUpdate(
			@ModelAttribute TimelineCommand command,
			BindingResult br,
			@PathVariable(required=true) long timeLineEventId
			)
	throws ServiceException {
		
		Map<String,Object>result = new HashMap<>();
        if(!isSessionOk(result)) {
        	return result;
        }
		
        command.setId(Long.valueOf(timeLineEventId));
		if(command.getId() == null) {
			throw new ServiceException("Timeline event id is null.");
		}
		
		// The event is loaded first only to find its team's care type for the permission check.
		TeamStatusTimelineEvent event = teamStatusTimelineEventDAO.findRequiredByPrimaryKey(timeLineEventId);
		this.checkTeamUpdateAuthority(event.getTeam().getCareType());
		
		//-- translate the effective date using the user's time zone
		ZonedDateTime translatedEffectiveDate = DateUtils
			.zonedDateTime2UserZone(command.getEffectiveDate(), this.getCISSUserCached().getTimeZone());
		command.setEffectiveDate(translatedEffectiveDate);
		
		TransactionTemplate transactionTemplate = new TransactionTemplate(tm);
		transactionTemplate.setPropagationBehavior(TransactionTemplate.PROPAGATION_REQUIRES_NEW);
		// createOrUpdateTimelineEvent already recalculates the model panel size and adds a message
		// under "team.statusTimeline.updated". The callback then runs the calculation again and
		// adds the message under the same key.
		transactionTemplate.execute(new TransactionCallback<Object>() {
			@Override
			public Object doInTransaction(TransactionStatus status) {
				// Only service validation failures are caught, reported and rolled back. Any other
				// exception leaves execute and reaches the caller.
				try {
					TeamStatusTimelineEvent event = createOrUpdateTimelineEvent(command, null, result);
					Long teamId = event.getTeam().getId();
					String modelPanelSizeCalculationResult = 
						modelPanelSizeCalculationsService.calculateModelPanelSizeForTeamChanges(teamId);
					
					addSingleMessage(
							result, 
							"team.statusTimeline.updated",
							modelPanelSizeCalculationResult);
	
					addSuccess(result, new Boolean(true));
				} catch(ServiceValidationException sve) {
					populateServiceValidationExceptionInfo(sve, result);
					status.setRollbackOnly();
				}
				return null;
			}
		});
		
		return result;
	}
	
	@PostMapping("/timeLineEvent")
	@PreAuthorize("hasAnyAuthority('Update PC Team','Update MH Team','Update Specialty Team','Update NVA Care Teams')")
	public Map<String,Object> teamStatusTimelineCreate(
			@ModelAttribute TimelineCommand command,
			BindingResult br,
			@RequestParam(required=true) long teamId
			)
	throws ServiceException {
		
		Map<String,Object>result = new HashMap<>();
        if(!isSessionOk(result)) {
        	return result;
        }
		
		if(command.getId() != null) {
			throw new ServiceException("Timeline event id is not null.");
		}
		
		// The team is loaded to check the update permission for its care type before anything is
		// written.
		Team team = teamDAO.findRequiredByPrimaryKey(teamId);
		this.checkTeamUpdateAuthority(team.getCareType());
		//-- translate the effective date using the user's time zone
		ZonedDateTime translatedEffectiveDate = DateUtils
			.zonedDateTime2UserZone(command.getEffectiveDate(), this.getCISSUserCached().getTimeZone());
		
		command.setEffectiveDate(translatedEffectiveDate);
		
		TransactionTemplate transactionTemplate = new TransactionTemplate(tm);
		transactionTemplate.setPropagationBehavior(TransactionTemplate.PROPAGATION_REQUIRES_NEW);
		
		transactionTemplate.execute(new TransactionCallback<Object>() {
			
			@Override
			public Object doInTransaction(TransactionStatus status) {
				try {
					createOrUpdateTimelineEvent(command, teamId, result);
					String modelPanelSizeCalculationResult = 
						modelPanelSizeCalculationsService.calculateModelPanelSizeForTeamChanges(teamId);
	
					addSingleMessage(
							result, 
							"team.statusTimeline.created",
							modelPanelSizeCalculationResult);
					
					addSuccess(result, new Boolean(true));
				} catch(ServiceValidationException sve) {
					populateServiceValidationExceptionInfo(sve, result);
					status.setRollbackOnly();
				}
				return null;				
			}
		});
		
		return result;
	}
	
	@DeleteMapping("/timeLineEvent/{timeLineEventId}")
	@PreAuthorize("hasAnyAuthority('Update PC Team','Update MH Team','Update Specialty Team','Update NVA Care Teams')")
	public Map<String,Object> teamStatusTimelineDelete(
			@PathVariable(required=true) long timeLineEventId,
			HttpServletRequest request) throws ServiceException {
		
		Map<String,Object>result = new HashMap<>();
        if(!isSessionOk(result)) {
        	return result;
        }
		
		TeamStatusTimelineEvent event = teamStatusTimelineEventDAO.findRequiredByPrimaryKey(timeLineEventId);
		this.checkTeamUpdateAuthority(event.getTeam().getCareType());

		TransactionTemplate transactionTemplate = new TransactionTemplate(tm);
		transactionTemplate.setPropagationBehavior(TransactionTemplate.PROPAGATION_REQUIRES_NEW); 
		transactionTemplate.execute(new TransactionCallback<Object>() {
			
			@Override
			public Object doInTransaction(TransactionStatus status) {
				try {
					// The team id is read before the delete, because the event can no longer be
					// loaded afterwards.
					long teamId = 
							teamStatusTimelineEventDAO.findRequiredByPrimaryKey(timeLineEventId).
							getTeam().
							getId();
					
					teamStatusTimelineService.deleteEvent(timeLineEventId, SecurityUtil.getCurrentUser(), null);
					
					String modelPanelSizeCalculationResult = 
						modelPanelSizeCalculationsService.calculateModelPanelSizeForTeamChanges(teamId);
					
					addSingleMessage(
							result, 
							"team.statusTimeline.deleted",
							modelPanelSizeCalculationResult);
					
					addSuccess(result, new Boolean(true));
				} catch(ServiceValidationException sve) {
					populateServiceValidationExceptionInfo(sve, result);
					status.setRollbackOnly();
				}
				return null;
			}
		});
		
		return result;
	}
	
	@GetMapping("/timeLineEvent/current")
	@PreAuthorize("hasAuthority('Read Team')")
	public Map<String, Object> teamStatusTimelineGetCurrentStatus(
			@RequestParam(required=true) Long teamId
			) {
		Map<String,Object>result = new HashMap<>();
        if(!isSessionOk(result)) {
        	return result;
        }
		
		Team team = teamDAO.findRequiredByPrimaryKey(teamId.longValue(), new QueryCustomization(TeamAssociationFieldType.TIMELINE));
		SortedSet<TeamStatusTimelineEvent> teamStatusEvents = team.getTimeline();
		
		TeamStatusTimelineEvent event =
			TimelineUtil.getTimelineEventEffectiveAsOfDate(
					teamStatusEvents,
					ZonedDateTime.now());
		
		result.put("currentTimelineEvent", event);
		
		return result;
	}
	
	@GetMapping("/{teamId}/changeHistory")
	@PreAuthorize("hasAuthority('Read Team')")
	public Map<String, Object> getTeamChangesHistory(
			@PathVariable(required=true) long teamId) {
		Map<String,Object>result = new HashMap<>();
        if(!isSessionOk(result)) {
        	return result;
        }
        
        // The team is used only to choose the capacity label and whether the adjusted override
        // container is included.
        Team team = teamDAO.findByPrimaryKey(teamId);
		
		SortedSet<TeamAttributeChangeHistory> historyEntries =
			teamAttributeChangeHistoryDAO.findForCriteria(teamId);
		
		ModelAttributeChangeHistoryContainer nameChanges =
			new ModelAttributeChangeHistoryContainer();
		nameChanges.setAttributeShortName("teamName");
		nameChanges.setAttributeLongName("Team Name");
		ModelAttributeChangeHistoryContainer careTypeChanges =
			new ModelAttributeChangeHistoryContainer();
		careTypeChanges.setAttributeShortName("careType");
		careTypeChanges.setAttributeLongName("Care Type");
		ModelAttributeChangeHistoryContainer focusChanges =
			new ModelAttributeChangeHistoryContainer();
		focusChanges.setAttributeShortName("focus");
		focusChanges.setAttributeLongName("Focus");
		ModelAttributeChangeHistoryContainer teamClosedIndChanges =
		    new ModelAttributeChangeHistoryContainer();
		teamClosedIndChanges.setAttributeShortName("closedInd");
		teamClosedIndChanges.setAttributeLongName("Assignment Status");
		ModelAttributeChangeHistoryContainer adjustedOverrideChanges =
	        new ModelAttributeChangeHistoryContainer();
		adjustedOverrideChanges.setAttributeShortName("adjustedOverride");
		adjustedOverrideChanges.setAttributeLongName("Adjusted Capacity");
		ModelAttributeChangeHistoryContainer modeledCapacityChanges =
	        new ModelAttributeChangeHistoryContainer();
		modeledCapacityChanges.setAttributeShortName("calculatedModelCapacity");
		// Modeled teams get the label "Calculated Model Capacity - based on the team", and all
		// others get "Team Capacity".
		modeledCapacityChanges.setAttributeLongName(
				team.getCapacityCalculationType() == CapacityCalculationType.MODELED ?
						"Calculated Model Capacity - based on the team" : "Team Capacity");

		
		for(TeamAttributeChangeHistory historyEntry : historyEntries) {
			if(historyEntry.isTeamNameChanged()) {
				ModelAttributeChangeHistoryElement changeElement =
					new ModelAttributeChangeHistoryElement();
				changeElement.setChangedOn(historyEntry.getAttributeChangeHistoryPK().getDateChanged());
			    // The user is looked up by the stored name for every element, so one entry that
			    // changes three attributes causes three lookups.
			    changeElement.setChangedBy(securityDAO.getUserByName(historyEntry.getChangeBy()));
				changeElement.setChangedFrom(historyEntry.getPreviousTeamName());
				changeElement.setChangedTo(historyEntry.getNextTeamName());
				nameChanges.getElements().add(changeElement);
			}
			if(historyEntry.isCareTypeChanged()) {
				ModelAttributeChangeHistoryElement changeElement =
					new ModelAttributeChangeHistoryElement();
				changeElement.setChangedOn(historyEntry.getAttributeChangeHistoryPK().getDateChanged());
			    changeElement.setChangedBy(securityDAO.getUserByName(historyEntry.getChangeBy()));
				changeElement.setChangedFrom(
						historyEntry.getPreviousCareType() != null ? 
								historyEntry.getPreviousCareType().getName() : "No Care Type");
				changeElement.setChangedTo(
						historyEntry.getNextCareType() != null ? 
								historyEntry.getNextCareType().getName() : "No Care Type");
				careTypeChanges.getElements().add(changeElement);
			}
			if(historyEntry.isFocusChanged()) {
				ModelAttributeChangeHistoryElement changeElement =
					new ModelAttributeChangeHistoryElement();
				changeElement.setChangedOn(historyEntry.getAttributeChangeHistoryPK().getDateChanged());
			    changeElement.setChangedBy(securityDAO.getUserByName(historyEntry.getChangeBy()));
				changeElement.setChangedFrom(
						historyEntry.getPreviousFocus() != null ?
								historyEntry.getPreviousFocus().getName() : "No Focus");
				changeElement.setChangedTo(historyEntry.getNextFocus() != null ? 
						historyEntry.getNextFocus().getName() : "No Focus");
				focusChanges.getElements().add(changeElement);
			}
			if(historyEntry.isTeamClosedIndChanged()) {
			    ModelAttributeChangeHistoryElement changeElement =
			        new ModelAttributeChangeHistoryElement();
			    changeElement.setChangedOn(historyEntry.getAttributeChangeHistoryPK().getDateChanged());
                changeElement.setChangedBy(securityDAO.getUserByName(historyEntry.getChangeBy()));
			    // The closed flags are shown as "Closed" or "Open" rather than true or false.
			    changeElement.setChangedFrom(historyEntry.isPreviousTeamClosed() ? "Closed" : "Open");
			    changeElement.setChangedTo(historyEntry.isNextTeamClosed() ? "Closed" : "Open");
			    teamClosedIndChanges.getElements().add(changeElement);
			}
			if(historyEntry.isAdjustedOverrideCapacityChanged()) {
                ModelAttributeChangeHistoryElement changeElement =
                    new ModelAttributeChangeHistoryElement();
                changeElement.setChangedOn(historyEntry.getAttributeChangeHistoryPK().getDateChanged());
                changeElement.setChangedBy(securityDAO.getUserByName(historyEntry.getChangeBy()));
                // Override capacities are shown as whole numbers, and null is shown as "No
                // Override".
                changeElement.setChangedFrom(historyEntry.getPreviousAdjustedOverrideCapacity() != null ?
                		Long.toString(historyEntry.getPreviousAdjustedOverrideCapacity().longValue()) : "No Override");
                changeElement.setChangedTo(historyEntry.getNextAdjustedOverrideCapacity() != null ?
                		Long.toString(historyEntry.getNextAdjustedOverrideCapacity().longValue()) : "No Override");
                adjustedOverrideChanges.getElements().add(changeElement);
            }
			if(historyEntry.isModeledCapacityChanged()) {
                ModelAttributeChangeHistoryElement changeElement =
                    new ModelAttributeChangeHistoryElement();
                changeElement.setChangedOn(historyEntry.getAttributeChangeHistoryPK().getDateChanged());
                changeElement.setChangedBy(securityDAO.getUserByName(historyEntry.getChangeBy()));
                // Null modeled capacities are shown as "No Modeled Capacity Value".
                changeElement.setChangedFrom(historyEntry.getPreviousModeledCapacity() != null ?
                		Long.toString(historyEntry.getPreviousModeledCapacity().longValue()) :
                			"No Modeled Capacity Value");
                changeElement.setChangedTo(historyEntry.getNextModeledCapacity() != null ?
                		Long.toString(historyEntry.getNextModeledCapacity().longValue()) :
                			"No Modeled Capacity Value");
                modeledCapacityChanges.getElements().add(changeElement);
            }
        }
		
		List<ModelAttributeChangeHistoryContainer> changeSet = new ArrayList<>();
		changeSet.add(nameChanges);
		changeSet.add(careTypeChanges);
		changeSet.add(focusChanges);
	    changeSet.add(teamClosedIndChanges);
	    // The adjusted override history is returned only for modeled teams, while the other five
	    // containers are always returned in this fixed order.
	    if(team.getCapacityCalculationType() == CapacityCalculationType.MODELED) {
	        changeSet.add(adjustedOverrideChanges);
	    }
	    changeSet.add(modeledCapacityChanges);
		
		result.put("changeSet", changeSet);
		
		return result;
	}
	
	@GetMapping("/{teamId}/validationError")
	@PreAuthorize("hasAuthority('Read Team')")
	@Transactional(
		propagation=Propagation.REQUIRES_NEW,
		isolation=Isolation.READ_UNCOMMITTED,
		readOnly=true)
	public Map<String, Object> getTeamValidationErrors(
			@PathVariable(required=true) long teamId) throws ServiceException {
		Map<String,Object>result = new HashMap<>();
        if(!isSessionOk(result)) {
        	return result;
        }
		

		UserPrincipal<?> currentUser = SecurityUtil.getCurrentUser();
		ZoneId userTimeZone = DateUtil.getUserTimeZone(currentUser);
		List<String> errorMessages = new ArrayList<String>(); 
		
		// The thread's name is saved so the finally block can restore it after the temporary
		// "TeamValidation-" name.
		String threadName = Thread.currentThread().getName();
		try {
			// the thread is renamed while validating and restored in finally
			Thread.currentThread().setName("TeamValidation-" + teamId);
			ValidationRequest vr = new ValidationRequest(UserActionType.VALIDATE_TEAM);
			// ValidatorType.values() adds every validator type with team background scope.
			vr.addWithTeamBackgroundScope(ValidatorType.values());
			ValidationResult vResults = validationService.executeReadOnly(vr, teamId, userTimeZone);
			// The errors are stored without a version increment, and any failure while storing
			// them is ignored so the messages are still returned.
			if(vResults.hasErrors()) {
				try {
					Team team = teamDAO.findByPrimaryKey(teamId);
					teamService.
						updateValidationStatusWithoutVersionIncrement(teamId, team.getVersion(), vResults);
				} catch(Exception e) {/*NO-OP, this is just a best effort update*/}
			}
			List<ServiceValidationException> allResults = vResults.getErrors();
			for(ServiceValidationException e : allResults) {
				// Each error is rendered in the user's time zone before it is localized.
				e.setTimeZoneOverride(userTimeZone);
				String errorMessage = messageSource.getMessage(e,Locale.getDefault());
				errorMessages.add(errorMessage);
			}
		} catch(Exception e) {
			// Any failure during validation is logged and rethrown as a ServiceException after the
			// thread name has been restored.
			log.error("",e);
			throw new ServiceException(e);
		} finally {
			Thread.currentThread().setName(threadName);
		}
		result.put("validationErrors", errorMessages);
		// No messages means success and the message "No data consistency errors were found.". Any
		// message marks the result as a failure.
		if(errorMessages.isEmpty()) {
			addSuccess(result, "");
			addSingleMessage(result, "message", "No data consistency errors were found.");
		} else {
			addFailure(result, "");
		}
		return result;
	}
	
	@GetMapping("/{teamId}/patientAssignment")
	@PreAuthorize("hasAuthority('Read Team')")
	@Transactional(
			propagation=Propagation.REQUIRED)
	public Map<String,Object> getTeamPatientAssignments(
			@PathVariable(required=true) long teamId,
			@RequestParam(required=true) boolean active,
			@RequestParam(required=false) Integer offset,
			@RequestParam(required=false) Integer limit,
			/* search/filter parameter */
			@RequestParam(required=false) String filter,
			/* sorting parameter */
			@RequestParam(required=false) Integer sortColIndex,
			@RequestParam(required=false) String sortDir,
			@RequestParam Map<String,String> params) {
		
		Map<String,Object>result = new HashMap<>();
        if(!isSessionOk(result)) {
        	return result;
        }
		
		List<TeamAndPositionProfilePatientAssignmentForm> results = 
			this.generateSearchResultsForTeam(teamId, active, offset, limit, filter, sortColIndex, sortDir);

		// -1 marks "not computed". The filtered count is computed only when a filter is given.
		int totalFilteredPatientAssignmentCount = -1;
		int totalPatientAssignmentCount = -1;
		
		DateCriteria dateCriteria = active ?
				DateCriteria.activeAsOfDate(ZonedDateTime.now()) : 
					DateCriteria.inactiveAsOfDate(ZonedDateTime.now());
		
		// The total ignores the filter but keeps the active or inactive date criteria.
		totalPatientAssignmentCount =
		  	patientAssignmentDAO.countAssignmentsForCriteria(
		  		dateCriteria,
		  		null,
		  		teamId,
		  		null,
		  		null,
		  		null,
		  		null,
		  		null,
		  		null,
		  		null,
		  		null);

		//-----If there is a filter string then find out the filtered count
		if(StringUtils.isNotEmpty(filter)) {
			totalFilteredPatientAssignmentCount =
				patientAssignmentDAO.countAssignmentsForCriteria(
						dateCriteria,
						null,
						teamId,
						null,
						null,
						filter,
						null,
						null,
						null,
						null,
						null);
		}
		//-----------
		
		result.put(
				"totalDisplayRecords",
				totalFilteredPatientAssignmentCount != -1 ? 
						totalFilteredPatientAssignmentCount : totalPatientAssignmentCount);
		result.put("totalRecords", totalPatientAssignmentCount);
		result.put(
				"data",
				results.
					stream().
					map(sa -> sa.getLightVersion()).
					collect(Collectors.toList()));
		
		return result;
	}
	
	@GetMapping("/{teamId}/modelReconciliation")
	@PreAuthorize("hasAnyAuthority('Create PC Team','Create MH Team','Create Specialty Team','Create NVA Care Teams')")
	public Map<String,Object> reconcileTeamWithModels(
			@PathVariable long teamId) {
		
		final Map<String,Object> result = new HashMap<>();
        if(!isSessionOk(result)) {
        	return result;
        }
		
		TransactionTemplate transactionTemplate = new TransactionTemplate(tm);
		transactionTemplate.setPropagationBehavior(TransactionTemplate.PROPAGATION_REQUIRES_NEW); 
		Exception e = transactionTemplate.
			execute(
					new TransactionCallback<Exception>() {

						@Override
						public Exception doInTransaction(
								TransactionStatus status) {
							
							Team team =
								teamDAO.findByPrimaryKey(
										teamId, 
										new QueryCustomization(TeamAssociationFieldType.TIMELINE));
							
							// A missing team gives a failure with the message "Team does not
							// exist." and no reconciliation.
							if (team == null) {
								addFailure(result, "");
								addSingleMessage(result, "ERROR", "Team does not exist.");
								return null;
							}
						    
							List<PositionReconResult> positionsCreatedDuringReconcile = null;
							try {
								positionsCreatedDuringReconcile =
								modelPositionService.reconcileTeamWithModel(team, true, SecurityUtil.getCurrentUser(), false);
							} catch(ServiceValidationException e) {
								status.setRollbackOnly();
								log.error("A problem was encountered reconciling the team " + 
										team.getName() + " at station " + 
										team.getInstitution().getDisplayName() + 
										" against its associated " + ModelTeam.class.getSimpleName(), 
										e);
								// Validation failures are rolled back and wrapped in a new
								// ServiceValidationException with the recon failure key, so they
								// are reported as validation info below.
								return new ServiceValidationException(
										"team.update.success.recon.failure", e);
							} catch (Exception e) {
								status.setRollbackOnly();
								log.error("A problem was encountered reconciling the team " + 
										team.getName() + " at station " + 
										team.getInstitution().getDisplayName() + 
										" against its associated " + ModelTeam.class.getSimpleName(), 
										e);
								// Any other failure is rolled back and wrapped in a
								// ServiceException, and its message is shown as an ERROR message
								// below.
								return new ServiceException("team.update.success.recon.failure", e);
							}
							
					        // The created positions are returned only when reconciliation created
					        // at least one.
					        if(positionsCreatedDuringReconcile.size() > 0) {
					        	result.put(
					        			"positionsCreatedDuringReconcile", 
					        			positionsCreatedDuringReconcile);
					        }
					        
					        addSuccess(result, "");
					        addSingleMessage(null, result, "team.reconcile.success", null);
					        
						    ensureObjectHidrated(result);
						        
				        	return null;
						}
		});
		
		if(e != null) {
			if(e instanceof ServiceValidationException) {
				this.populateServiceValidationExceptionInfo(
						(ServiceValidationException)e, result);
			} else {
				this.addFailure(result, "");
				this.addSingleMessage(result, "ERROR", e.getMessage());
			}
		}

        return result;
	}
	
	//------------------------------------------------------------------
	//Private Helper Methods;
	//------------------------------------------------------------------
	
	private LookupCriteria<CareType.CareTypeValue> getCareTypeCriteria(
			String restrictToCareTypeCodesCSV) {
		LookupCriteria<CareType.CareTypeValue> careTypeCriteria = null;
		if(StringUtils.isNotBlank(restrictToCareTypeCodesCSV)) {
			String[] codes = restrictToCareTypeCodesCSV.split(",");
			Map<String,CareType.CareTypeValue> vals =
				LookupUtil.translateCodesToTypes(
						CareType.CareTypeValue.class, 
						codes);
			careTypeCriteria = LookupCriteria.anyOf(vals.values());
		}
		return careTypeCriteria;
	}

	private SortedSet<Team> filter(SortedSet<Team> source, boolean onlyOpen) {
		// The raw TreeSet orders teams by their natural ordering, just as the source set does.
		SortedSet<Team> result = new TreeSet();
		for(Team team : source) {
			if(onlyOpen && team.isTeamClosed()) {
				continue;
			}
			
			// Teams whose care type prohibits the user from editing are dropped as well as closed
			// ones.
			if(SecurityUtil.userEditsProhibitedBasedOnCareType(team)) {
				continue;
			}
			
			result.add(team);
		}
		return result;
	}
	
	/**
	 * Runs one team query for teams active as of now, whose name matches, limited to 1000 rows and
	 * with care type and focus prefetched. The station set depends on the scoping flags and, with
	 * scoping, on the user's role.
	 */
	private SortedSet<Team> getActiveMatchedTeams(
			String name, 
			boolean wildcardName,
			Long institutionId,
			LookupCriteria<CareType.CareTypeValue> careTypeCriteria,
			LookupCriteria<Focus.FocusType> focusCriteria,
			boolean applyRoleBasedResultScoping,
			boolean includeAllSta3nTeams,
			boolean useDCPSelection) {
		
		SortedSet<Team> teams = null;
		
		// A null offset with a limit of 1000 caps every branch at 1000 teams.
		QueryCustomization customization = 
				new QueryCustomization(
					null,
					Integer.valueOf(1000),
					TeamAssociationFieldType.CARE_TYPE,
					TeamAssociationFieldType.FOCUS);
		
		ZonedDateTime activeAsOfNow = ZonedDateTime.now();
		
		// Without role scoping, the query covers either every station that shares the site's
		// three-digit prefix and that the user is assigned to, or just the given institution. A
		// null institution id means no station restriction.
		if(!applyRoleBasedResultScoping) {
			if(includeAllSta3nTeams) {
				VAFacility vaFacility = cissSession.getSiteContext();
				List<Long> stationIds = createStat3nList(vaFacility);
				
				teams =
					new TreeSet<>(
							teamDAO.
								findByCriteria(
										null, 
										null, 
										null, 
										null, 
										name,
										wildcardName,
										stationIds, 
										activeAsOfNow, 
										careTypeCriteria, 
										focusCriteria,
										customization));
			} else {
				teams =
					new TreeSet<>(
						teamDAO.
							findByCriteria(
								null, 
								null, 
								null, 
								null, 
								name,
								wildcardName,
								institutionId != null ? Arrays.asList(new Long[]{ institutionId }) : null, 
								activeAsOfNow, 
								careTypeCriteria, 
								focusCriteria,
								customization));
			}
		} else {
	        CISSUser cissUser = this.getCISSUserCached();
	        VAFacility vaFacility = cissSession.getSiteContext();
	        
	        boolean nationalAdmin = CISSRoleType.NATIONAL_ADMIN.isAssignedToUser(cissUser);
	        boolean visnAdmin = CISSRoleType.VISN_COORDINATOR.isAssignedToUser(cissUser);
	 
	        // A national admin has no station restriction, so every station's matching teams are
	        // searched.
	        if(nationalAdmin) {
	            teams =
	            	new TreeSet<>(
	                    teamDAO.
	                        findByCriteria(
	                                null, 
	                                null, 
	                                null, 
	                                null, 
	                                name,
	                                wildcardName,
	                                null, 
	                                activeAsOfNow, 
	                                careTypeCriteria, 
	                                focusCriteria,
	                                customization));
	         } else if(visnAdmin) {
	            Long visnId = vaFacility.getVisnId();
	            
	            // A VISN coordinator gets every station in the site's VISN plus the given
	            // institution. When the site has no VISN, only the site itself is searched.
	            if(visnId != null) {
	                Set<Institution> visnInstitutions =
	                    institutionDAO.findAllStationsInVisn(visnId);
	                Set<Long> stationIds =
	                    PersistenceUtil.translateObjectsToIds(visnInstitutions);
	                
	                stationIds.add(institutionId);
	                teams =
	                	new TreeSet<>(
	                        teamDAO.
	                            findByCriteria(
	                                    null, 
	                                    null, 
	                                    null, 
	                                    null, 
	                                    name,
	                                    wildcardName,
	                                    stationIds, 
	                                    activeAsOfNow, 
	                                    careTypeCriteria, 
	                                    focusCriteria,
	                                    customization));
	                return teams;
	             } else {
	                teams =
	                	new TreeSet<>(
	                        teamDAO.
	                            findByCriteria(
	                                    null, 
	                                    null, 
	                                    null, 
	                                    null, 
	                                    name,
	                                    wildcardName,
	                                    Arrays.asList(new Long[]{ vaFacility.getIdentifier() }), 
	                                    activeAsOfNow, 
	                                    careTypeCriteria, 
	                                    focusCriteria,
	                                    customization));
	            }
	        } else {
	        	// Any other user sees only the stations that share the site's prefix and that the
	        	// user is assigned to.
	        	List<Long> stationIds = createStat3nList(vaFacility);
	        	
		        teams =
		        	new TreeSet<>(
		                teamDAO.
		                    findByCriteria(
		                            null, 
		                            null, 
		                            null, 
		                            null, 
		                            name,
		                            wildcardName,
		                            stationIds, 
		                            activeAsOfNow, 
		                            careTypeCriteria, 
		                            focusCriteria,
		                            customization));
	        }
		}
		return teams;
	}
	
	private List<Long> createStat3nList(VAFacility vaFacility){
		// The site code is reduced to the prefix returned by
		// StationsUtil.getThreeDigitStationNumber, and institutions sharing that prefix are then
		// filtered by the user's station assignments.
		String stationCode = vaFacility.getCode();
		
        String stationPrefix = StationsUtil.getThreeDigitStationNumber(stationCode);
        
        // Institutions sharing the three-digit station prefix that the user is assigned to
        List<Institution> institutions = 
            institutionDAO.getInstitutionsWithSameCodePrefix(stationPrefix);
        List<Long> stationIds = new ArrayList();
        for(Institution inst : institutions) {
        	if(this.isUserAssignedToStation(inst.getId())){
	        	stationIds.add(inst.getId());
        	}
        }
        
        return stationIds;
	}
	
	/**
	 * Flattens each team into a map of display fields, primary care provider contact, capacity and
	 * assignment counts. The direct-care positions and both counts are fetched once for all teams,
	 * so the number of queries does not grow with the team list.
	 */
	private List<Map<String,Object>> getTeamResults(Collection<Team> teams, boolean useDCPSelection) {
		List<Map<String,Object>> results = new ArrayList<>();
		
		// An empty team list returns at once, before any of the batch queries run.
		if(teams.isEmpty()) {
			return results;
		}
		
		ZonedDateTime now = ZonedDateTime.now();
		List<Long> teamIds = PersistenceUtil.translateObjectsToIds(teams);
		
		// Only primary care teams have entries, so the lookup for any other team gives null.
		Map<Long,List<PositionAndStaffAssignment>> primaryCareDCPAssignments =
			positionDAO.findDirectCarePositionsAndOptionalStaffAssignmentsForPrimaryCareTeamsAsOfDate(
					now, 
					teamIds);
		
		Map<Long,Integer> patientAssignmentsActiveCounts =
			patientAssignmentDAO.findCountsForTeams(
					teamIds, 
					ZonedDateTime.now(), 
					LookupCriteria.is(PatientAssignmentStatus.PatientAssignmentStatusType.ACTIVE));
		
		Map<Long,Integer> patientAssignmentsPendingCounts =
			patientAssignmentDAO.findCountsForTeams(
					teamIds, 
					ZonedDateTime.now(), 
					LookupCriteria.is(PatientAssignmentStatus.PatientAssignmentStatusType.PENDING));
		
		for(Team team : teams) {
			Map<String,Object> result = new HashMap<>();

			result.put("teamId", team.getId());
			result.put("name", team.getName());
			result.put("careType", team.getCareType().getName());
			result.put("careTypeCode", team.getCareType().getCode());
			result.put("focus", team.getDualFocusDisplay());
			result.put("station", team.getInstitution().getStationNumber());
			result.put("closed", team.isTeamClosed());
			result.put("currentlyActive", team.isActiveAsOfDate(now));
			
			List<PositionAndStaffAssignment> dcpsForTeam =
				primaryCareDCPAssignments.get(team.getId());
			
			if(useDCPSelection) {
				result.put("positionsAndProviders", dcpsForTeam);
			}
			
			String staffName = null;
			String staffPhone = null;
			String staffEmail = null;
			
			// The first direct-care entry whose team role is primary care supplies the PCP name,
			// phone and email. With none, all three stay null.
			if(dcpsForTeam != null) {
				for(PositionAndStaffAssignment dcp : dcpsForTeam) {
					if(dcp.isTeamRoleIsPrimaryCare()) {
						staffName = dcp.getStaffName();
						staffPhone = dcp.getStaffPhone();
						staffEmail = dcp.getStaffEmail();
						break;
					}
				}
			}
			
			result.put("pcpStaffName", staffName);
			result.put("pcpStaffPhone", staffPhone);
			result.put("pcpStaffEmail", staffEmail);
			long finalCapacity = team.getFinalCapacity();
			long teamModeledCapacity = team.getModeledCapacity();
			
			result.put("patientsAllowed", finalCapacity);
			
			result.put("modeledCapacity", teamModeledCapacity);
			
			// A null override is shown as the text "No Override".
			result.put(
					"capacityOverride", 
					team.getCapacityOverride() != null ? 
							team.getCapacityOverride().toString() : "No Override");
			
			Integer patientsAssignedActive =
				patientAssignmentsActiveCounts.get(team.getId());
			
			result.put("patientsAssignedActive", patientsAssignedActive);
			
			Integer patientAssignmentsPending =
				patientAssignmentsPendingCounts.get(team.getId());
			
			result.put("patientsAssignedPending",  patientAssignmentsPending);
			
			// Available places are the final capacity less active plus pending assignments. For
			// example, 1200 capacity with 1100 active and 50 pending gives 50, and 1250 active
			// gives -50.
			result.put(
					"patientsAvailable", 
					finalCapacity - (patientsAssignedActive.intValue() + patientAssignmentsPending.intValue()));
			
			result.put("adminPocName", team.getAdminPocName());
			result.put("adminPocEmail", team.getAdminPocEmail());
			result.put("adminPocPhoneNumber", team.getAdminPocPhoneNumber());
			result.put("clinicalPocName", team.getClinicalPocName());
			result.put("clinicalPocEmail", team.getClinicalPocEmail());
			result.put("clinicalPocPhoneNumber", team.getClinicalPocPhoneNumber());
			String ptcName = null;
			String ptcPhone = null;
			String ptcEmail = null;
			Position primaryTeamContactPosition = team.getPrimaryTeamContactPosition();
			// The primary team contact comes from the current staff on the primary team contact
			// position. A missing position, assignment or staff leaves all three fields null.
			if (primaryTeamContactPosition != null) {
			    StaffAssignment assignment =
			        primaryTeamContactPosition.getCurrentStaffAssignment();
			    if (assignment!= null) {
			    	Staff staff = assignment.getStaff();
			    	if (staff != null) {
			    		ptcName = staff.getDisplayName();
                        ptcPhone = staff.getPhoneNumber();
                        ptcEmail = staff.getEmailAddress();
			    	}
			    }
			}
			result.put("primaryTeamContactName", ptcName);
			result.put("primaryTeamContactPhoneNumber", ptcPhone);
			result.put("primaryTeamContactEmail", ptcEmail);
			
			results.add(result);
		}
		
		return results;
	}
	
	/**
	 * Fills a nested "teamReferenceData" map for the team form. It covers the allowed stations,
	 * care types allowed for the user, the team's assignment counts, intensity and last validation
	 * error, and, when asked, the common lookups and a JSON map of modeled capacity for each care
	 * type.
	 */
	private void createTeamReferenceData(
			Map<String,Object> result, 
			Institution institution, 
			Long teamId,
			boolean includeCommonData) {
		
		Map<String,Object> teamReferenceDataMap = new HashMap<>();
		// The nested map is put into the result first and filled in afterwards.
		result.put("teamReferenceData", teamReferenceDataMap);
	
		// With a team id, the team must exist, otherwise the DAO reports it.
		Team team = teamId == null ? null : teamDAO.findRequiredByPrimaryKey(teamId.longValue());

		teamReferenceDataMap.put("currentSiteName",institution.getDisplayName());
		boolean aParentOrSelfHasActiveOIFTeam = false;
		
	    SortedSet<CareType> careTypeList = null;
		boolean currentTeamIsOIF = false;
		String sta3n = institution.getSta3n();
		// The station choices are every institution with a valid facility that shares the
		// institution's sta3n prefix, ordered by the TreeSet.
		List<Institution> institutionList = 
                institutionDAO.getInstitutionsWithSameCodePrefixWithValidFacility(sta3n);
		teamReferenceDataMap.put(
		        "sta3nList",
		        new TreeSet(institutionList));
		// A team with any assignment history is limited to its own station.
		int currentAndHistoricalAssignmentCount =
			team != null && team.getId() != null ? 
				patientAssignmentDAO.
				countAssignmentsForCriteria(
						null, 
						null, 
						team.getId(), 
						null, 
						null, 
						null, 
						null, 
						null, 
						null, 
						null, 
						null) : 0;
		// With any assignment history, the choice list is replaced by a single-element array
		// holding the team's current station.
		if(currentAndHistoricalAssignmentCount > 0) {
			teamReferenceDataMap.put(
			        "sta3nList",
			        new Institution[] { team.getInstitution() });
		}
		
		// The Integrated Care Management check runs only when there are stations to look at.
		if(institutionList.size()>0){
			aParentOrSelfHasActiveOIFTeam = teamService.doesActiveTeamExist(institutionList, CareType.CareTypeValue.INTEGRATED_CARE_MANAGEMENT);
		}
		
		if(team!=null){
			currentTeamIsOIF = (team.getCareType().getLookupType() == CareType.CareTypeValue.INTEGRATED_CARE_MANAGEMENT);
		}
		
		// Integrated Care Management is excluded when another active one exists for the station,
		// unless the current team is one.
		ArrayList<CareType.CareTypeValue> exclusionListOfCareTypes = new ArrayList<>();
		if (aParentOrSelfHasActiveOIFTeam && !currentTeamIsOIF) {
			exclusionListOfCareTypes.add(CareType.CareTypeValue.INTEGRATED_CARE_MANAGEMENT);
		}
		SecurityUtil.populateCareTypeExclusionListBasedOnUserPermissions(exclusionListOfCareTypes);
		// The exclusions apply only when creating a team. An existing team gets the full active
		// list, so its current care type is always present.
		if(exclusionListOfCareTypes.size()>0 && teamId == null){
			careTypeList = careTypeDAO.findAllSorted(Boolean.valueOf(true),exclusionListOfCareTypes);
		} else{
			careTypeList = careTypeDAO.findAllSorted(Boolean.valueOf(true));
		}

		if(team != null) {
			// Counts assignments active as of now whose status is either ACTIVE or PENDING.
			int assignmentCount =
		        patientAssignmentDAO.
		            countAssignmentsForCriteria(
		                DateCriteria.activeAsOfDate(ZonedDateTime.now()), 
		                null, 
		                teamId, 
		                null, 
		                null, 
		                null, 
		                null, 
		                null, 
		                null,
		                LookupCriteria.anyOf(
		                    new PatientAssignmentStatus.PatientAssignmentStatusType[]{ 
		                          PatientAssignmentStatus.PatientAssignmentStatusType.ACTIVE, 
		                          PatientAssignmentStatus.PatientAssignmentStatusType.PENDING }),
		                null);
			
		    teamReferenceDataMap.put("numberOfPatientsAssigned",assignmentCount);
			
		    int patientActiveAssignments =
		        patientAssignmentDAO.
    		        countAssignmentsForCriteria(
    	                DateCriteria.activeAsOfDate(ZonedDateTime.now()), 
    	                null, 
    	                teamId, 
    	                null, 
    	                null, 
    	                null, 
    	                null, 
    	                null, 
    	                null,
    	                LookupCriteria.is(PatientAssignmentStatus.PatientAssignmentStatusType.ACTIVE),
    	                null);
		    teamReferenceDataMap.put("numberOfPatientsAssignedActive", patientActiveAssignments);
		    
			int patientPendingAssignments = 0;
			// Pending equals the combined count minus the active count. For example, 40 combined
			// and 35 active give 5 pending.
			if(assignmentCount > 0) {
				patientPendingAssignments = assignmentCount - patientActiveAssignments;
			}
			teamReferenceDataMap.put("numberOfPatientsAssignedPending", patientPendingAssignments);

			// The summed patient intensity is added only for currently active primary care teams.
			if(team.isCurrentlyActive() && team.getCareType().isPrimaryCare()){
    			BigDecimal teamIntensity = 
    		        patientAssignmentDAO.
    		        	sumIntensityForCriteria(
    			                DateCriteria.activeAsOfDate(ZonedDateTime.now()),
    			                teamId);
    			teamReferenceDataMap.put("currentTeamIntensity", teamIntensity);
			}
			ValidationResult validationResult = team.getLastValidationError();
            if(validationResult != null) {
                // Each stored error is set to render in the user's time zone, with its user
                // actions hidden.
                for(ServiceValidationException e : validationResult.getErrors()) {
                    e.setTimeZoneOverride(DateUtil.getUserTimeZone(SecurityUtil.getCurrentUser()));
                    e.setIgnoreUserAction(true); //do not show user actions
                }
            }
            teamReferenceDataMap.put("localizedLastValidationError",validationResult);
            
		} else {
			teamReferenceDataMap.put("numberOfPatientsAssigned",0);
		}
		
		// The common lookups are heavy, so they are added only when includeCommonData is true.
		if(includeCommonData) {
			StringWriter out = new StringWriter();
	        ObjectMapper objMapper = new ObjectMapper();
	        // Turning off FAIL_ON_EMPTY_BEANS lets Jackson write objects that have no serializable
	        // properties instead of failing.
	        objMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
			
			SortedSet<Institution> institutions = 
				institutionDAO.findAllSorted();
			teamReferenceDataMap.put("institutionList",institutions);
			teamReferenceDataMap.put("careTypeList",careTypeList);
			teamReferenceDataMap.put("focusList",focusDAO.findAllSorted(Boolean.valueOf(true)));
	        List<PCMMStatus> statuses = pcmmStatusDAO.findAll();
	        
	        List<Map<String,Object>> statusesList =
	        	new ArrayList<>(statuses.size());
	        // PCMM statuses are reduced to plain maps of code, id, description and active flag.
	        for(PCMMStatus status : statuses) {
	        	Map<String,Object> statusMap = new HashMap<>();
	        	statusMap.put("code", status.getCode());
	        	statusMap.put("id", status.getId());
	        	statusMap.put("description", status.getDescription());
	        	statusMap.put("isActive", status.isActive());
	        	statusesList.add(statusMap);
	        }
	    
	        teamReferenceDataMap.put("pcmmStatusList",statusesList);
	        WebUtils.addEnumToModel(BatchActionType.class,teamReferenceDataMap);
	        teamReferenceDataMap.put("reasonList",teamStatusChangeReasonDAO.findAllSorted(Boolean.valueOf(true)));
	        // Adjustments for every care type at this institution are mapped from care type id to
	        // adjusted model panel size. The current team's care type also sets
	        // "currentTeamStationModeledCapacity".
	        List<PanelSizeAdjustment> psas = panelSizeAdjustmentDAO.findByCriteria(institution, null);
	        Map<Long, Long> modeledCapaMap = new HashMap<Long, Long>();
	        for (PanelSizeAdjustment psa : psas) {
	            Long careTypeId = psa.getCareType().getId();
	            Long adjustedModelPanelSize = psa.getAdjustedModelPanelSize();
	            modeledCapaMap.put(careTypeId, adjustedModelPanelSize);
	            if(team != null && team.getCareType().equals(psa.getCareType())) {
	            	teamReferenceDataMap.put("currentTeamStationModeledCapacity", adjustedModelPanelSize);
	            }
	        }

	        // Care types with no adjustment get the default size. For example, with an adjustment
	        // of 950 stored only for care type 2 out of 1, 2 and 3, the map becomes {1: default,
	        // 2: 950, 3: default}.
	        for (CareType ct : careTypeList) {
	            Long stdCareTypeId = ct.getId();
	            if(modeledCapaMap.containsKey(stdCareTypeId)) {
	                continue;
	            }
	            modeledCapaMap.put(stdCareTypeId, this.defaultBaseAndAdjustedModelPanelSize);
	        }
	        
	        out = new StringWriter();
            String modeledCapMapJsonfied = "";
            try {
                // Jackson writes the Long keys as JSON strings. A serialization failure is logged
                // and leaves the value as an empty string.
                objMapper.writeValue(out, modeledCapaMap);
                modeledCapMapJsonfied = out.toString();
            } catch (Exception ex) {
                log.error("Exception during Java to JSON serialization with Jackson for modeled Capacity Map ",ex);
            }
	        teamReferenceDataMap.put("modeledCapaMap",modeledCapMapJsonfied );
		}
	}
	
	/**
	 * A team is reconciled when it is active now or has a reactivation due in the future, the same
	 * test as isPositionCreationAllowed.
	 */
	private boolean shouldTeamBeReconciled(Team team) {
		return 
			team.isCurrentlyActive() ||
			TimelineUtil.isReactivationDueInFuture(team.getTimeline(), ZonedDateTime.now());
	}
	
	/**
	 * Updates the event when the command has an id and creates one for teamId otherwise. In both
	 * cases the team's model panel size is recalculated and a message added.
	 */
	private TeamStatusTimelineEvent createOrUpdateTimelineEvent(
					TimelineCommand timelineCommand, 
					Long teamId,
					Map<String,Object> result) 
	throws ServiceValidationException {
		TeamStatusTimelineEvent teamStatusEvent = null;
		if(timelineCommand.getId() != null) {
			
			teamStatusEvent = teamStatusTimelineEventDAO.findRequiredByPrimaryKey(timelineCommand.getId().longValue());
			// On update the team id comes from the stored event, so callers may pass null.
			teamId = teamStatusEvent.getTeam().getId();
			// The status is resolved by the command status's id and the reason by code. Both use
			// required lookups.
			PCMMStatus statusLookup = pcmmStatusDAO.findRequiredByPrimaryKey(timelineCommand.getStatus().getId());
			teamStatusEvent.setStatus(statusLookup);
			teamStatusEvent.setEffectiveDate(timelineCommand.getEffectiveDate());
			TeamStatusChangeReason scr = 
				teamStatusChangeReasonDAO.findRequiredByCode(timelineCommand.getReasonCode());
			teamStatusEvent.setStatusChangeReason(scr);
			
			teamStatusEvent = 
				teamStatusTimelineService.updateEvent(teamStatusEvent, SecurityUtil.getCurrentUser(), null);
	
			String modelPanelSizeCalculationResult =
				modelPanelSizeCalculationsService.calculateModelPanelSizeForTeamChanges(teamId);
			
			addSingleMessage(
					null, 
					result, 
					"team.statusTimeline.updated", 
					modelPanelSizeCalculationResult);
		} else {
			
			// On create the status type is taken by id and the reason type by code, and the
			// service receives types rather than loaded lookups.
			PCMMStatus.PCMMStatusType status = 
				PCMMStatus.PCMMStatusType.getById(
					timelineCommand.getStatus().getId());
			TeamStatusChangeReason.TeamStatusChangeReasonType changeReason = 
				LookupUtil.getByCode(TeamStatusChangeReason.TeamStatusChangeReasonType.class, 
					timelineCommand.getReasonCode());
			
			teamStatusEvent = teamStatusTimelineService.createNewEvent(
						teamId, 
						status, 
						changeReason, 
						timelineCommand.getEffectiveDate(), 
						SecurityUtil.getCurrentUser(), 
						null);
			
			String modelPanelSizeCalculationResult =
				modelPanelSizeCalculationsService.calculateModelPanelSizeForTeamChanges(teamId);
			
			addSingleMessage(
					null, 
					result, 
					"team.statusTimeline.created", 
					modelPanelSizeCalculationResult);
		}
		return teamStatusEvent;
	}
	
	/**
	 * Adds the model panel worksheet under "capaWorksheet" only for teams whose capacity
	 * calculation type is MODELED. It is computed through the non-persistent-team calculation and
	 * hydrated before it is added.
	 */
	private void addCapacityWorksheetIfNecessary(
			Map<String,Object> result,
			Team team) {
		if(team.getCapacityCalculationType() == CapacityCalculationType.MODELED) {
			ModelPanelCalculationWorksheet capaWorksheet =
				modelPanelSizeCalculationsService.calculatePrimaryCareModelPanelSizeForNonPersistentTeam(team);
			this.ensureObjectHidrated(capaWorksheet);
			result.put("capaWorksheet", capaWorksheet);
		}
	}
	
	/**
	 * Adds "modelCapacityData" with the station's panel size adjustment for one care type and its
	 * history. Without a site facility nothing is added.
	 */
	private void getModelCapacityData(String careTypeCode, Map<String,Object> result) {
		VAFacility facility = cissSession.getSiteContext();
		if (facility != null) {
			
			Map<String,Object> modelCapacityData = new HashMap<>();
			result.put("modelCapacityData", modelCapacityData);
			
			String facilityCode = facility.getCode();
			// The key "stationBumber" is sent as spelled here, unlike "stationNumber" in the
			// primary care variant.
			modelCapacityData.put("stationBumber", facilityCode);
			Institution institution = institutionDAO.findByStationNumber(facilityCode);
			CareType careType = careTypeDAO.findByCode(careTypeCode);
			
			List<PanelSizeAdjustment> psas = panelSizeAdjustmentDAO.findByCriteria(institution, careType);
			PanelSizeAdjustment psa = null;
			SortedSet<PanelSizeAdjustmentHistoryEntry> historyEvents = new TreeSet<>();
			// The first stored adjustment is used. With none, an unsaved one with default base and
			// adjusted sizes and an empty history is returned.
			if (psas.size() > 0) {
				psa = psas.get(0);
				historyEvents = panelSizeAdjustmentHistoryDAO.findAllSortedEvents(psa.getId());
			} else {
				psa = new PanelSizeAdjustment();
				psa.setBaseModelPanelSize(this.defaultBaseAndAdjustedModelPanelSize);
			    psa.setAdjustedModelPanelSize(this.defaultBaseAndAdjustedModelPanelSize);
			    psa.setCareType(careType);
			    psa.setInstitution(institution);
			}
			
			modelCapacityData.put("panelSizeAdjustment", psa);
			modelCapacityData.put("sizeAdjustmentHistory", historyEvents);
		}
	}
	
	/**
	 * Adds "pcModelCapacityData" with the primary care worksheet, the capacity rule tables and the
	 * size history. When the facility is not its own sta3n, the data comes from the sta3n
	 * institution.
	 */
	private void getPcModelCapacityData(Map<String,Object> result) {
		VAFacility facility = cissSession.getSiteContext();
		if (facility != null) {
			
			Map<String,Object> pcModelCapacityData = new HashMap<>();
			result.put("pcModelCapacityData", pcModelCapacityData);
			
			String facilityCode = facility.getCode();
			pcModelCapacityData.put("stationNumber", facilityCode);
			Institution institution = institutionDAO.findByStationNumber(facilityCode);
			// When the station number differs from its sta3n, the institution for the sta3n is
			// used instead, so a child station shows the parent's primary care adjustment.
			if (!institution.getSta3n().equals(institution.getStationNumber())) {
				institution = institutionDAO.findByStationNumber(institution.getSta3n());
			}
			CareType pct = careTypeDAO.findByLookup(CareType.CareTypeValue.PRIMARY_CARE);
			PrimaryCareModelPanelCalculationWorksheet capaWorksheet = null;
			
			List<PanelSizeAdjustment> psaList = panelSizeAdjustmentDAO.findByCriteria(institution, pct);
			if(!psaList.isEmpty()) {
				PanelSizeAdjustment psa = psaList.get(0);
				// The stored worksheet is cast to the primary care worksheet type, which this
				// primary care path expects.
				capaWorksheet =
					(PrimaryCareModelPanelCalculationWorksheet)psa.getPanelSizeWorksheet();
			}
			// Without a worksheet only the availability flag is sent, and the rule tables are
			// skipped.
			if(capaWorksheet == null) {
				pcModelCapacityData.put("capaWorksheetAvailable", false);
			}
			else {
				pcModelCapacityData.put("capaWorksheetAvailable", true);
				pcModelCapacityData.put("capaWorksheet", capaWorksheet);
				SortedSet<PrimaryCareIntensityAdjustmentModelCapacityVariable> pciRules =
						primaryCareIntensityAdjustmentModelCapacityVariableDAO.findAllSorted();
				pcModelCapacityData.put("pciRules", pciRules);
				SortedSet<RoomsPerPCModelCapacityVariable> pcRoomRules =
						roomsPerPCModelCapacityVariableDAO.findAllSorted();
				pcModelCapacityData.put("pcRoomRules", pcRoomRules);
				SortedSet<SupportStaffPerPCModelCapacityVariable> pcSupportStaffRules =
						supportStaffPerPCModelCapacityVariableDAO.findAllSorted();
				pcModelCapacityData.put("pcSupportStaffRules", pcSupportStaffRules);
				SortedSet<PanelSizeAdjustmentHistoryEntry> psaHistory =
						capaWorksheet.getSizeAdjustmentHistory();
				pcModelCapacityData.put("pcSizeAdjustmentHistory", psaHistory);
			}
		}
	}
		
	/**
	 * Adds all active care types and the institutions the user may pick for model teams. National
	 * admins get every institution and a "nationalAdmin" flag, and other users get their
	 * medical-treating duty stations.
	 */
	private void createModelTeamReferenceData(
			Map<String,Object> result,
			ArrayList<String> existingRoleCodes) {
		
		SortedSet<CareType> careTypeList = 
	        	careTypeDAO.findAllSorted(Boolean.valueOf(true));
	        result.put("careTypeList", careTypeList);
	        
	        SortedSet<Institution> institutions = new TreeSet<>();
	        
	        CISSUser user = this.getCISSUserCached();
	    	
	        if (CISSRoleType.NATIONAL_ADMIN.isAssignedToUser(user)) {
	            institutions = institutionDAO.findAllSorted();
	            result.put("nationalAdmin", true);
	        } else {
	            Set<DutyStation> dutyStations = user.getDutyStations();
	            Iterator<DutyStation> iterator = dutyStations.iterator();
	            while (iterator.hasNext()) {
	                VAFacility vaFacility = iterator.next().getFacility();
	                VAFacilityType facilityType = vaFacility.getFacilityType();
	                // Duty stations without a facility type, or whose type is not medical
	                // treating, are left out.
	                boolean isValidFacility = facilityType != null && facilityType.isMedicalTreating();
	                if (isValidFacility) {
	                    // The institution is built from the facility rather than loaded, and the
	                    // TreeSet drops entries that compare equal.
	                    Institution institution = new Institution(vaFacility);
	                    institutions.add(institution);
	                }
	            }
	        }
	        result.put("institutions", institutions);
	}
	
	/**
	 * Finds the care type role entry whose code equals the position's role code and returns its
	 * direct-care-provider flag. A null position or a role not found in the care type gives false,
	 * and the first matching entry decides.
	 */
	private boolean isPositionPcpAp(Position position) {
		if(position == null) {
			return false;
		}
		for (CareTypeTeamRole cttr : position.getTeam().getCareType().getCareTypeTeamRoles()) {
			if (cttr.getTeamRole().getCode().equals(position.getTeamRole().getCode())) {
				return cttr.isDirectCareProvider();
			}
		}
		return false;
	}
	
	private boolean isDeletable(Position position) {
		return this.isDeletable(position, null);
	}
	
	/**
	 * A position is deletable unless a model team, either the given one or the position's own,
	 * lists its team role as required. For example, with role X marked required the position is
	 * not deletable, and with role X missing from the model it is.
	 */
	private boolean isDeletable(Position position, ModelTeam useModelTeam) {
		ModelTeam mt = useModelTeam != null ? useModelTeam : position.getModelTeam();
		boolean linkedToModelTeam = mt != null;
		boolean requiredPerModel = false;
		if(linkedToModelTeam) {
			SortedSet<ModelTeamPosition> modelPositions = mt.getModelTeamPositions();
			for(ModelTeamPosition mtp : modelPositions) {
				// Model entries or positions without a team role never match and are skipped.
				if(mtp.getTeamRole() == null || position.getTeamRole() == null ) continue;
				if(mtp.getTeamRole().getId().equals(position.getTeamRole().getId())) {
					requiredPerModel = mtp.isRequired();
					break;
				}
			}
		}
		
		return !linkedToModelTeam || !requiredPerModel;
	}
	
    /**
     * Position creation is allowed when the team is active now or its timeline has a reactivation
     * due in the future.
     */
    private boolean isPositionCreationAllowed(Team team) {
        return 
        	team.isCurrentlyActive() ||
            TimelineUtil.isReactivationDueInFuture(team.getTimeline(), ZonedDateTime.now());
    }
    
	/**
	 * Confirms that the team exists, fetches the requested page of its assignments and turns them
	 * into profile forms.
	 */
	private List<TeamAndPositionProfilePatientAssignmentForm> generateSearchResultsForTeam(
			Long assignTeamId,
			boolean onlyActive,
			Integer offset,
			Integer limit,
			String filter,
			Integer sortColIndex,
			String sortDir) {
		
		Team team = teamDAO.findRequiredByPrimaryKey(assignTeamId.longValue());
        
        List<PatientAssignment> patientAssignments = 
        	this.getPatientAssignmentsForTeam(assignTeamId, onlyActive, offset, limit, filter, sortColIndex, sortDir);
		
        return 
        	convertPatientAssignmentsToForms(team, patientAssignments);
	}
	
	/**
	 * Builds the date criteria, the order-by text and the paging, then runs the assignment query
	 * for one team. A null onlyActive applies no date criteria, so both current and past
	 * assignments are returned.
	 */
	private List<PatientAssignment> getPatientAssignmentsForTeam(
			Long assignTeamId,
			Boolean onlyActive,
			Integer offset,
			Integer limit,
			String filter,
			Integer sortColIndex,
			String sortDir) {
		
		DateCriteria dateCriteria = null;
		
		if(onlyActive != null) {
			dateCriteria = 
				onlyActive.booleanValue() ?
						DateCriteria.activeAsOfDate(ZonedDateTime.now()) : 
							DateCriteria.inactiveAsOfDate(ZonedDateTime.now());
		}

		// The expression sorts by "last,first middle" and turns null name parts into empty
		// strings. It refers to the prefetched patient under alias "p".
		String patientSort = "CONCAT(ISNULL(p.lastName,''), ',', ISNULL(p.firstName,''), ' ', ISNULL(p.middleName,''))";
		
		String sort = null;
		// Column 1 sorts by patient name, 3 by status, 4 by start date, 5 by auto-inactivation
		// date for active lists or end date otherwise, and 6 and 7 by last encounter date. Any
		// other index leaves the order unset.
		if(sortColIndex != null) {
			if (sortColIndex.intValue() == 1) {
				sort = patientSort;
			}
			else if (sortColIndex.intValue() == 3) {
				sort = "pt.assignmentStatus.name";
			}
			else if (sortColIndex.intValue() == 4) {
				sort = "pt.startDate";
			}
			else if (sortColIndex.intValue() == 5) {
				sort = onlyActive ? "pt.autoInactivationDate" : "pt.endDate";
			}
			else if (sortColIndex.intValue() == 6) {
				sort = "pt.lastEncounterDate";
			}
			else if (sortColIndex.intValue() == 7) {
				sort = "pt.lastEncounterDate";
			}
		}
		
		// only a plain sort direction is appended to the order by clause
		if(sortDir != null && sort != null
				&& ("asc".equalsIgnoreCase(sortDir) || "desc".equalsIgnoreCase(sortDir))) {
			sort += " " + sortDir;
		}
		
		// Columns 3 to 6 add patient name ascending as a tie-breaker. For example, index 4 with
		// "desc" gives "pt.startDate desc, CONCAT(...) asc".
		if(Arrays.asList(new Integer[]{3, 4, 5, 6}).contains(sortColIndex)) {
			sort += ((sort == null ? "" : ", ") + patientSort + " asc");
		}
		
		// Offset and limit page the query, and the patient is prefetched under alias "p" so the
		// sort expression can use it.
		QueryCustomization queryCustomization =
			new QueryCustomization(
					offset, 
					limit, 
					PatientAssignmentAssociationFieldType.ASSOCIATED_POSITIONS).
				prefetchField(
						PatientAssignmentAssociationFieldType.PATIENT, 
						"p");
		
		queryCustomization.setOrderBy(sort);
		
        return 
			patientAssignmentDAO.
				findAssignmentsForCriteria(
						dateCriteria,
						assignTeamId,
						null,
						null, 
						filter,
						null, 
						null,  
						null, 
						null, 
						null,
						queryCustomization);
	}
	
	/**
	 * Wraps each assignment in a profile form with the user's time zone, its direct care providers
	 * and an inactive flag for EHR stations.
	 */
	private List<TeamAndPositionProfilePatientAssignmentForm> convertPatientAssignmentsToForms(
			Team team,
			List<PatientAssignment> patientAssignments) {
		
        ZonedDateTime now = ZonedDateTime.now();
        // The EHR station check is made once for the whole list rather than once per assignment.
        boolean isEHRStation = this.isEHRStation(); 
        List<TeamAndPositionProfilePatientAssignmentForm> results = new ArrayList<>(patientAssignments.size());
		
		for(PatientAssignment pa : patientAssignments) {
			
			boolean cernerInactive = false;
			 
			// At an EHR station the flag is set when the station's patient record exists but has
			// no original DFN. A missing record leaves it false.
			if (isEHRStation) {
				VistaPatient vp = pa.getPatient().getVistaPatientForStationNumber(pa.getSta3n());
				if(vp != null) {
					cernerInactive = (vp.getDfnOriginal() == null) ? true : false;
				}
			}
		        
			PatientAssignmentStatus assignmentStatus = pa.getAssignmentStatus();
			List<StaffAssignment> directCareProviderAssignments; 
			
			// Direct care providers are looked up only for active or pending assignments, and
			// inactive ones get an empty list.
			if(assignmentStatus.isActive() || assignmentStatus.isPending()) {
				/* 
				 * By default the direct care providers are looked up as of now.
				 */
				ZonedDateTime dcpAsOfDate = now;
				
				
				// For example, an assignment that ended yesterday at 10:00 looks up providers as
				// of 09:59 yesterday, and one starting tomorrow at 08:00 uses 08:01.
				if(pa.getEndDate() != null && pa.getEndDate().isBefore(now)) {  
					/*
					 * An assignment that ended in the past uses its end date,
					 * less a minute so the date is inclusive.
					 */
					dcpAsOfDate = pa.getEndDate().minusMinutes(1);
				
				}
				else if(pa.getStartDate() != null && pa.getStartDate().isAfter(now)) {
					/* 
					 * An assignment starting in the future uses its start date,
					 * plus a minute so the date is inclusive.
					 */
					dcpAsOfDate = pa.getStartDate().plusMinutes(1);
				}
				
				directCareProviderAssignments = 
                        this.getDirectCareProviderAssignments(dcpAsOfDate, pa.getAssociatedPositions()); 
			} else {
				/*
				 * Inactive assignment.
				 */
				directCareProviderAssignments = new ArrayList<>();
			}
							

            // Dates in the form use the pattern "MM/dd/yyyy HH:mm" in the user's zone.
            TeamAndPositionProfilePatientAssignmentForm f =
            	new TeamAndPositionProfilePatientAssignmentForm(
                        "MM/dd/yyyy HH:mm",
                        getCISSUserCached().getTimeZone().toZoneId(),
                        pa,
                        null, 
                        directCareProviderAssignments, 
                        cernerInactive);
            
            results.add(f);
		}
		
		return results;
		
	}
	
	/**
	 * Creates or updates a model team position in a new transaction. An update changes only the
	 * required flag, while a create finds or saves the model team first. Reconciliation of
	 * applicable teams runs when requested, and failures other than validation ones are rethrown
	 * as a ServiceException.
	 */
	private Map<String,Object> createOrUpdateModelTeamPositionInternal(
			ModelTeamPositionCommand command,
			Long modelTeamPositionId)
	throws ServiceException {
		
		Map<String,Object> result = new HashMap<>();
		UserPrincipal<?> currentUser = SecurityUtil.getCurrentUser();
		TransactionTemplate transactionTemplate = new TransactionTemplate(tm);
		transactionTemplate.setPropagationBehavior(TransactionTemplate.PROPAGATION_REQUIRES_NEW);
		Exception ex = 
			transactionTemplate.execute(
					new TransactionCallback<Exception>() {

						@Override
						public Exception doInTransaction(
								TransactionStatus status) {
							
							try {
							
								ModelTeam mt = null;
								ModelTeamPosition mtp = null;
								
								if(modelTeamPositionId != null) {
									mtp = modelTeamPositionDAO.findByPrimaryKey(modelTeamPositionId.longValue());
									// An unknown id adds a "Not found." failure and leaves no
									// position id in the result.
									if(mtp == null) {
										addFailure(result, "Not found.");
									} else {
										if(mtp.getModelTeam().getInstitution() != null) {
											checkStationAccessGranted(mtp.getModelTeam().getInstitution().getStationNumber());
										}
										// A null required flag in the command is stored as false.
										mtp.setRequired(command.getRequired() == null ? false : command.getRequired().booleanValue());
										mtp = modelPositionService.saveOrUpdateModelPosition(mtp, currentUser);
										mt = mtp.getModelTeam();
										addSuccess(result, true);
									}
								} else {
									CareType careType = null;
									Focus focus = null;
									Institution institution = null;
									if(command.getCareTypeId() != null) {
										careType = careTypeDAO.findByPrimaryKey(command.getCareTypeId().longValue());
									}
									if(command.getFocusId() != null) {
										focus = focusDAO.findByPrimaryKey(command.getFocusId().longValue());
									}
									if(command.getInstitutionId() != null) {
										institution = 
											institutionDAO.findByPrimaryKey(command.getInstitutionId().longValue());
										checkStationAccessGranted(institution.getStationNumber());
									}
									// When no model team exists for the care type, focus and
									// institution, one is created and saved before the position is
									// attached.
									mt = modelTeamDAO.findModelTeam(careType, focus, institution);
									
									if(mt == null) {
										mt = new ModelTeam();
										mt.setCareType(careType);
										mt.setFocus(focus);
										mt.setInstitution(institution);
										mt = modelPositionService.saveOrUpdateModelTeam(mt, currentUser);
									}
									
									mtp = new ModelTeamPosition();
									mtp.setModelTeam(mt);
									mtp.setRequired(command.getRequired() == null ? false : 
										command.getRequired().booleanValue());
									if(command.getTeamRoleId() != null) {
										mtp.setTeamRole(
												teamRoleDAO.findByPrimaryKey(command.getTeamRoleId().longValue()));
									}
									mtp = modelPositionService.saveOrUpdateModelPosition(mtp, currentUser);
									mt = mtp.getModelTeam();
									addSuccess(result, true);
								}
								
								if(mtp != null) {
									result.put("modelTeamPositionId", mtp.getId());
									result.put("modelTeam", mt);
								}
						        
						        // With the recon option set, every applicable team is reconciled
						        // with the model team, and the results are keyed by team.
						        if(command.isReconOption()) {
						        	Map<Team,List<PositionReconResult>> reconcileResults =
						        		modelPositionService.reconcileApplicableTeamsWithModel(mt, currentUser);
						        	result.put("reconcileResults", reconcileResults);
						        }
						        
						        // The message key is "modelTeam.create.success" without an id and
						        // "modelTeam.edit.success" with one.
						        addSingleMessage(
						        		null, 
						        		result, 
						        		modelTeamPositionId == null ?
						        				"modelTeam.create.success" : "modelTeam.edit.success", 
						        		null,
						        		"");
						        
						        ensureObjectHidrated(mt);
						        
						        return null;
							} catch(ServiceValidationException e) {
								status.setRollbackOnly();
								populateServiceValidationExceptionInfo(e, result);
								return null;
							} catch (Exception e) { 
								status.setRollbackOnly();
								return e;
							}
						}			
					});
		
		if(ex != null) {
			throw new ServiceException(ex);
		}
		
		return result;
	}
	
	/**
	 * Applies the create permission for the team's care type. Primary care and HBPC use "Create PC
	 * Team", mental health uses "Create MH Team", non-VA care uses "Create NVA Care Teams" and
	 * every other care type uses "Create Specialty Team".
	 */
	private void checkTeamCreateAuthority(CareType careType){
		if(CareType.CareTypeValue.PRIMARY_CARE.getCode().equals(careType.getCode()) || 
				CareType.CareTypeValue.PRIMARY_CARE_HBPC.getCode().equals(careType.getCode()))
		{
			this.checkAccessRoleOrPermission("Create PC Team");
		} else if(CareType.CareTypeValue.MENTAL_HEALTH_TREATMENT.getCode().equals(careType.getCode())) 
		{
			this.checkAccessRoleOrPermission("Create MH Team");
		} else if(CareType.CareTypeValue.NON_VA_CARE.getCode().equals(careType.getCode()))
		{
			this.checkAccessRoleOrPermission("Create NVA Care Teams");
		} else
		{
			this.checkAccessRoleOrPermission("Create Specialty Team");
		}
	}
	/**
	 * Applies the update permission matching the care type, with the same grouping as the create
	 * check. updateTeam calls it for both the old and the new care type.
	 */
	private void checkTeamUpdateAuthority(CareType careType){
		if(CareType.CareTypeValue.PRIMARY_CARE.getCode().equals(careType.getCode()) || 
				CareType.CareTypeValue.PRIMARY_CARE_HBPC.getCode().equals(careType.getCode()))
		{
			this.checkAccessRoleOrPermission("Update PC Team");
		} else if(CareType.CareTypeValue.MENTAL_HEALTH_TREATMENT.getCode().equals(careType.getCode())) 
		{
			this.checkAccessRoleOrPermission("Update MH Team");
		} else if(CareType.CareTypeValue.NON_VA_CARE.getCode().equals(careType.getCode())) 
		{
			this.checkAccessRoleOrPermission("Update NVA Care Teams");
		} else 
		{
			this.checkAccessRoleOrPermission("Update Specialty Team");
		}
	}
	
	
	/**
	 * Applies the delete permission matching the care type, with the same four groups as the
	 * create and update checks.
	 */
	private void checkTeamDeleteAuthority(CareType careType){
		if(CareType.CareTypeValue.PRIMARY_CARE.getCode().equals(careType.getCode()) || 
				CareType.CareTypeValue.PRIMARY_CARE_HBPC.getCode().equals(careType.getCode()))
		{
			this.checkAccessRoleOrPermission("Delete PC Team");
		} else if(CareType.CareTypeValue.MENTAL_HEALTH_TREATMENT.getCode().equals(careType.getCode())) 
		{
			this.checkAccessRoleOrPermission("Delete MH Team");
		} else if(CareType.CareTypeValue.NON_VA_CARE.getCode().equals(careType.getCode())) 
		{
			this.checkAccessRoleOrPermission("Delete NVA Care Teams");
		} else 
		{
			this.checkAccessRoleOrPermission("Delete Specialty Team");
		}
	}
	
}
