package gov.va.med.ciss.service;

import gov.va.med.ciss.service.vista.PatientEncounterResultFilter;
import gov.va.med.ciss.service.vista.RpcServiceUtilFactory;
import gov.va.med.ciss.service.vista.SimplePatientEncounterResult;

import java.text.ParseException;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Map;
import java.util.SortedSet;

import javax.resource.ResourceException;

/**
 * Reads patient encounters from a station's VistA.
 */
public interface PcmmEncounterService
{

	void setRpcServiceUtilFactory(RpcServiceUtilFactory rpcServiceUtilFactory);

	/**
	 * Encounters of a patient (or of all patients when dfn is null) at a division, grouped by provider IEN and
	 * then by patient DFN.
	 * 
	 * @param division the station number
	 * @param dfn the patient's DFN, or null for all patients
	 * @param encountersAfterDate the earliest day to look at, or null
	 * @param encountersBeforeDate the latest day to look at, or null
	 * @param stationTimeZone the time zone of the station's date/times
	 * @param f only the encounters it accepts are returned
	 */
	Map<String, Map<String, SortedSet<SimplePatientEncounterResult>>> getEncountersByProviderIENThenPatientDFN(
			String division, String dfn, ZonedDateTime encountersAfterDate, ZonedDateTime encountersBeforeDate, 
			ZoneId stationTimeZone, PatientEncounterResultFilter f) throws ResourceException, ParseException;

	/**
	 * As {@link #getEncountersByProviderIENThenPatientDFN}, grouped by patient DFN and then by provider IEN.
	 */
	Map<String, Map<String, SortedSet<SimplePatientEncounterResult>>> getEncountersByPatientDFNThenProviderIEN(
			String division, String dfn, ZonedDateTime encountersAfterDate, ZonedDateTime encountersBeforeDate, 
			ZoneId stationTimeZone, PatientEncounterResultFilter f) throws ResourceException, ParseException;

	/**
	 * The raw reply of the encounters RPC with a short account of the query, for looking into problems.
	 */
	String getPatientEncountersData(String division, String dfn, ZonedDateTime encountersAfterDate, 
			ZonedDateTime encountersBeforeDate, ZoneId stationTimeZone, PatientEncounterResultFilter f) 
			throws ResourceException, ParseException;
}
