// In-process VistA stand-in: stands in for the VistA servers of the stations that PCMM calls through VistaLink.
// It loads every station's data (patients, providers, encounters, patient events, duplicate records, CPRS header
// text) and the RPC contexts from the data file vista-data.txt on the class path; the VistaLink stand-in's
// connections hand it their remote procedure calls.
package gov.va.med.stubs.vista;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The VistA systems of all stations, loaded once from the data file.
 */
public final class VistaServer
{

	public static final String DATA_RESOURCE = "/vista-data.txt";

	private static VistaServer instance;

	private final Map<String, VistaStation> stations = new HashMap<String, VistaStation>();

	private final Map<String, Set<String>> contexts = new HashMap<String, Set<String>>();

	private VistaServer(InputStream data) throws IOException
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(data, StandardCharsets.UTF_8));
		String line;
		int lineNo = 0;
		while ((line = reader.readLine()) != null)
		{
			lineNo++;
			if (line.trim().isEmpty() || line.startsWith("#"))
			{
				continue;
			}
			String[] fields = line.split("\\^", -1);
			try
			{
				load(fields);
			}
			catch (RuntimeException e)
			{
				throw new IllegalStateException(DATA_RESOURCE + " line " + lineNo + ": " + e.getMessage(), e);
			}
		}
	}

	private void load(String[] fields)
	{
		String type = fields[0];
		if ("CONTEXT".equals(type))
		{
			contexts.put(fields[1], new HashSet<String>(Arrays.asList(fields[2].split(";"))));
		}
		else if ("STATION".equals(type))
		{
			stations.put(fields[1], new VistaStation(ZoneId.of(fields[2])));
		}
		else
		{
			VistaStation station = stations.get(fields[1]);
			if (station == null)
			{
				throw new IllegalArgumentException("station " + fields[1] + " has no STATION line before it");
			}
			station.load(type, Arrays.copyOfRange(fields, 2, fields.length));
		}
	}

	/**
	 * @return the VistA stand-in, loaded from the data file on first use
	 */
	public static synchronized VistaServer getInstance()
	{
		if (instance == null)
		{
			try (InputStream data = VistaServer.class.getResourceAsStream(DATA_RESOURCE))
			{
				if (data == null)
				{
					throw new IllegalStateException(DATA_RESOURCE + " is not on the class path");
				}
				instance = new VistaServer(data);
			}
			catch (IOException e)
			{
				throw new UncheckedIOException(e);
			}
		}
		return instance;
	}

	/**
	 * @param division a station number; a division of a station (500GA) is served by the station's VistA (500)
	 * @return the VistA system that serves the division, or null
	 */
	public VistaStation getStation(String division)
	{
		if (division == null)
		{
			return null;
		}
		VistaStation station = stations.get(division);
		if (station == null && division.length() > 3)
		{
			station = stations.get(division.substring(0, 3));
		}
		return station;
	}

	/**
	 * @return whether the remote procedure is registered to the option (context)
	 */
	public boolean isInContext(String context, String rpcName)
	{
		Set<String> rpcs = contexts.get(context);
		return rpcs != null && rpcs.contains(rpcName);
	}
}
