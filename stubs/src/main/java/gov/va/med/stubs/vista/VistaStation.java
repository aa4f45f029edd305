// In-process VistA stand-in: stands in for the VistA system of one station. It holds the station's patients
// (by DFN), providers (NEW PERSON entries, by IEN), encounters, patient events, duplicate-record merge states,
// application proxies and the CPRS header text written to it, and answers PCMM's remote procedure calls from
// that data and the call's arguments.
package gov.va.med.stubs.vista;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The VistA system of one station.
 */
public class VistaStation
{

	public static final String GET_PATIENT_ENCOUNTERS = "SCMC GET PATIENT ENCOUNTERS";

	public static final String GET_PROVIDER_INFO1 = "SCMC GET PROVIDER INFO1";

	public static final String GET_PROVIDER_INFO2 = "SCMC GET PROVIDER INFO2";

	public static final String SET_CPRS_HEADER_TEXT = "SCMC SET CPRS HEADER TEXT";

	public static final String FIND_DUPLICATE_RECORDS = "SCMC FIND DUPLICATE RECORDS";

	public static final String GET_PATIENT_DOD = "SCMC GET PATIENT DOD";

	public static final String FIND_PATIENT_EVENTS = "SCMC FIND PATIENT EVENTS";

	public static final String PATIENT_NOT_FOUND = "-1^Patient was not found.";

	private static class Patient
	{
		String dfn;
		String dateOfDeath;
		String cprsHeaderText;
		boolean pcAssignment;
	}

	private static class Encounter
	{
		String ien;
		String parentIen;
		String dfn;
		String dateTime;
		List<String[]> providers = new ArrayList<String[]>();
		String stopCode;
		String type;
		String checkout;
		String locationType;
		String nonCount;
		String serviceCategory;
		String patientStatus;
	}

	private final ZoneId timeZone;

	private final LocalDate loadDay;

	private final Set<String> appProxies = new HashSet<String>();

	private final Map<String, Patient> patients = new LinkedHashMap<String, Patient>();

	private final Map<String, String[]> providers = new LinkedHashMap<String, String[]>();

	private final List<Encounter> encounters = new ArrayList<Encounter>();

	private final List<String[]> events = new ArrayList<String[]>();

	private final List<String[]> duplicates = new ArrayList<String[]>();

	VistaStation(ZoneId timeZone)
	{
		this.timeZone = timeZone;
		this.loadDay = LocalDate.now(timeZone);
	}

	/**
	 * Takes one record of the data file (the fields after the station number).
	 */
	void load(String type, String[] f)
	{
		if ("APPPROXY".equals(type))
		{
			appProxies.add(f[0]);
		}
		else if ("PATIENT".equals(type))
		{
			Patient p = new Patient();
			p.dfn = f[0];
			p.dateOfDeath = date(f[1]);
			p.cprsHeaderText = f[2];
			patients.put(p.dfn, p);
		}
		else if ("PROVIDER".equals(type))
		{
			String[] provider = f.clone();
			provider[6] = date(provider[6]);
			provider[9] = date(provider[9]);
			providers.put(provider[0], provider);
		}
		else if ("ENCOUNTER".equals(type))
		{
			Encounter e = new Encounter();
			e.ien = f[0];
			e.parentIen = f[1];
			e.dfn = f[2];
			e.dateTime = date(f[3]);
			for (String provider : f[4].isEmpty() ? new String[0] : f[4].split(";"))
			{
				e.providers.add(provider.split(":"));
			}
			e.stopCode = f[5];
			e.type = f[6];
			e.checkout = date(f[7]);
			e.locationType = f[8];
			e.nonCount = f[9];
			e.serviceCategory = f[10];
			e.patientStatus = f[11];
			encounters.add(e);
		}
		else if ("EVENT".equals(type))
		{
			StringBuilder data = new StringBuilder();
			for (String piece : f[3].split("\\|", -1))
			{
				data.append(data.length() == 0 ? "" : "|").append(date(piece));
			}
			events.add(new String[] {f[0], date(f[1]), f[2], data.toString()});
		}
		else if ("DUPLICATE".equals(type))
		{
			duplicates.add(f.clone());
		}
		else
		{
			throw new IllegalArgumentException("unknown record type " + type);
		}
	}

	private String date(String value)
	{
		return FileManDate.resolve(value, loadDay);
	}

	/**
	 * @return whether the last header text written for the patient came with a primary care assignment at the
	 *         station
	 */
	public synchronized boolean hasPcAssignment(String dfn)
	{
		Patient p = patients.get(dfn);
		return p != null && p.pcAssignment;
	}

	/**
	 * @return whether a user with this DUZ (NEW PERSON IEN) is known here
	 */
	public boolean hasUser(String duz)
	{
		return providers.containsKey(duz);
	}

	public boolean hasAppProxy(String name)
	{
		return appProxies.contains(name);
	}

	/**
	 * @return the CPRS header text last written for the patient, or null for an unknown DFN
	 */
	public synchronized String getCprsHeaderText(String dfn)
	{
		Patient p = patients.get(dfn);
		return p == null ? null : p.cprsHeaderText;
	}

