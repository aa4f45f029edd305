package gov.va.med.ehr.persistence;

import gov.va.med.ciss.service.vista.SimplePatientEncounterResult;

import java.time.ZonedDateTime;
import java.util.Map;
import java.util.SortedSet;

/**
 * DAO of the encounters imported from the EHR (Cerner), read as the VistA encounter RPC reads them for VistA
 * stations (patients are known by EDIPI, providers by their EDIPI, which is their staff IEN in PCMM).
 */
public interface EhrEncounterDAO
{
	/**
	 * @param patientEdipi one patient, or null for all
	 * @param toDate null for no upper bound
	 * @return the encounters at the station's VistA system with activity after fromDate (and before toDate), by
	 *         patient EDIPI then provider
	 */
	Map<String, Map<String, SortedSet<SimplePatientEncounterResult>>> getEncountersByPatientEDIPIThenProviderIEN(String stationNumber,
		String patientEdipi, ZonedDateTime fromDate, ZonedDateTime toDate);

	/**
	 * As getEncountersByPatientEDIPIThenProviderIEN, by provider then patient EDIPI.
	 */
	Map<String, Map<String, SortedSet<SimplePatientEncounterResult>>> getEncountersByProviderIENThenPatientEDIPI(String stationNumber,
		String patientEdipi, ZonedDateTime fromDate, ZonedDateTime toDate);
}
