/*
 * Serves the JSON endpoints under /multipact for multi primary care requests: reason lists, duty
 * stations, care coordinators, request details with action flags, approval listings, alert resends
 * and submission. Every handler checks the session first and returns its result map at once when
 * that check fails; otherwise it fills the same map with data plus success or failure entries.
 * Approval listings merge the stored approvals of a request with unsaved ones built from the
 * patient's active primary care assignments. Submission passes the command fields to the service
 * in a new transaction that is rolled back on any exception. Action flags are worked out per
 * request from the current site context and the current user.
 */
package gov.va.med.pcmm.web.api.patient;

import gov.va.med.ciss.model.security.AdminStation;
import gov.va.med.ciss.model.security.CISSUser;
import gov.va.med.ciss.model.security.UserRole;
import gov.va.med.ciss.model.terminology.VAFacility;
import gov.va.med.ciss.service.security.UserSearchResult;
import gov.va.med.fw.model.EntityKeyFactory;
import gov.va.med.fw.security.UserPrincipal;
import gov.va.med.pcmm.model.Staff;
import gov.va.med.pcmm.model.alert.template.AlertTemplate;
import gov.va.med.pcmm.model.lookup.CISSRoleType;
import gov.va.med.pcmm.model.lookup.CareType;
import gov.va.med.pcmm.model.lookup.MultiPCPStatus;
import gov.va.med.pcmm.model.lookup.MultiPCPStatusReason;
import gov.va.med.pcmm.model.lookup.PatientAssignmentStatus;
import gov.va.med.pcmm.model.lookup.TeamRole;
import gov.va.med.pcmm.model.lookup.sds.Institution;
import gov.va.med.pcmm.model.multiPCP.MultiPCP;
import gov.va.med.pcmm.model.multiPCP.MultiPCPApproval;
import gov.va.med.pcmm.model.multiPCP.MultiPCPApprovalStatusType;
import gov.va.med.pcmm.model.multiPCP.MultiPCPApprovalTransferObject;
import gov.va.med.pcmm.model.multiPCP.MultiPCPClinicalApprover;
import gov.va.med.pcmm.model.patientAssignment.PatientAssignment;
import gov.va.med.pcmm.model.staffAssignment.StaffAssignment;
import gov.va.med.pcmm.persistence.criteria.DateCriteria;
import gov.va.med.pcmm.persistence.criteria.LookupCriteria;
import gov.va.med.pcmm.service.validation.ServiceValidationException;
import gov.va.med.pcmm.util.LookupUtil;
import gov.va.med.pcmm.util.SecurityUtil;
import gov.va.med.pcmm.util.StationsUtil;
import gov.va.med.pcmm.web.api.common.AbstractAPIController;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/multipact")
public class MultiPactAPIController extends AbstractAPIController {

	/**
	 * Returns two sets of manually assignable reasons, each sorted by the reason's natural order.
	 */
	@GetMapping("referenceData/reasons")
	public Map<String, Object> getRequestReasons() {
		Map<String, Object> result = new HashMap<>();
		if (!isSessionOk(result)) {
			return result;
		}
		MultiPCPStatus status = null;
		// Approve reasons are taken from the PENDING status's reason list, and cancel reasons from
		// the CANCELED status.
		status = multiPCPStatusDAO.findByLookup(MultiPCPStatus.MultiPCPStatusType.PENDING);
		result.put("approveReasons", extractManuallyAssignable(status));

		status = multiPCPStatusDAO.findByLookup(MultiPCPStatus.MultiPCPStatusType.CANCELED);
		result.put("cancelReasons", extractManuallyAssignable(status));

		return result;
	}

	@GetMapping("/{patientId}/dutyStation")
	public Map<String, Object> getDutyStations(@PathVariable long patientId) {
		Map<String, Object> result = new HashMap<>();
		if (!isSessionOk(result)) {
			return result;
		}
		// The TreeSet sorts the institutions that share the current institution's sta3n prefix and
		// drops any that compare equal.
		SortedSet<Institution> institutions = new TreeSet<>();
		List<Institution> institutionList = institutionDAO
				.getInstitutionsWithSameCodePrefix(getCurrentInstitutionWithoutParent().getSta3n());
		institutions.addAll(institutionList);

		result.put("dutyStations", institutions);
		return result;
	}

