// Stands in for MVI's VAIdM web service: starts the MVI stand-in on a localhost port.
package gov.va.med.stubs.mvi;

import java.io.IOException;

import javax.xml.ws.Endpoint;

/**
 * Publishes the MVI stand-in (VAIdMStandIn, answering from mvi-persons.txt) at
 * http://localhost:PORT/VAIdM, the address that the setting mvihl7v3endpointurl names.
 * Usage: MviStandIn PORT
 */
public class MviStandIn
{
	public static final String PATH = "/VAIdM";

	/**
	 * Starts the stand-in on the given port; stop it with the returned endpoint's stop().
	 */
	public static Endpoint start(int port) throws IOException
	{
		VAIdMStandIn standIn = new VAIdMStandIn(MviPersons.load());
		return Endpoint.publish("http://localhost:" + port + PATH, standIn);
	}

	public static void main(String[] args) throws IOException
	{
		if (args.length != 1)
		{
			System.err.println("Usage: MviStandIn PORT");
			System.exit(2);
		}
		int port = Integer.parseInt(args[0]);
		start(port);
		System.out.println("MVI stand-in answering at http://localhost:" + port + PATH);
	}
}