	/**
	 * Runs a remote procedure call.
	 * 
	 * @param rpcName the remote procedure
	 * @param params the parameters in order: Strings, or Maps for arrays
	 * @return the reply, one line per record, each line ending with a line feed
	 * @throws IllegalArgumentException if the remote procedure doesn't exist or a parameter is not what it takes
	 */
	public synchronized String execute(String rpcName, List<Object> params)
	{
		switch (rpcName)
		{
		case GET_PATIENT_ENCOUNTERS:
			return getPatientEncounters(param(params, 0), param(params, 1), param(params, 2));
		case GET_PROVIDER_INFO1:
			return getProviderInfo(param(params, 0), 1, 10);
		case GET_PROVIDER_INFO2:
			return getProviderInfo(param(params, 0), 10, 19);
		case SET_CPRS_HEADER_TEXT:
			return setCprsHeaderText(param(params, 0), param(params, 1), flag(param(params, 2)));
		case FIND_DUPLICATE_RECORDS:
			return findDuplicateRecords(param(params, 0), param(params, 1), flag(param(params, 2)));
		case GET_PATIENT_DOD:
			Patient p = patients.get(param(params, 0));
			return p == null ? PATIENT_NOT_FOUND : p.dateOfDeath;
		case FIND_PATIENT_EVENTS:
			return findPatientEvents(FileManDate.parse(param(params, 0)), FileManDate.parse(param(params, 1)));
		default:
			throw new IllegalArgumentException("Remote procedure '" + rpcName + "' doesn't exist on the server.");
		}
	}

	private static String param(List<Object> params, int index)
	{
		Object value = index < params.size() ? params.get(index) : "";
		if (!(value instanceof String))
		{
			throw new IllegalArgumentException("Parameter " + (index + 1) + " must be a string");
		}
		return (String) value;
	}

	private static boolean flag(String value)
	{
		if (!"1".equals(value) && !"0".equals(value))
		{
			throw new IllegalArgumentException("A flag parameter must be 1 or 0, not \"" + value + "\"");
		}
		return "1".equals(value);
	}

	/**
	 * Encounters of one patient (or of all patients for an empty DFN) on the days from fromDaysBack days before
	 * today up to toDaysBack days before today (up to today when empty). One line per encounter and provider:
	 * DFN^date/time^provider IEN^P or S^stop code^encounter type^checkout date/time^encounter IEN^parent
	 * encounter IEN^^^location type^non-count clinic^service category^patient status.
	 */
	private String getPatientEncounters(String dfn, String fromDaysBack, String toDaysBack)
	{
		if (!dfn.isEmpty() && !patients.containsKey(dfn))
		{
			return PATIENT_NOT_FOUND;
		}
		LocalDate today = LocalDate.now(timeZone);
		LocalDate from = today.minusDays(Long.parseLong(fromDaysBack));
		LocalDate to = toDaysBack.isEmpty() ? today : today.minusDays(Long.parseLong(toDaysBack));
		StringBuilder reply = new StringBuilder();
		for (Encounter e : encounters)
		{
			LocalDate day = FileManDate.parse(e.dateTime).toLocalDate();
			if (!dfn.isEmpty() && !dfn.equals(e.dfn) || day.isBefore(from) || day.isAfter(to))
			{
				continue;
			}
			List<String[]> rows = e.providers.isEmpty() ? Arrays.asList(new String[][] {{"", ""}}) : e.providers;
			for (String[] provider : rows)
			{
				reply.append(String.join("^", e.dfn, e.dateTime, provider[0], provider[1], e.stopCode, e.type,
						e.checkout, e.ien, e.parentIen, "", "", e.locationType, e.nonCount, e.serviceCategory,
						e.patientStatus)).append('\n');
			}
		}
		return reply.toString();
	}

	/**
	 * The provider's IEN and the fields from..to of the provider record; empty for an unknown IEN.
	 */
	private String getProviderInfo(String ien, int from, int to)
	{
		String[] provider = providers.get(ien);
		if (provider == null)
		{
			return "";
		}
		return ien + "^" + String.join("^", Arrays.copyOfRange(provider, from, to)) + "\n";
	}

	private String setCprsHeaderText(String dfn, String text, boolean pcAssignment)
	{
		Patient p = patients.get(dfn);
		if (p == null)
		{
			return PATIENT_NOT_FOUND;
		}
		p.cprsHeaderText = text;
		p.pcAssignment = pcAssignment;
		return "1^CPRS header text saved.";
	}

	/**
	 * Duplicate records from fromDfn to toDfn (and, with both directions, from toDfn to fromDfn), one line each:
	 * from DFN^to DFN^merge status.
	 */
	private String findDuplicateRecords(String fromDfn, String toDfn, boolean bothDirections)
	{
		if (!patients.containsKey(fromDfn) && !patients.containsKey(toDfn))
		{
			return PATIENT_NOT_FOUND;
		}
		StringBuilder reply = new StringBuilder();
		for (String[] d : duplicates)
		{
			if (d[0].equals(fromDfn) && d[1].equals(toDfn) || bothDirections && d[0].equals(toDfn) && d[1].equals(fromDfn))
			{
				reply.append(String.join("^", d)).append('\n');
			}
		}
		return reply.toString();
	}

	/**
	 * Patient events dated from..to (station time), one line each: DFN^event code^event data^event date/time.
	 */
	private String findPatientEvents(LocalDateTime from, LocalDateTime to)
	{
		StringBuilder reply = new StringBuilder();
		for (String[] e : events)
		{
			LocalDateTime dateTime = FileManDate.parse(e[1]);
			if (!dateTime.isBefore(from) && !dateTime.isAfter(to))
			{
				reply.append(String.join("^", e[0], e[2], e[3], e[1])).append('\n');
			}
		}
		return reply.toString();
	}
}
