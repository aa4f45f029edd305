package gov.va.med.pcmm.persistence.dao.patient;

import gov.va.med.pcmm.model.patient.VistaPatient;
import gov.va.med.pcmm.persistence.dao.GenericSortedDAO;

import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.List;

/**
 * DAO of the patients' records at the VistA systems (and EHR stations) they are known at.
 */
public interface VistaPatientDAO extends GenericSortedDAO<VistaPatient>
{
	/**
	 * @return the record with the DFN (at an EHR station, the EDIPI) at the VistA system of the station, or null
	 */
	VistaPatient findByDfnOrEdipiAndStationNumber(String dfnOrEdipi, String stationNumber);

	/**
	 * @return the records with the EDIPI at the EHR stations given
	 */
	List<VistaPatient> findByEdipi(String edipi, List<String> ehrStations);

	/**
	 * @return ids of at most batchSize records of the station whose CPRS header is to be synchronized
	 */
	List<Long> findPatientIDsRequiringCPRSHeaderSync(String stationNumber, int batchSize);

	/**
	 * Flags for CPRS header synchronization the records of the patients with a current assignment to the team.
	 *
	 * @return count of changes
	 */
	int flagForCPRSHeaderSync(long teamId);

	/**
	 * Flags for CPRS header synchronization the records of the patients (at the VistA system sta3n, if given).
	 *
	 * @return count of changes
	 */
	int flagForCPRSHeaderSyncByCriteria(Collection<Long> patientIds, String sta3n);

	/**
	 * Flags for CPRS header synchronization the records (at sta3n, if given) of the patients currently assigned
	 * to a direct care provider position whose staff assignment matches every criteria given: staff, staff
	 * assignment, starting or ending between the two dates, active on the date.
	 *
	 * @return count of changes
	 */
	int flagForCPRSHeaderSyncByCriteria(Long directCareStaffId, Long directCareStaffAssignmentId, ZonedDateTime staffAssignmentEventAfter,
		ZonedDateTime staffAssignmentEventBefore, ZonedDateTime directCareStaffAssignmentActiveAsOf, String sta3n);

	/**
	 * Updates the CPRS header fields given (non-null) of the record.
	 *
	 * @param requiredVersion if given, the record is only updated while it has this version
	 * @return count of changes
	 */
	int updateFields(long vistaPatientId, boolean incrementVersion, Integer requiredVersion, String cprsHeaderLine,
		Boolean cprsHeaderLineSynchronizationNeeded, ZonedDateTime cprsHeaderLastSynchronizedDate);
}
