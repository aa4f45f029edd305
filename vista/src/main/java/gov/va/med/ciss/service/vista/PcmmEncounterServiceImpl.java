/*
 * Fetches one patient's encounters from a VistA division through the "SCMC GET PATIENT ENCOUNTERS"
 * RPC and either groups them or returns the raw reply as text. getPatientEncounters gets an auth
 * token, then an RpcServiceUtil from the factory, turns the optional date bounds into day-back
 * counts and parses the caret-delimited reply lines. It then copies credit stop codes from child
 * records onto their parents, filters the parents and files them in a two-level map. The two
 * public grouping methods differ only in which key comes first. getPatientEncountersData repeats
 * the argument building but returns the reply, or the exception text, as a string.
 */
package gov.va.med.ciss.service.vista;

import gov.va.med.ciss.model.rpc.VistaDate;
import gov.va.med.ciss.service.PcmmEncounterService;
import gov.va.med.ciss.service.VistaCustomization;

import java.text.ParseException;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.resource.ResourceException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile({"attended","unattended"})
public class PcmmEncounterServiceImpl implements PcmmEncounterService {

	private static final Logger	log	= LoggerFactory.getLogger(PcmmEncounterServiceImpl.class);

	public static final String PATIENT_ENCOUNTERS_QUERY = "SCMC GET PATIENT ENCOUNTERS";

	// Encounter type of a child record whose stop code is copied onto its parent records as the
	// credit stop code.
	public static final String ENCOUNTER_TYPE_CREDIT_STOP = "C";

	@Autowired private RpcServiceUtilFactory rpcServiceUtilFactory;
	// Timeout from the rpcTimeout.getEncounters property, applied to every call of the encounters
	// RPC through VistaCustomization.withRPCTimeout.
	@Value("${rpcTimeout.getEncounters}") private int getEncountersRPCTimeout;

	// Lets a caller replace the injected factory; both RPC methods get their RpcServiceUtil from
	// whatever factory is set when they run.
	@Override
	public void setRpcServiceUtilFactory(RpcServiceUtilFactory rpcServiceUtilFactory) {
		this.rpcServiceUtilFactory = rpcServiceUtilFactory;
	}

	// Immutable holder of a patient DFN, encounter time and provider IEN, all set only by the
	// constructor.
	public static class PatientEncounter {
		private String patientDFN;
		private ZonedDateTime encounterDateTime;
		private String providerIEN;

		public PatientEncounter(String patientDFN,
			                    ZonedDateTime encounterDateTime,
			                    String providerIEN) 
		{
			this.patientDFN = patientDFN;
			this.encounterDateTime = encounterDateTime;
			this.providerIEN = providerIEN;
		}

		public String getPatientDFN() {
			return this.patientDFN;
		}

		public ZonedDateTime getEncounterDateTime() {
			return this.encounterDateTime;
		}

		public String getProviderIEN() {
			return this.providerIEN;
		}
	}

