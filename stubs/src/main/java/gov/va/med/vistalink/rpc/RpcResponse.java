// Stand-in for VistaLink's RpcResponse: the text VistA sent back for a remote procedure call. Only the members
// that PCMM's files call.
package gov.va.med.vistalink.rpc;

/**
 * The reply to a remote procedure call.
 */
public class RpcResponse
{

	private final String results;

	public RpcResponse(String results)
	{
		this.results = results;
	}

	/**
	 * @return the reply text; array replies have one line per entry
	 */
	public String getResults()
	{
		return results;
	}
}
