package gov.va.med.ehr.persistence;

import gov.va.med.ciss.model.rpc.PcmmPatientEvent;
import gov.va.med.ciss.model.rpc.VistaDate;

import java.time.ZonedDateTime;
import java.util.List;

/**
 * DAO of the patients imported from the EHR (Cerner), known by EDIPI.
 */
public interface EhrPatientDAO
{
	/**
	 * @return the patient events, as VistA reports them for its stations, of the station's patients whose date of
	 *         death was set (a DEATH_UNASSIGNMENT event with the date) or removed (REACTIVATED_DUE_TO_RESCINDED_DEATH)
	 *         between the dates
	 */
	List<PcmmPatientEvent> findPatientDateOfDeathChanges(String stationNumber, ZonedDateTime fromDate, ZonedDateTime toDate);

	/**
	 * @return the date of death of the station's patient with the EDIPI, or null if none is recorded
	 */
	VistaDate getPatientDoD(String stationNumber, String edipi);
}