	@GetMapping("/{stationNumber}/careCoordinator")
	public Map<String, Object> getCareCoordinator(@PathVariable String stationNumber) {
		Map<String, Object> result = new HashMap<>();
		if (!isSessionOk(result)) {
			return result;
		}

		// Holds null rather than an empty list when the station code matches no facility.
		List<UserSearchResult> careCoordinators = getCareCoordinatorInternal(stationNumber);
		result.put("careCoordinators", careCoordinators);
		return result;
	}

	@GetMapping("/{multiPCPId}")
	public Map<String, Object> getMultiPCP(@PathVariable long multiPCPId) {
		Map<String, Object> result = new HashMap<>();
		if (!isSessionOk(result)) {
			return result;
		}
		MultiPCP multiPCP = multiPCPDAO.findByPrimaryKey(multiPCPId);
		if (multiPCP == null) {
			addFailure(result, "Multi PCP request does not exist.");
			return result;
		}
		// The institution is resolved from the site context code, and it drives both the action
		// flags and the clinical approver list.
		Institution currentInstitution = institutionDAO.findByStationNumber(cissSession.getSiteContext().getCode());
		MultiPactPermissions permissions = checkMultiPactPermissions(multiPCP, currentInstitution);

		result.put("multiPCP", multiPCP);
		Map<String, Object> careCoordinatorsMap = new HashMap<>();

		// Coordinators are keyed by approving station number, so two approvals at the same station
		// share one entry and the later lookup replaces the earlier.
		for (MultiPCPApproval a : multiPCP.getMultiPCPApprovals()) {
			String stationNumber = a.getApprovingStation().getStationNumber();
			List<UserSearchResult> careCoordinators = getCareCoordinatorInternal(stationNumber);
			careCoordinatorsMap.put(stationNumber, careCoordinators);
		}

		result.put("careCoordinators", careCoordinatorsMap);
		result.put("canApprove", permissions.canApprove);
		result.put("canDeny", permissions.canDeny);
		result.put("canUpdate", permissions.canUpdate);
		result.put("canWithdraw", permissions.canWithdraw);
		// Clinical approvers are gathered for the current institution, not for the stations named
		// in the request.
		SortedSet<MultiPCPClinicalApprover> clinicalApprovers = getClinicalApprovers(currentInstitution.getId());
		result.put("clinicalApprovers", clinicalApprovers);

		return result;
	}

	@GetMapping("/approval/{multiPCPApprovalId}/resendAlerts")
	public Map<String, Object> resendPCPAletsURL(@PathVariable long multiPCPApprovalId) {
		Map<String, Object> result = new HashMap<>();
		if (!isSessionOk(result)) {
			return result;
		}
		MultiPCPApproval multiPcpApproval = multiPCPApprovalDAO.findByPrimaryKey(multiPCPApprovalId);
		if (multiPcpApproval == null) {
			addFailure(result, "MultiPACT Approval does not exist.");
			return result;
		}

		MultiPCP multiPcp = multiPcpApproval.getMultiPCP();
		// Any exception from alert creation becomes a failure entry carrying its message instead
		// of propagating.
		try {
			// Targets the approving station of this one approval and passes the patient and
			// request ids; the null and false arguments are passed through as they are.
			alertService.createAlerts(AlertTemplate.AlertTemplateType.MULTIPCP_REQUEST_ACTION_NEEDED,
					multiPcpApproval.getApprovingStation().getId(), null, null, multiPcp.getPatient().getId(),
					multiPcp.getId(), false, null, null, null, null);

			addSingleMessage(null, result, "multipcp.resend.alerts.success", null);
		} catch (Exception e) {
			addFailure(result, e.getMessage());
		}
		return result;
	}

