package gov.va.med.pcmm.persistence.dao;

import gov.va.med.pcmm.model.lookup.CareType.CareTypeValue;
import gov.va.med.pcmm.model.lookup.PatientAssignmentStatus.PatientAssignmentStatusType;
import gov.va.med.pcmm.model.lookup.PatientUnassignmentStatusReason;
import gov.va.med.pcmm.model.patient.VistaPatient;
import gov.va.med.pcmm.model.patientAssignment.PatientAssignment;
import gov.va.med.pcmm.persistence.criteria.DateCriteria;
import gov.va.med.pcmm.persistence.criteria.LookupCriteria;
import gov.va.med.pcmm.persistence.dao.patientAssignment.PatientProviderAndAssignment;
import gov.va.med.pcmm.persistence.impl.PatientAssignmentDAOImpl.BatchCallback;
import gov.va.med.pcmm.persistence.queryCustomization.QueryCustomization;

import java.math.BigDecimal;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

/**
 * DAO of the patients' assignments to teams. The criteria methods apply each criteria given (null criteria are
 * not applied).
 */
public interface PatientAssignmentDAO extends GenericSortedDAO<PatientAssignment>
{
	/**
	 * Takes the criteria of findAssignmentsForCriteria plus preceptorOrPrecepteePositionId. Every
	 * boxed or reference argument may be null, and a null one is not applied.
	 */
	int countAssignmentsForCriteria(DateCriteria dateCriteria, Long preceptorOrPrecepteePositionId, Long teamId, String stationNumberStartsWith,
		Long patientId, String patientNameContains, LookupCriteria<CareTypeValue> teamCareTypeCriteria, String genderCode, String ien,
		LookupCriteria<PatientAssignmentStatusType> statusTypes, Long associatedMultiPCPId);

	/**
	 * @return the average primary care intensity of the team's assignments matching the date criteria
	 */
	BigDecimal sumIntensityForCriteria(DateCriteria dateCriteria, long teamId);

	List<PatientAssignment> findAssignmentsForCriteria(DateCriteria dateCriteria, Long teamId, String stationNumberStartsWith, Long patientId,
		String patientNameContains, LookupCriteria<CareTypeValue> teamCareTypeCriteria, String patientGenderCode, String ien,
		LookupCriteria<PatientAssignmentStatusType> statusTypes, Long associatedMultiPCPId, QueryCustomization... customization);

	/**
	 * Takes the same criteria as findAssignmentsForCriteria but answers only whether at least one
	 * assignment matches.
	 */
	boolean existAsignmentsForCriteria(DateCriteria dateCriteria, Long teamId, String stationNumberStartsWith, Long patientId,
		String patientNameContains, LookupCriteria<CareTypeValue> teamCareTypeCriteria, String patientGenderCode, String ien,
		LookupCriteria<PatientAssignmentStatusType> statusTypes, Long associatedMultiPCPId, QueryCustomization... customization);

	/**
	 * @return the team's assignments with the patient's VistA record at the station
	 */
	Map<PatientAssignment, VistaPatient> findForVistaUpdate(long teamId, String stationNumber, QueryCustomization... customization);

	int countAssignmentsForPositionAsOfDate(long positionId, ZonedDateTime date, LookupCriteria<PatientAssignmentStatusType> statusTypes,
		String filter);

	/**
	 * @param forceExplicit count only the assignments made to the position itself, even on a primary care team
	 */
	int countAssignmentsForPositionAsOfDate(long positionId, ZonedDateTime date, LookupCriteria<PatientAssignmentStatusType> statusTypes,
		String filter, boolean forceExplicit);

	/**
	 * @return per team id, the number of its assignments active on the date (0 for teams with none)
	 */
	Map<Long, Integer> findCountsForTeams(List<Long> teamIds, ZonedDateTime ensureActiveAsOfDate,
		LookupCriteria<PatientAssignmentStatusType> statusTypes);

	/**
	 * Only teamId is required; a null patientId, patientAssignmentId, afterDate or sta3n is not
	 * applied. Each list element is one array of assignments found to overlap.
	 */
	List<PatientAssignment[]> findOverlappingAssignmentsWithinTeam(long teamId, Long patientId, Long patientAssignmentId, ZonedDateTime afterDate,
		String sta3n);

