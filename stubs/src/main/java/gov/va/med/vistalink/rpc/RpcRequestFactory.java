// Stand-in for VistaLink's RpcRequestFactory. Only the members that PCMM's files call.
package gov.va.med.vistalink.rpc;

/**
 * Makes new remote procedure call requests.
 */
public final class RpcRequestFactory
{

	private RpcRequestFactory()
	{
	}

	public static RpcRequest getRpcRequest()
	{
		return new RpcRequest();
	}
}
