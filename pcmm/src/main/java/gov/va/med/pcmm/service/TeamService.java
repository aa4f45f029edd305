package gov.va.med.pcmm.service;

import gov.va.med.ciss.model.terminology.VAFacility;
import gov.va.med.fw.security.UserPrincipal;
import gov.va.med.pcmm.model.lookup.CareType;
import gov.va.med.pcmm.model.lookup.PCMMStatus;
import gov.va.med.pcmm.model.lookup.TeamStatusChangeReason;
import gov.va.med.pcmm.model.lookup.sds.Institution;
import gov.va.med.pcmm.model.team.Team;
import gov.va.med.pcmm.service.validation.ServiceValidationException;
import gov.va.med.pcmm.service.validation.ValidationResult;

import java.io.Serializable;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;

/**
 * Teams (the methods the services, jobs and the team API call).
 */
public interface TeamService
{
	/**
	 * Flags the team for validation (and for a VistA update after it) just before the current
	 * transaction commits.
	 */
	public void flagLaterForValidationAndVistaUpdate(Long teamId, boolean updateVistaAfterValidation, Serializable vistaAuthToken);

	/**
	 * @return a row (focus, adminPocName, patientsAssignedActive, station, pcpStaffEmail, patientsAllowed,
	 * patientsAssignedPending, currentlyActive, adminPocEmail, teamId, name, closed, careType, pcpStaffName) for each
	 * team of the stations of the facility's three-digit station, with the status filter "All", "Active" or
	 * "Inactive"
	 */
	public List<Map<String, Object>> getAllTeams(VAFacility facility, String statusFilter);

	/**
	 * Saves a new team at the station with its first status event, and flags it for validation and a VistA
	 * update.
	 */
	public Team createNewTeam(Team team, long institutionId, ZonedDateTime effectiveDate,
		TeamStatusChangeReason.TeamStatusChangeReasonType createReason, PCMMStatus.PCMMStatusType teamStatus, UserPrincipal<?> currentUser,
		Serializable vistaAuthToken) throws ServiceValidationException;

	/**
	 * Saves the changes of a team (at the station given), and flags it for validation and a VistA update.
	 */
	public Team updateTeam(Team team, Long institutionId, UserPrincipal<?> currentUser, Serializable vistaAuthToken)
		throws ServiceValidationException;

	/**
	 * @return whether one of the stations has a team of the care type that is active now
	 */
	public boolean doesActiveTeamExist(List<Institution> institutions, CareType.CareTypeValue careType);

	/**
	 * Records that the team was validated, with the errors found (or none), without changing its version; only
	 * while the team still has the version given.
	 *
	 * @return whether the team was updated
	 */
	public boolean updateValidationStatusWithoutVersionIncrement(long teamId, Integer teamVersion, ValidationResult validationResult);
}
