package gov.va.med.pcmm.persistence.dao;

import gov.va.med.pcmm.model.VistaStationData;

import java.util.List;

/**
 * DAO of the settings and job state of each station's VistA system.
 */
public interface VistaStationDataDAO extends GenericSortedDAO<VistaStationData>
{
	/**
	 * @return the data of the VistA system of the station (its first three characters), or null
	 */
	VistaStationData findByStationNumber(String stationNumber);

	/**
	 * @return the station numbers of the stations whose data is searched in the EHR rather than VistA
	 */
	List<String> findEhrStations();

	/**
	 * @return the station numbers of the stations whose patient auto-inactivation is enabled
	 */
	List<String> findPatientInactivationStations();

	/**
	 * @return the station numbers of the stations whose CPRS header sync is enabled
	 */
	List<String> findCprsHeaderSyncStations();

	/**
	 * @return whether the station's data is searched in the EHR (false if the station has no data)
	 */
	boolean isEHRFacility(String stationNumber);
}