	// Returns outer key to inner key to sorted encounters: provider IEN then patient DFN/EDIPI
	// when byProviderFirst is true, otherwise patient then provider. IllegalArgumentException and
	// ParseException propagate to the caller, while RPCException is rethrown as ResourceException.
	protected Map<String, Map<String, SortedSet<SimplePatientEncounterResult>>> getPatientEncounters(
			                                                                      boolean byProviderFirst,
	                                                                              String division, 
																				  String dfn,
																				  ZonedDateTime encountersAfterDate, 
																				  ZonedDateTime encountersBeforeDate,
																				  ZoneId stationTimeZone,
																				  PatientEncounterResultFilter f) 
		throws ResourceException, ParseException 
	{
		log.debug("searching Vista {} for patient encounters", division);
		Object authToken = PcmmServiceImpl.getOrResetAuthToken(division, null);
		ZonedDateTime now = ZonedDateTime.now();
		Map<String, Map<String, SortedSet<SimplePatientEncounterResult>>> result = new HashMap<>();

		RpcServiceUtil rpcSvcUtil = rpcServiceUtilFactory.getInstance(authToken);

		try {
			// The RPC takes the date range as numbers of days back from today
			List<Object> arguments = new ArrayList<>();
			arguments.add(dfn);

			// 9999 is the default and the maximum "from" count. -1 means no upper bound, and in
			// that case the third RPC argument is left out.
			long fromDateBackDays = 9999;
			long toDateBackDays = -1;

			if(encountersAfterDate != null) {
				if(encountersAfterDate.isAfter(now)) {
					throw new IllegalArgumentException("encountersAfterDate must be before the current time");
				}
				// Example: an after date exactly 10 days ago gives 10 whole days plus one, so the
				// RPC is sent 11.
				fromDateBackDays = ChronoUnit.DAYS.between(encountersAfterDate, ZonedDateTime.now()) + 1;
				if(fromDateBackDays > 9999) {
					throw new IllegalArgumentException("encountersAfterDate must be more recent than 9999 days in the past");
				}
			}
			if(encountersBeforeDate != null) {
				// A before date in the future is ignored, leaving no upper bound. Example: a date
				// 3 days ago gives 3 - 1 = 2, while a date less than one day ago gives -1, which
				// is then treated as no bound.
				if(!encountersBeforeDate.isAfter(now)) {
					toDateBackDays = ChronoUnit.DAYS.between(encountersBeforeDate, ZonedDateTime.now()) - 1;
					if(toDateBackDays > 9999) {
						throw new IllegalArgumentException("encountersBeforeDate must be more recent than 9999 days in the past"); 
					}
				}
			}
			// When there is no upper bound the message has only one placeholder, so the second
			// argument goes unused.
			log.debug("restricting to encounters after {} day(s) ago" + 
				(toDateBackDays != -1 ? ", and before {} days ago" : ""), 
				fromDateBackDays, toDateBackDays);

			arguments.add(fromDateBackDays);
			if(toDateBackDays != -1) {
				arguments.add(toDateBackDays);
			}

			String data = rpcSvcUtil.runRpc(PATIENT_ENCOUNTERS_QUERY, 
				PcmmServiceImpl.getContext(PATIENT_ENCOUNTERS_QUERY, authToken), 
				arguments,
				VistaCustomization.withRPCTimeout(getEncountersRPCTimeout));
			log.debug("getPatientEncounters data returned: {}", data);
			// A blank reply gives an empty map, not an error.
			if(StringUtils.isBlank(data)) {
				log.debug("No data returned from RPC; returning");
				return result;
			}
			// The parent records all have the same encounter IEN
			Map<String, Set<PatientEncounterResult>> parents = new HashMap<>(); // IEN to encounters
			// The child records all have the same parent encounter IEN
			List<PatientEncounterResult> children = new ArrayList<>();
			// Each reply line is one record. Only the first two caret fields are required, and
			// missing trailing fields become empty strings.
			String[] lines = data.split("\n");
			for(int i = 0; i < lines.length; i++) {
				String[] parts = lines[i].split("\\^");
				String patientDFN = parts[0]; // required
				// A DFN of -1 in any line means the patient is unknown at this division, and the
				// whole call fails.
				if("-1".equals(patientDFN)) {
					throw new IllegalArgumentException("Patient with DFN " + dfn + " not found at division " + division);
				}
				String encounterDateTimeStr = parts[1]; // required
				String providerIEN = parts.length >= 3 ? parts[2] : "";
				String primaryOrSecondary = parts.length >= 4 ? parts[3] : ""; 
				String stopCode = parts.length >= 5 ? parts[4] : "";
				String encounterType = parts.length >= 6 ? parts[5] : "";
				String checkoutCompletedDateTimeStr = parts.length >= 7 ? parts[6] : "";
				String encounterIEN = parts.length >= 8 ? parts[7] : "";
				String encounterParentIEN = parts.length >= 9 ? parts[8] : "";
				// indexes 9 and 10 are not used
				String hospitalLocationType = parts.length >= 12 ? parts[11] : "";
				String hospitalLocationNonCountClinic = parts.length >= 13 ? parts[12] : "";
				String visitServiceCategory = parts.length >= 14 ? parts[13] : "";
				String visitPatientStatus = parts.length >= 15 ? parts[14] : "";

				// A record whose encounter time can't be parsed is skipped. If only the checkout
				// time fails to parse, the checkout time falls back to the encounter time.
				ZonedDateTime encounterDateTime = null;
				ZonedDateTime checkoutCompletedDateTime;
				try {
					encounterDateTime = new VistaDate(encounterDateTimeStr).getNormalizedWithZoneRetainFields(stationTimeZone);
					checkoutCompletedDateTime = encounterDateTime;
				} catch(IllegalArgumentException e) {
					log.warn("Invalid encounter vista date string detected, skipping: {}", encounterDateTimeStr);
					continue;
				}
				try {
					checkoutCompletedDateTime = new VistaDate(checkoutCompletedDateTimeStr).getNormalizedWithZoneRetainFields(stationTimeZone);
				} catch(IllegalArgumentException e) {
					log.warn("Invalid encounter checkoutvista date string detected: {}", checkoutCompletedDateTimeStr);
				}

				PatientEncounterResult e = new PatientEncounterResult(
					providerIEN, patientDFN, encounterDateTime, checkoutCompletedDateTime,
					stopCode, encounterType, encounterIEN, encounterParentIEN, 
					hospitalLocationType, hospitalLocationNonCountClinic,
					visitServiceCategory, visitPatientStatus);

				// Records with a parent IEN are children. The others are collected in sets keyed
				// by their own IEN, so several lines with the same IEN share one set.
				if(StringUtils.isNotBlank(encounterParentIEN)) {
					children.add(e);
				} else {
					Set<PatientEncounterResult> s = parents.get(encounterIEN);
					if(s == null) {
						s = new HashSet<>();
						parents.put(encounterIEN, s);
					}
					s.add(e);
				}
			}

			// Children are merged only after every line is read, so a child may appear before its
			// parent in the reply. Children never reach the result themselves, and a child with no
			// matching parent is dropped.
			for(PatientEncounterResult child : children) {
				// For now we're only looking at credit stop codes
				log.debug("Merging child encounter record with IEN {} with parent", child.getEncounterIEN());
				Set<PatientEncounterResult> parentSet = parents.get(child.getEncounterParentIEN());
				if(parentSet == null) {
					log.warn("Couldn't find parent with IEN {}", child.getEncounterParentIEN());
					continue;
				}
				// If several credit-stop children point at the same parent, the last one in reply
				// order wins.
				if(ENCOUNTER_TYPE_CREDIT_STOP.equals(child.getEncounterType())) {
					log.debug("Setting credit stop code in parent records with IEN {}", child.getEncounterParentIEN());
					// If we find a matching credit stop code, put it in all records
					for(PatientEncounterResult parent : parentSet) {
						parent.setCreditStopCode(child.getStopCode());
					}
				}
			}

			// Only parent records that pass the filter are added. Each level is created on first
			// use by getOrInsert, and the leaf TreeSet orders results by their natural ordering.
			for(Map.Entry<String, Set<PatientEncounterResult>> entry : parents.entrySet()) {
				for(PatientEncounterResult e : entry.getValue()) {
					if(!f.accept(e)) {
						continue;
					}
					Map<String, SortedSet<SimplePatientEncounterResult>> dateMap = 
						getOrInsert(
							// Group (i.e. 1st level grouping/2nd level sorting) 
							// by patient DFN [or provider IEN if byProviderFirst is true]
							byProviderFirst ? e.getProviderIEN() : e.getPatientDfnOrEdipi(),
							result,
							new HashMap<String, SortedSet<SimplePatientEncounterResult>>());

					SortedSet<SimplePatientEncounterResult> encounterResults = 
						getOrInsert(
							byProviderFirst ? e.getPatientDfnOrEdipi() : e.getProviderIEN(),
							dateMap,
							new TreeSet<SimplePatientEncounterResult>());

					log.debug("Adding {}", e);
					encounterResults.add(e);
				}
			}

			return result;
		} catch (RPCException e) {
			throw new ResourceException(e.getMessage(), e);
		}
	}

