/*
 * Caches, per ICN, a patient's "station^DFN" strings, built from the patient's VistA patient
 * records. getPatientStations fills the cache on a miss. setPatientStations puts a list into it
 * directly. Both share the one map for as long as the service lives.
 */
package gov.va.med.pcmm.service.impl;

import gov.va.med.pcmm.model.patient.Patient;
import gov.va.med.pcmm.model.patient.VistaPatient;
import gov.va.med.pcmm.service.mvi.PatientStationMapService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

/**
 * Keeps the patients' "station^DFN" entries in memory, read from the database the first time a patient is asked
 * for.
 */
@Service
public class PatientStationMapServiceImpl extends AbstractPCMMServiceImpl implements PatientStationMapService
{
	/**
	 * Keyed by ICN. Nothing here evicts an entry, so a list stays until setPatientStations
	 * replaces it.
	 */
	private final Map<String, List<String>> patientStations = new ConcurrentHashMap<String, List<String>>();

	@Override
	public List<String> getPatientStations(String icn)
	{
		List<String> stations = patientStations.get(icn);
		if (stations != null) {
			// The cached list itself is returned, not a copy.
			return stations;
		}
		Patient patient = patientDAO.findByICN(icn);
		stations = new ArrayList<String>();
		// An unknown ICN gets an empty list that is not cached, so the next call queries the
		// database again.
		if (patient != null) {
			for (VistaPatient vp : patient.getVistaPatients()) {
				// For example, station number 500 and DFN 123 give "500^123".
				stations.add(vp.getInstitution().getStationNumber() + "^" + vp.getDfn());
			}
			patientStations.put(icn, stations);
		}
		return stations;
	}

	@Override
	public void setPatientStations(String icn, List<String> stations)
	{
		// A copy is stored, so later changes to the caller's list do not reach the cache.
		patientStations.put(icn, new ArrayList<String>(stations));
	}
}
