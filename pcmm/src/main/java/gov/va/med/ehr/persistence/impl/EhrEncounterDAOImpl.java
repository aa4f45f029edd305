/*
 * Reads imported EHR encounters for a station and returns them nested two levels deep, keyed by
 * patient EDIPI and provider EDIPI in either order. Both public methods delegate to one query. It
 * filters by a station prefix, an activity window and, optionally, one patient, then turns each
 * row into a SimplePatientEncounterResult and files it into a HashMap of HashMaps of TreeSets.
 */
package gov.va.med.ehr.persistence.impl;

import gov.va.med.ciss.service.vista.SimplePatientEncounterResult;
import gov.va.med.ehr.model.EhrEncounter;
import gov.va.med.ehr.persistence.EhrEncounterDAO;
import gov.va.med.pcmm.persistence.impl.GenericHibernateSortedDAOImpl;
import gov.va.med.pcmm.util.StationsUtil;

import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.persistence.Query;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Repository;

@Repository
public class EhrEncounterDAOImpl extends GenericHibernateSortedDAOImpl<EhrEncounter> implements EhrEncounterDAO
{
	@Override
	public Map<String, Map<String, SortedSet<SimplePatientEncounterResult>>> getEncountersByPatientEDIPIThenProviderIEN(String stationNumber,
		String patientEdipi, ZonedDateTime fromDate, ZonedDateTime toDate)
	{
		return getEncounters(false, stationNumber, patientEdipi, fromDate, toDate);
	}

	@Override
	public Map<String, Map<String, SortedSet<SimplePatientEncounterResult>>> getEncountersByProviderIENThenPatientEDIPI(String stationNumber,
		String patientEdipi, ZonedDateTime fromDate, ZonedDateTime toDate)
	{
		return getEncounters(true, stationNumber, patientEdipi, fromDate, toDate);
	}

	@SuppressWarnings("unchecked")
	private Map<String, Map<String, SortedSet<SimplePatientEncounterResult>>> getEncounters(boolean byProviderFirst, String stationNumber,
		String patientEdipi, ZonedDateTime fromDate, ZonedDateTime toDate)
	{
		// The activity time is the activity date when set, otherwise the encounter time. The lower
		// bound is strict, so an encounter exactly at fromDate is left out. The toDate and patient
		// clauses join the JPQL only when those arguments are non-null.
		Query q = query("from " + getPersistentClassName() + " e where e.stationNumber like :station"
			+ " and coalesce(e.activityDate, e.encounterDateTime) > :fromDate"
			+ (toDate == null ? "" : " and coalesce(e.activityDate, e.encounterDateTime) < :toDate")
			+ (patientEdipi == null ? "" : " and e.patientEdipi = :patientEdipi"))
			.setParameter("station", StationsUtil.getThreeDigitStationNumber(stationNumber) + "%")
			.setParameter("fromDate", fromDate);
		// Binds only the parameters whose clauses were added above, because JPA rejects setting a
		// parameter name the query does not contain.
		if (toDate != null) {
			q.setParameter("toDate", toDate);
		}
		if (patientEdipi != null) {
			q.setParameter("patientEdipi", patientEdipi);
		}
		Map<String, Map<String, SortedSet<SimplePatientEncounterResult>>> result = new HashMap<>();
		for (EhrEncounter e : (List<EhrEncounter>) q.getResultList()) {
			// A missing provider EDIPI becomes "", so encounters without a provider gather under
			// the empty-string key instead of a null key.
			String provider = StringUtils.defaultString(e.getProviderEdipi());
			// A null checkout time falls back to the encounter time, so every result carries two
			// non-null times whenever the encounter time is set.
			SimplePatientEncounterResult r = new SimplePatientEncounterResult(provider, e.getPatientEdipi(), e.getEncounterDateTime(),
				e.getCheckoutDateTime() == null ? e.getEncounterDateTime() : e.getCheckoutDateTime(), e.getEncounterId());
			// With byProviderFirst true the outer key is the provider and the inner key the
			// patient; with false it is the other way round. The TreeSet orders results by
			// SimplePatientEncounterResult's own comparison and keeps only the first of any two it
			// deems equal.
			result.computeIfAbsent(byProviderFirst ? provider : e.getPatientEdipi(), k -> new HashMap<>())
				.computeIfAbsent(byProviderFirst ? e.getPatientEdipi() : provider, k -> new TreeSet<>())
				.add(r);
		}
		return result;
	}
}