	/**
	 * Use case 1 - multiPCPId given: approvals of that request. Use case 2 -
	 * patientId given: stations with active primary care assignments for the
	 * patient.
	 */
	@GetMapping("/approval")
	public Map<String, Object> getMultiPCPApprovals(@RequestParam(required = false) Long patientId,
			@RequestParam(required = false) Long multiPCPId) {
		Map<String, Object> result = new HashMap<>();
		if (!isSessionOk(result)) {
			return result;
		}
		// Submitted approvals and generated ones share one TreeSet, so their order and which of
		// them count as duplicates depend on the transfer object's compareTo.
		SortedSet<MultiPCPApprovalTransferObject> retSet = new TreeSet<>();

		if (multiPCPId != null) {
			MultiPCP multiPCP = multiPCPDAO.findByPrimaryKey(multiPCPId.longValue());
			if (multiPCP == null) {
				addFailure(result, "Multi PCP request does not exist.");
				return result;
			}
			// The patient is taken from the request, so a patientId sent together with multiPCPId
			// is ignored.
			patientId = multiPCP.getPatient().getId();
			List<MultiPCPApproval> approvals = multiPCP.getMultiPCPApprovals();
			for (MultiPCPApproval approval : approvals) {
				MultiPCPApprovalTransferObject mto = new MultiPCPApprovalTransferObject();
				mto.setMultiPCPApproval(approval);
				mto.setTvcs(getCareCoordinatorInternal(approval.getApprovingStation().getStationNumber()));
				// Marks these as stored approvals, as opposed to the unsaved ones added below.
				mto.setSubmitted(true);
				retSet.add(mto);
			}

			// If the MultiPCP is pending and has only one approval or no reason,
			// also list the stations with active assignments.
			boolean mpcpPending = multiPCP.getStatus().getLookupType() == MultiPCPStatus.MultiPCPStatusType.PENDING;
			// For example, a pending request with one stored approval lists it plus every station
			// with an active assignment, while a pending request with two approvals and a reason
			// lists only those two.
			if (mpcpPending && (approvals.size() == 1 || multiPCP.getReason() == null)) {
				retSet.addAll(populateActiveAssignmentsBasedApprovalListing(patientId));
			}
			addSuccess(result, "");
			result.put("approvals", retSet);
		} else if (patientId != null) { // Use case 2. Get stations with active assignments
			retSet.addAll(populateActiveAssignmentsBasedApprovalListing(patientId));
			addSuccess(result, "");
			result.put("approvals", retSet);
		} else {
			// Reached only when both parameters are absent; no approvals key is added.
			addFailure(result, "Either patientId or multiPCPId is required.");
		}

		return result;
	}

	/**
	 * Use case 1 - Submit new Multi PCP Request Use case 2 - Pending: update
	 * Multi PCP request existing from 'Pending' tab Use case 3 - Pending: save
	 * Approval for Approver Use case 4 - Pending: save Denial for Approver Use
	 * case 5 - Pending: update Approvals (withdraw)
	 */
	@PostMapping
	public Map<String, Object> submitPCPDetailURL(@ModelAttribute MultiPACTCommand command, BindingResult br) {
		Map<String, Object> result = new HashMap<>();
		if (!isSessionOk(result)) {
			return result;
		}

		// Binding errors are reported before any lookup or save takes place.
		if (br.hasErrors()) {
			populateErrorMessagesFromValidator(br, result);
			return result;
		}
		// The user and the station id are read here, outside the callback, and then captured by
		// it.
		CISSUser currentUsr = getCISSUserCached();

		VAFacility currentStation = cissSession.getSiteContext();
		Long currentStationId = currentStation.getIdentifier();

		// Runs before any command field is read, so the lookups and the service call below use the
		// values after this call.
		command.sanitize();

		// The reason code and the translated approval status are mapped to typed lookup values
		// before the transaction starts.
		MultiPCPStatusReason.MultiPCPStatusReasonType reasonType = LookupUtil.getByCode(
				MultiPCPStatusReason.MultiPCPStatusReasonType.class, command.getReasonCode());
		MultiPCPApprovalStatusType approvalStatusType = LookupUtil.getByCode(MultiPCPApprovalStatusType.class,
				command.getApprovalStatusTranslated());

		MultiPCPClinicalApprover approver = null;
		// An approver is built only when both the class name and the id are present; Enum.valueOf
		// throws IllegalArgumentException when the name matches no constant.
		if (StringUtils.isNotBlank(command.getApprovedByClass()) && command.getApprovedById() != null) {
			MultiPCPClinicalApprover.MultiPCPClinicalApproverType approverType = Enum.valueOf(
					MultiPCPClinicalApprover.MultiPCPClinicalApproverType.class, command.getApprovedByClass());
				// CISS users are loaded by entity key and staff by primary key; any other approver
				// type leaves the approver null.
				if (approverType == MultiPCPClinicalApprover.MultiPCPClinicalApproverType.CISS_USER) {
					CISSUser user = securityDAO
							.getUserByKey(EntityKeyFactory.createEntityKey(command.getApprovedById(), CISSUser.class));
					approver = new MultiPCPClinicalApprover(user);
				} else if (approverType == MultiPCPClinicalApprover.MultiPCPClinicalApproverType.STAFF) {
					Staff staff = staffDAO.findRequiredByPrimaryKey(command.getApprovedById());
					approver = new MultiPCPClinicalApprover(staff);
				}
		}
		// The anonymous callback below can capture only an effectively final local, hence this
		// copy.
		final MultiPCPClinicalApprover clinicalApprover = approver;
		TransactionTemplate transactionTemplate = new TransactionTemplate(tm);
		// REQUIRES_NEW suspends any surrounding transaction, so this save commits or rolls back on
		// its own.
		transactionTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
		try {
			transactionTemplate.execute(new TransactionCallbackWithoutResult() {
				@Override
				protected void doInTransactionWithoutResult(TransactionStatus status) {
					// Each inner catch marks the transaction rollback-only and records the error,
					// so no exception leaves the callback and the rollback happens when execute
					// completes.
					try {
						// The current station comes from the site context, while the target
						// station, team and withdrawal details come from the command.
						multiPCPService.saveOrUpdateMultiPCP(command.getMultiPCPId(), command.getPatientId(),
								currentStationId, command.getStationId(), reasonType, command.getComment(),
								command.getTeamId(), clinicalApprover, approvalStatusType,
								command.getApprovalComments(), command.getWithdrawDecision(), command.getWithdrawReason(),
								command.getWithdrawComment(), currentUsr, false);
						// The success entries are added before the commit; if the commit then
						// throws, the outer catch adds an error and a failure entry to this same
						// map.
						addSingleMessage(null, result, "multipcp.save.success", null);
						addSuccess(result, "");
					} catch (ServiceValidationException e) {
						status.setRollbackOnly();
						populateServiceValidationExceptionInfo(e, result);
						addFailure(result, "");
					} catch (Exception e) {
						status.setRollbackOnly();
						addSingleMessage(result, "ERROR", e.getMessage());
						addFailure(result, "");
					}
				}
			});
		} catch (Exception e) {
			// Handles exceptions thrown by execute itself, such as a failure to begin or commit
			// the transaction.
			addSingleMessage(result, "ERROR", e.getMessage());
			addFailure(result, "");
		}

		return result;
	}

