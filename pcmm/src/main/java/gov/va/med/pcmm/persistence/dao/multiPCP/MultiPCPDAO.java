package gov.va.med.pcmm.persistence.dao.multiPCP;

import gov.va.med.pcmm.model.lookup.MultiPCPStatus.MultiPCPStatusType;
import gov.va.med.pcmm.model.multiPCP.MultiPCP;
import gov.va.med.pcmm.persistence.dao.GenericSortedDAO;

import java.time.ZonedDateTime;
import java.util.List;

/**
 * DAO of the multi-PCP requests (a patient's request for primary care at a further station).
 */
public interface MultiPCPDAO extends GenericSortedDAO<MultiPCP>
{
	/**
	 * @return the requests matching every criteria given (null criteria are not applied), sorted
	 * @param approvingStationId a station asked to approve the request
	 * @param destinationStationId the requesting (destination) station; with excludeDestinationStation, the
	 *            requests of other stations
	 * @param createdOnOrAfter the earliest creation date
	 * @param statusType the status the requests have
	 * @param excludedStatusType a status the requests do not have
	 */
	List<MultiPCP> findByCriteria(Long patientId, Long approvingStationId, Long destinationStationId, boolean excludeDestinationStation,
		ZonedDateTime createdOnOrAfter, MultiPCPStatusType statusType, MultiPCPStatusType excludedStatusType);

	/**
	 * As the other findByCriteria; with compareThreeDigitStations the destination station is compared by its
	 * VistA system (three-digit station number) rather than as the same institution.
	 */
	List<MultiPCP> findByCriteria(Long patientId, Long approvingStationId, Long destinationStationId, boolean excludeDestinationStation,
		ZonedDateTime createdOnOrAfter, MultiPCPStatusType statusType, MultiPCPStatusType excludedStatusType, boolean compareThreeDigitStations);

	/**
	 * @return the patient's pending or approved requests of a destination station of the VistA system,
	 *         created on or after the date (if given), sorted
	 */
	List<MultiPCP> findPendingOrApproved(Long patientId, String destinationSta3n, ZonedDateTime effectiveAsOfDate);

	/**
	 * Deletes the requests that the traveling veteran coordinator decided on for a station, with their
	 * approvals and alerts (assignments linked to them keep no link).
	 *
	 * @return count of requests deleted
	 */
	int deleteByCriteria(String travelingVeteranCoordinatorCISSUserName);
}
