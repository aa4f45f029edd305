/*
 * Reads the VistaStationData settings of each station: one record by station number, or the sorted
 * station numbers whose EHR search, patient inactivation or CPRS header sync flag is set.
 */
package gov.va.med.pcmm.persistence.impl;

import gov.va.med.pcmm.model.VistaStationData;
import gov.va.med.pcmm.persistence.dao.VistaStationDataDAO;
import gov.va.med.pcmm.util.StationsUtil;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class VistaStationDataDAOImpl extends GenericHibernateSortedDAOImpl<VistaStationData> implements VistaStationDataDAO
{
	@SuppressWarnings("unchecked")
	@Override
	public VistaStationData findByStationNumber(String stationNumber)
	{
		// The station number is first passed through StationsUtil.getThreeDigitStationNumber. With
		// no ordering, the first row the database returns is used, and no match yields null.
		List<VistaStationData> results = query("from " + getPersistentClassName() + " v where v.stationNumber = :stationNumber")
			.setParameter("stationNumber", StationsUtil.getThreeDigitStationNumber(stationNumber))
			.getResultList();
		return results.isEmpty() ? null : results.get(0);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<String> findEhrStations()
	{
		// Returns only station numbers, in ascending order. The next two finders follow the same
		// pattern, each with its own flag.
		return query("select v.stationNumber from " + getPersistentClassName() + " v where v.searchEHR = true order by v.stationNumber")
			.getResultList();
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<String> findPatientInactivationStations()
	{
		return query("select v.stationNumber from " + getPersistentClassName() + " v where v.patientInactivationProcessEnabled = true"
			+ " order by v.stationNumber").getResultList();
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<String> findCprsHeaderSyncStations()
	{
		return query("select v.stationNumber from " + getPersistentClassName() + " v where v.cprsHeaderSyncProcessEnabled = true"
			+ " order by v.stationNumber").getResultList();
	}

	@Override
	public boolean isEHRFacility(String stationNumber)
	{
		VistaStationData vsd = findByStationNumber(stationNumber);
		// A station with no record counts as not an EHR facility rather than as an error.
		return vsd != null && vsd.isSearchEHR();
	}
}