	// private methods
	private SortedSet<MultiPCPStatusReason> extractManuallyAssignable(MultiPCPStatus status) {
		// The status must not be null, because its reasons are read directly.
		SortedSet<MultiPCPStatusReason> reasons = status.getReasons();

		SortedSet<MultiPCPStatusReason> assignable = new TreeSet<>();
		for (MultiPCPStatusReason reason : reasons) {
			if (reason.isManuallyAssignable()) {
				assignable.add(reason);
			}
		}
		return assignable;
	}

	/**
	 * Converts each holder of the given roles at one station into a search result, with names,
	 * contact details and roles taken from the stored user fetched by name.
	 */
	private List<UserSearchResult> getUsersAssignedToRoles(Set<String> appRoleNames, VAFacility station,
			boolean excludeInactive) {
		List<UserSearchResult> users = new ArrayList<>();

		// The single-station set matches the key type the security service expects, and that same
		// station object is used to read the mapping back.
		Set<VAFacility> locations = new TreeSet<>();
		locations.add(station);

		Map<VAFacility, Set<UserPrincipal<?>>> facilityUsersMapping = securityService
				.getUsersAssignedToRoles(locations, appRoleNames);
		if (!facilityUsersMapping.isEmpty()) {
			Set<UserPrincipal<?>> usersWithRole = facilityUsersMapping.get(station);
			for (UserPrincipal<?> up : usersWithRole) {
				CISSUser cissUser = (CISSUser) up;
				// With excludeInactive false every user is kept; with true, disabled users are
				// skipped.
				if (!excludeInactive || !cissUser.isDisabled()) { // Exclude
																  // inactive
					UserSearchResult usr = new UserSearchResult();
					String userName = cissUser.getName();
					CISSUser persistentUserReference = securityDAO.getUserByName(userName);
					Set<UserRole> roles = persistentUserReference.getRoles();

					// Role names are joined with commas and the trailing comma is removed; for
					// example roles A and B give "A,B", and no roles give an empty string.
					StringBuffer roleNamesBuf = new StringBuffer("");
					for (UserRole role : roles) {
						roleNamesBuf.append(role.getRole().getName()).append(",");
					}
					if (roleNamesBuf.length() > 0) {
						roleNamesBuf.deleteCharAt(roleNamesBuf.length() - 1);
					}
					String rolesStr = roleNamesBuf.toString();

					usr.setUserId(persistentUserReference.getName());
					usr.setFirstName(persistentUserReference.getGivenName());
					usr.setMiddleName(persistentUserReference.getMiddleName());
					usr.setLastName(persistentUserReference.getFamilyName());
					usr.setPhone(persistentUserReference.getTelephoneNumber());
					usr.setEmail(persistentUserReference.getEmail());
					usr.setRoles(rolesStr);

					// Station names come from the principal returned by the security service, not
					// from the stored user.
					Set<AdminStation> stations = cissUser.getAdminStations();
					StringBuffer stationsBuf = new StringBuffer("");
					for (AdminStation adminStation : stations) {
						stationsBuf.append(adminStation.getFacility().getName()).append(",");
					}
					if (stationsBuf.length() > 0) {
						stationsBuf.deleteCharAt(stationsBuf.length() - 1);
					}
					String stationsStr = stationsBuf.toString();

					usr.setStations(stationsStr);
					users.add(usr);
				}
			}
		}
		return users;
	}

