package gov.va.med.pcmm.persistence.dao.lookup.sds;

import gov.va.med.pcmm.model.lookup.sds.Institution;
import gov.va.med.pcmm.persistence.dao.GenericSortedDAO;

import java.util.List;
import java.util.Set;
import java.util.SortedSet;

/**
 * DAO of the VA institutions (stations and their divisions; VISNs are institution rows too).
 */
public interface InstitutionDAO extends GenericSortedDAO<Institution>
{
	/**
	 * @return the active stations and divisions (not the VISNs), sorted
	 */
	SortedSet<Institution> findAllSorted();

	/**
	 * @return the institutions of the VISN
	 */
	Set<Institution> findAllStationsInVisn(Long visnId);

	/**
	 * @return the institution with the station number, or null
	 */
	Institution findByStationNumber(String stationNumber);

	/**
	 * @return the institution with the station number if it is a medical treating facility, else its nearest
	 *         parent that is; null if none
	 */
	Institution findTreatingFacilityByStationNumber(String stationNumber);

	/**
	 * @return the institutions whose station number starts with the prefix, by station number
	 */
	List<Institution> getInstitutionsWithSameCodePrefix(String prefix);

	/**
	 * @return the active medical treating institutions whose station number starts with the prefix, by station
	 *         number
	 */
	List<Institution> getInstitutionsWithSameCodePrefixWithValidFacility(String prefix);
}
