// Stands in for MVI's VAIdM web service: one person as the MVI stand-in holds it.
package gov.va.med.stubs.mvi;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A person of the MVI stand-in, read from one line of mvi-persons.txt: the ICN, the DFN
 * at each station where the person is a patient, the staff IEN at each station where the
 * person works, the EDIPI and the traits. Also the stations that registered interest in
 * the person while the stand-in runs.
 */
public class MviPerson
{
	private String icn;
	private Map<String, String> dfnByStation;
	private String edipi;
	private String lastName;
	private String firstName;
	private String middleName;
	private String suffix;
	private String ssn;
	private String gender;
	private String birthDate;
	private String homeCity;
	private String homeState;
	private String homePhone;
	private String roiSigned;
	private Map<String, String> staffIenByStation;
	private Set<String> interestStations = Collections.synchronizedSet(new LinkedHashSet<String>());

	/**
	 * Reads a person from a line of mvi-persons.txt (the fields are named at the top of that file).
	 */
	public static MviPerson parse(String line)
	{
		String[] fields = line.split("\\|", -1);
		if (fields.length != 15)
		{
			throw new IllegalArgumentException("A person of mvi-persons.txt has 15 fields, this line has " + fields.length + ": " + line);
		}
		MviPerson person = new MviPerson();
		person.icn = fields[0].trim();
		person.dfnByStation = parseStationMap(fields[1]);
		person.edipi = fields[2].trim();
		person.lastName = fields[3].trim();
		person.firstName = fields[4].trim();
		person.middleName = fields[5].trim();
		person.suffix = fields[6].trim();
		person.ssn = fields[7].trim();
		person.gender = fields[8].trim();
		person.birthDate = fields[9].trim();
		person.homeCity = fields[10].trim();
		person.homeState = fields[11].trim();
		person.homePhone = fields[12].trim();
		person.roiSigned = fields[13].trim();
		person.staffIenByStation = parseStationMap(fields[14]);
		return person;
	}

	private static Map<String, String> parseStationMap(String field)
	{
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (String entry : field.split(","))
		{
			String[] stationAndId = entry.trim().split("=");
			if (stationAndId.length == 2)
			{
				map.put(stationAndId[0].trim(), stationAndId[1].trim());
			}
		}
		return map;
	}

	/**
	 * Records that a station registered interest in this person.
	 * @return true when the station had not registered interest before
	 */
	public boolean registerInterest(String stationNumber)
	{
		return interestStations.add(stationNumber);
	}

	public String getIcn()
	{
		return icn;
	}

	public Map<String, String> getDfnByStation()
	{
		return dfnByStation;
	}

	public String getEdipi()
	{
		return edipi;
	}

	public String getLastName()
	{
		return lastName;
	}

	public String getFirstName()
	{
		return firstName;
	}

	public String getMiddleName()
	{
		return middleName;
	}

	public String getSuffix()
	{
		return suffix;
	}

	public String getSsn()
	{
		return ssn;
	}

	public String getGender()
	{
		return gender;
	}

	public String getBirthDate()
	{
		return birthDate;
	}

	public String getHomeCity()
	{
		return homeCity;
	}

	public String getHomeState()
	{
		return homeState;
	}

	public String getHomePhone()
	{
		return homePhone;
	}

	public String getRoiSigned()
	{
		return roiSigned;
	}

	public Map<String, String> getStaffIenByStation()
	{
		return staffIenByStation;
	}
}