	/**
	 * Returns whether current station needs to Approve/Deny Request. That is
	 * current station is an approving station that has not yet responded.
	 */
	private boolean currentInstitutionRequiresApproval(Institution currentInstitution, MultiPCP m) {
		boolean requiresApproval = false;

		for (MultiPCPApproval mappr : m.getMultiPCPApprovals()) {
			// An approval whose isApproved() is null has no decision yet; ids are compared with
			// equals, so separate boxed instances of the same id still match.
			if (mappr.getApprovingStation().getId().equals(currentInstitution.getId())
					&& mappr.isApproved() == null) {
				requiresApproval = true;
				break;
			}
		}

		return requiresApproval;
	}

	/**
	 * Combines CISS users holding the clinical approver role at the station with staff whose
	 * primary care team assignments are active now, in one set sorted by the approver's compareTo.
	 */
	private SortedSet<MultiPCPClinicalApprover> getClinicalApprovers(long stationId) {

		Institution institution = institutionDAO.findRequiredByPrimaryKey(stationId);
		SortedSet<MultiPCPClinicalApprover> sortedUsers = new TreeSet<>();

		// Get users with CISS role MULTI PCP clinical_approver
		Set<String> appRoleNames = new HashSet<>();
		appRoleNames.add(CISSRoleType.MULTI_PCP_CLINICAL_APPROVER.getName());

		VAFacility station = cissTerminologyService.getById(VAFacility.class, stationId);

		Set<VAFacility> locations = new HashSet<>();
		locations.add(station);

		Map<VAFacility, Set<UserPrincipal<?>>> facilityUsersMapping = securityService
				.getUsersAssignedToRoles(locations, appRoleNames);
		Set<UserPrincipal<?>> users = facilityUsersMapping.get(station);

		for (UserPrincipal<?> user : users) {
			// Principals that are not CISSUser instances are skipped.
			if (user instanceof CISSUser) {
				sortedUsers.add(new MultiPCPClinicalApprover((CISSUser) user));
			}
		}

		// Get the Staff with role CARE_MANAGER,PRIMARY_CARE_PROVIDER,WH PCPROVIDER
		// PHYSICIAN_ATTENDING for care type Primary Care and effective during the current date.

		List<StaffAssignment> staffAssignments = staffAssignmentDAO.findByCriteria(
				institution.getSta3n(), LookupCriteria
						.anyOf(TeamRole.TeamRoleType.CARE_MANAGER, TeamRole.TeamRoleType.PRIMARY_CARE_PROVIDER,
								TeamRole.TeamRoleType.WH_PRIMARY_CARE_PROVIDER, TeamRole.TeamRoleType.PHYSICIAN_ATTENDING),
				LookupCriteria.anyOf(CareType.CareTypeValue.PRIMARY_CARE),
				DateCriteria.activeAsOfDate(ZonedDateTime.now()), null, null);
		// A staff member with several matching assignments is added once per assignment, and the
		// sorted set decides whether those entries collapse into one.
		for (StaffAssignment sa : staffAssignments) {
			Staff staff = sa.getStaff();
			sortedUsers.add(new MultiPCPClinicalApprover(staff));
		}
		return sortedUsers;
	}

