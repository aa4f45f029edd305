package gov.va.med.ciss.service;

/**
 * Options a caller can set for one VistA remote procedure call.
 * <br><br>
 * rpcExecutionTimeout: the time in milliseconds the call may take; zero means twice the connection's time out.
 * establishConnectionTimeout: the time in seconds getting the connection may take; zero means no limit.
 * logCallArguments: whether error messages show the call's arguments.
 */
public class VistaCustomization
{

	private int rpcExecutionTimeout;

	private int establishConnectionTimeout;

	/**
	 * Defaults to true, so options made by withRPCTimeout still show the call's arguments in error
	 * messages.
	 */
	private boolean logCallArguments = true;

	/**
	 * @param rpcExecutionTimeout the time in milliseconds the call may take
	 * @return options with that time out and the defaults otherwise
	 */
	public static VistaCustomization withRPCTimeout(int rpcExecutionTimeout)
	{
		// The other fields keep their defaults: zero for the connection time out, meaning no
		// limit.
		VistaCustomization customization = new VistaCustomization();
		customization.rpcExecutionTimeout = rpcExecutionTimeout;
		return customization;
	}

	public int getRpcExecutionTimeout()
	{
		return rpcExecutionTimeout;
	}

	public int getEstablishConnectionTimeout()
	{
		return establishConnectionTimeout;
	}

	public boolean getLogCallArguments()
	{
		return logCallArguments;
	}
}
