package gov.va.med.pcmm.persistence.dao;

import gov.va.med.pcmm.model.Staff;

import java.util.List;
import java.util.Map;

import org.threeten.extra.Interval;

/**
 * DAO of the staff (providers and other team members) of the stations.
 */
public interface StaffDAO extends GenericSortedDAO<Staff>
{
	/**
	 * @return the staff with the EHR (Cerner) person id at the VistA system of the station, or null
	 */
	Staff findByCernerIdAndStationNumber(Long cernerId, String stationNumber);

	/**
	 * @return the staff of the VistA system of the station with the names (letter case ignored; a null middle
	 *         name matches staff without one)
	 */
	List<Staff> findByFirstNameMiddleNameLastNameStationNumber(String firstName, String middleName, String lastName, String stationNumber);

	/**
	 * @return the staff with the VistA IEN at the VistA system of the station, or null
	 */
	Staff findByIenAndStationNumber(String ien, String stationNumber);

	/**
	 * @return the staff assigned, during the interval, to positions of the team whose team role qualifies
	 *         encounters for the team's care type, each with the parts of the interval they were assigned
	 */
	Map<Staff, List<Interval>> findEncounterQualifiedTeamletMembers(long teamId, Interval interval);
}