	/**
	 * Returns null instead of an empty list when the station code matches no facility, and callers
	 * store that null as is.
	 */
	private List<UserSearchResult> getCareCoordinatorInternal(String stationNumber) {
		Set<String> appRoleNames = new TreeSet<>();
		VAFacility vaFacility = cissTerminologyService.getByCode(VAFacility.class, stationNumber);
		if (vaFacility == null) {
			return null;
		}
		// Both the primary and the backup coordinator roles are searched, and inactive users are
		// left out.
		appRoleNames.add(CISSRoleType.TRAVELING_VETERAN_COORDINATOR.getName());
		appRoleNames.add(CISSRoleType.TRAVELING_VETERAN_COORDINATOR_BACKUP.getName());
		return getUsersAssignedToRoles(appRoleNames, vaFacility, true);
	}

	private Set<MultiPCPApprovalTransferObject> populateActiveAssignmentsBasedApprovalListing(
			long patientId) {
		SortedSet<MultiPCPApprovalTransferObject> retSet = new TreeSet<>();

		// Show all the stations that have active assignments for the patient as of today
		List<PatientAssignment> patAssigns = patientAssignmentDAO.findAssignmentsForCriteria(
				DateCriteria.activeAsOfDate(ZonedDateTime.now()), null, null, patientId, null,
				LookupCriteria.is(CareType.CareTypeValue.PRIMARY_CARE), null, null,
				LookupCriteria.is(PatientAssignmentStatus.PatientAssignmentStatusType.ACTIVE),
				null);
		for (PatientAssignment pa : patAssigns) {
			// Builds an unsaved approval with no request attached, using the assigned team's
			// institution as the approving station.
			MultiPCPApproval mApp = new MultiPCPApproval(null, pa.getTeam().getInstitution(), pa);
			MultiPCPApprovalTransferObject mto = new MultiPCPApprovalTransferObject();
			mto.setMultiPCPApproval(mApp);
			mto.setTvcs(getCareCoordinatorInternal(mApp.getApprovingStation().getStationNumber()));
			// Flags it as not submitted so clients can tell it apart from stored approvals.
			mto.setSubmitted(false);
			retSet.add(mto);
		}
		return retSet;
	}

	private MultiPactPermissions checkMultiPactPermissions(MultiPCP multiPCP, Institution currentInstitution) {
		Institution sourceInstitution = multiPCP.getSourceInstitution();
		MultiPactPermissions permissions = new MultiPactPermissions();
		boolean currentUserIsAssignedToCurrentStation = SecurityUtil.isUserAssignedToStation(getCISSUserCached(), currentInstitution, false);
		boolean currentUserHasTVCRole = SecurityUtil.hasRole(CISSRoleType.TRAVELING_VETERAN_COORDINATOR.getName(),
				CISSRoleType.TRAVELING_VETERAN_COORDINATOR_BACKUP.getName());
		boolean currentStationIsSourceStation = StationsUtil.isTestedInstitutionSameOr3DParent(currentInstitution, sourceInstitution);
		// Updating closes once the destination station has recorded any decision, whether approval
		// or denial.
		boolean destinationStationApprovalNotYetObtained = (multiPCP.getApprovalForStation(multiPCP.getDestinationInstitution()).isApproved() == null);
		// Pending is tested by comparing status codes.
		boolean currentRequestIsPending = (multiPCP.getStatus().getCode().equals(MultiPCPStatus.MultiPCPStatusType.PENDING.getCode()));

		// For example, a pending request viewed by a coordinator at the source station gives
		// update and withdraw both true; after the destination decides, only withdraw stays true.
		permissions.canUpdate = (currentRequestIsPending && currentUserIsAssignedToCurrentStation && currentUserHasTVCRole && currentStationIsSourceStation
				&& destinationStationApprovalNotYetObtained);

		permissions.canWithdraw = (currentRequestIsPending && currentUserIsAssignedToCurrentStation && currentUserHasTVCRole && currentStationIsSourceStation);

		// Approve and deny are always granted together, and only when the current institution
		// still has an undecided approval on a pending request.
		if (currentInstitutionRequiresApproval(currentInstitution, multiPCP) && currentUserHasTVCRole
				&& currentRequestIsPending && currentUserIsAssignedToCurrentStation) {
			permissions.canApprove = true;
			permissions.canDeny = true;
		} else {
			permissions.canApprove = false;
			permissions.canDeny = false;
		}
		
		return permissions;
	}
}