	@Override
	public Map<String, Map<String, SortedSet<SimplePatientEncounterResult>>> getEncountersByProviderIENThenPatientDFN(
			String division, String dfn, ZonedDateTime encountersAfterDate, 
			ZonedDateTime encountersBeforeDate, ZoneId stationTimeZone, PatientEncounterResultFilter f) 
			throws ResourceException, ParseException {
		// Groups by provider IEN first, then by patient.
		return getPatientEncounters(true, division, dfn, encountersAfterDate, encountersBeforeDate, stationTimeZone, f);
	}

	@Override
	public Map<String, Map<String, SortedSet<SimplePatientEncounterResult>>> getEncountersByPatientDFNThenProviderIEN(
			String division, String dfn, ZonedDateTime encountersAfterDate, ZonedDateTime encountersBeforeDate, 
			ZoneId stationTimeZone, PatientEncounterResultFilter f) throws ResourceException, ParseException {
		// Groups by patient DFN/EDIPI first, then by provider IEN.
		return getPatientEncounters(false, division, dfn, encountersAfterDate, encountersBeforeDate, stationTimeZone, f);
	}

	// Returns the mapped value, or stores defaultValue under the key and returns it. A key mapped
	// to null counts as absent and is overwritten. The default is built by the caller even when it
	// is not used.
	protected static <K, T> T getOrInsert(K key, Map<K, T> map, T defaultValue) {
		T currentValue = map.get(key);
		if(currentValue == null) {
			currentValue = defaultValue;
			map.put(key, currentValue);
		}
		return currentValue;
	}

