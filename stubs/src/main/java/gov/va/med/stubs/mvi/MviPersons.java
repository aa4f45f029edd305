// Stands in for MVI's VAIdM web service: the persons that the MVI stand-in holds, read from mvi-persons.txt.
package gov.va.med.stubs.mvi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The persons of the MVI stand-in and the lookups its queries make: by DFN at a station
 * (a patient), by staff IEN at a station (a staff member) or by ICN.
 */
public class MviPersons
{
	public static final String DATA_FILE = "mvi-persons.txt";

	private final List<MviPerson> persons;

	public MviPersons(List<MviPerson> persons)
	{
		this.persons = persons;
	}

	/**
	 * Reads the persons from mvi-persons.txt on the class path; lines starting with # and blank lines are skipped.
	 */
	public static MviPersons load() throws IOException
	{
		InputStream in = MviPersons.class.getClassLoader().getResourceAsStream(DATA_FILE);
		if (in == null)
		{
			throw new IOException(DATA_FILE + " is not on the class path");
		}
		List<MviPerson> persons = new ArrayList<MviPerson>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)))
		{
			String line;
			while ((line = reader.readLine()) != null)
			{
				if (line.trim().length() > 0 && !line.startsWith("#"))
				{
					persons.add(MviPerson.parse(line));
				}
			}
		}
		return new MviPersons(persons);
	}

	public MviPerson findByDfn(String dfn, String stationNumber)
	{
		for (MviPerson person : persons)
		{
			if (dfn.equals(person.getDfnByStation().get(stationNumber)))
			{
				return person;
			}
		}
		return null;
	}

	public MviPerson findByStaffIen(String ien, String stationNumber)
	{
		for (MviPerson person : persons)
		{
			if (ien.equals(person.getStaffIenByStation().get(stationNumber)))
			{
				return person;
			}
		}
		return null;
	}

	public MviPerson findByIcn(String icn)
	{
		for (MviPerson person : persons)
		{
			if (icn.equals(person.getIcn()))
			{
				return person;
			}
		}
		return null;
	}
}
