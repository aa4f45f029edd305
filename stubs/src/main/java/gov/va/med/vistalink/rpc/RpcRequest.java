// Stand-in for VistaLink's RpcRequest: the name, context, time-out and parameters of one remote procedure call.
// Only the members that PCMM's files call.
package gov.va.med.vistalink.rpc;

/**
 * One remote procedure call to be sent to VistA.
 */
public class RpcRequest
{

	private int timeOut;

	private boolean useProprietaryMessageFormat;

	private String rpcContext;

	private String rpcName;

	private final RpcRequestParams params = new RpcRequestParams();

	RpcRequest()
	{
	}

	/**
	 * @param timeOut the time in milliseconds the call may take
	 */
	public void setTimeOut(int timeOut)
	{
		this.timeOut = timeOut;
	}

	public int getTimeOut()
	{
		return timeOut;
	}

	public void setUseProprietaryMessageFormat(boolean useProprietaryMessageFormat)
	{
		this.useProprietaryMessageFormat = useProprietaryMessageFormat;
	}

	/**
	 * @param rpcContext the option (context) the remote procedure is registered to
	 */
	public void setRpcContext(String rpcContext)
	{
		this.rpcContext = rpcContext;
	}

	public String getRpcContext()
	{
		return rpcContext;
	}

	public void setRpcName(String rpcName)
	{
		this.rpcName = rpcName;
	}

	public String getRpcName()
	{
		return rpcName;
	}

	public RpcRequestParams getParams()
	{
		return params;
	}

	/**
	 * Builds the key of an array parameter entry that has several M subscripts.
	 * 
	 * @param subscripts the subscripts separated by commas, strings in double quotes
	 * @return the key as M writes the subscript list
	 */
	public static String buildMultipleMSubscriptKey(String subscripts)
	{
		return "(" + subscripts + ")";
	}
}