    // Builds the same RPC arguments as getPatientEncounters but returns a text report of the
    // day-back counts and the unparsed reply. Every exception, including the date-argument
    // IllegalArgumentExceptions, is caught and returned as its message plus stack trace instead of
    // being thrown.
    @Override
    public String getPatientEncountersData(String division, String dfn, ZonedDateTime encountersAfterDate, 
            ZonedDateTime encountersBeforeDate, ZoneId stationTimeZone, PatientEncounterResultFilter f) throws ResourceException, ParseException {

		StringBuffer sb = new StringBuffer("Cearching Vista " + division + " for patient encounters...\n");
		Object authToken = PcmmServiceImpl.getOrResetAuthToken(division, null);
		ZonedDateTime now = ZonedDateTime.now();

		RpcServiceUtil rpcSvcUtil = rpcServiceUtilFactory.getInstance(authToken);

        try {
			// The RPC takes the date range as numbers of days back from today
			List<Object> arguments = new ArrayList<>();
			arguments.add(dfn);

			long fromDateBackDays = 9999;
			long toDateBackDays = -1;

			if(encountersAfterDate != null) {
				if(encountersAfterDate.isAfter(now)) {
					throw new IllegalArgumentException("encountersAfterDate must be before the current time");
				}
				fromDateBackDays = ChronoUnit.DAYS.between(encountersAfterDate, ZonedDateTime.now()) + 1;
				if(fromDateBackDays > 9999) {
					throw new IllegalArgumentException("encountersAfterDate must be more recent than 9999 days in the past");
				}
			}
			if(encountersBeforeDate != null) {
				if(!encountersBeforeDate.isAfter(now)) {
					toDateBackDays = ChronoUnit.DAYS.between(encountersBeforeDate, ZonedDateTime.now()) - 1;
					if(toDateBackDays > 9999) {
						throw new IllegalArgumentException("encountersBeforeDate must be more recent than 9999 days in the past"); 
					}
				}
			}
			sb.append("Restricting to encounters after " + fromDateBackDays + " ago" + 
				(toDateBackDays != -1 ? ", and before " + toDateBackDays + " days ago" : "") + "\n");
				

			arguments.add(fromDateBackDays);
			if(toDateBackDays != -1) {
				arguments.add(toDateBackDays);
			}

			String data = rpcSvcUtil.runRpc(PATIENT_ENCOUNTERS_QUERY, 
				PcmmServiceImpl.getContext(PATIENT_ENCOUNTERS_QUERY, authToken), 
				arguments,
				VistaCustomization.withRPCTimeout(getEncountersRPCTimeout));
			// The raw reply is framed between lines of asterisks.
			sb.append("********************\n" + data + "********************\n");
			return sb.toString();
		} catch (Exception e) {
			return e.getMessage() + "\n" + ExceptionUtils.getStackTrace(e) + "\n";
		}
    }
}
