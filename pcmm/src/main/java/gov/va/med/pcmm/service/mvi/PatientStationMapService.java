package gov.va.med.pcmm.service.mvi;

import java.util.List;

/**
 * The stations where each patient has a VistA record, kept by ICN as "station^DFN" entries, so that an MFN^M05 that
 * changes nothing for PCMM is acknowledged without further work.
 */
public interface PatientStationMapService
{
	/**
	 * @return the patient's "station^DFN" entries as last kept, else as the database has them (empty for a
	 *         patient PCMM doesn't know)
	 */
	public List<String> getPatientStations(String icn);

	/**
	 * Keeps the patient's "station^DFN" entries under the ICN; later calls to getPatientStations
	 * return these.
	 */
	public void setPatientStations(String icn, List<String> stations);
}