	List<PatientAssignment[]> findCurrentUnapprovedPCAssignmentsInSameStation(long teamId, Long patientAssignmentId,
		QueryCustomization... customization);

	List<PatientAssignment[]> findConcurrentHBPCAssignmentsInSameStationForPCAssignment(long teamId, Long patientAssignmentId,
		ZonedDateTime afterDate, String sta3n, QueryCustomization... customization);

	List<PatientAssignment[]> findConcurrentPCAssignmentsInSameStationForHBPCAssignment(long teamId, Long patientAssignmentId,
		ZonedDateTime afterDate, String sta3n, QueryCustomization... customization);

	List<PatientAssignment> findAssignmentsOutsideOfTeamActiveIntervals(long teamId, Long patientAssignmentId, ZonedDateTime afterDate,
		QueryCustomization... customization);

	PatientAssignment findByIENAndStationNumber(String ien, String stationNumber, QueryCustomization... customization);

	/**
	 * The result is a SortedSet, so it follows the assignments' own ordering. With
	 * includeAllMatchingThreeDigitStations, stations that share the three-digit station number are
	 * matched too.
	 */
	SortedSet<PatientAssignment> findInactivatedAssignments(long patientId, String stationNumber, boolean includeAllMatchingThreeDigitStations,
		PatientUnassignmentStatusReason.PatientUnassignmentStatusReasonType requiredStatusReasonType);

	ArrayList<PatientAssignment> findPatientsWithRemoteAssignments(String stationNumber, boolean includeAllMatchingThreeDigitStations);

	/**
	 * Returns the count of assignments changed.
	 */
	int updateIEN(long patientAssignmentId, String ien);

	/**
	 * A null teamId or patientId is not applied as a criterion. Returns the count of assignments
	 * deleted.
	 */
	int deleteByCriteria(Long teamId, Long patientId);

	/**
	 * @return the station's active or pending primary care assignments whose auto-inactivation date has come
	 */
	List<PatientAssignment> findPrimaryCarePatientAssignmentsNeedingInactivation(String stationNumber, QueryCustomization... customization);

	/**
	 * @return the station's active or pending primary care assignments not yet flagged for auto-inactivation
	 *         that will, within flagDaysBeforeMaximumReached days, have gone without a first encounter (or
	 *         without an encounter since the last one) for longer than allowed
	 */
	List<PatientAssignment> findStalePrimaryCarePatientAssignments(String stationNumber, int flagDaysBeforeMaximumReached,
		int maxMonthsAllowedForFirstEncounter, int maxMonthsAllowedBetweenEncounters, QueryCustomization... customization);

	/**
	 * Keys of patientDFNToProviderIENMap are patient DFNs, and each value holds the provider IENs
	 * to match for that patient.
	 */
	List<PatientProviderAndAssignment> findPatientAndProviderEncounterTeamletAssignmentsOnSameTeamInStation(String stationNumber,
		LookupCriteria<PatientAssignmentStatusType> validStatuses, Map<String, Set<String>> patientDFNToProviderIENMap, BatchCallback batchCallback,
		QueryCustomization... customization);

	/**
	 * Works as the method above, except that a key of the map may be either a DFN or an EDIPI.
	 */
	List<PatientProviderAndAssignment> findPatientAndProviderEncounterTeamletAssignmentsOnSameTeamInStation1(String stationNumber,
		LookupCriteria<PatientAssignmentStatusType> validStatuses, Map<String, Set<String>> patientDFNOrEDIPIToProviderIENMap,
		BatchCallback batchCallback, QueryCustomization... customization);

	/**
	 * teamId is required, while a null patientAssignmentId is not applied.
	 */
	List<PatientAssignment[]> findOverlappingPatientAssignmentsToSpecificTeamInThreeDigitStations(long teamId, ZonedDateTime afterDate,
		Long patientAssignmentId, QueryCustomization... customization);

	/**
	 * This has the same signature as GenericSortedWithIenDAO.nullifyIen, although this DAO does
	 * not extend that interface.
	 */
	int nullifyIen(Long institutionId, String ien);

	List<PatientAssignment> findWithMissingDirectCareProviderAssignment(long teamId, Long patientAssignmentId, ZonedDateTime activeOnOrAfter);

	List<PatientAssignment> findAssignmentWithSamePatientSameTeamSameEndDate(long patientId, long teamId, ZonedDateTime endDate);
}
