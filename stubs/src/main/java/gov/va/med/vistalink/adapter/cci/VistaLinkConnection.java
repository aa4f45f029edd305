// Stand-in for VistaLink's VistaLinkConnection. Instead of a socket to a VistA server, the connection hands each
// remote procedure call to the in-process VistA stand-in (gov.va.med.stubs.vista), which computes the reply from
// the station's data. Only the members that PCMM's files call, and the constructor that opens it.
package gov.va.med.vistalink.adapter.cci;

import gov.va.med.exception.FoundationsException;
import gov.va.med.stubs.vista.VistaServer;
import gov.va.med.stubs.vista.VistaStation;
import gov.va.med.vistalink.rpc.RpcRequest;
import gov.va.med.vistalink.rpc.RpcResponse;
import gov.va.med.vistalink.security.m.SecurityDivisionDeterminationFaultException;

import java.util.ArrayList;
import java.util.List;

import javax.resource.ResourceException;

/**
 * A connection to the VistA system of one division.
 */
public class VistaLinkConnection
{

	private final VistaLinkConnectionSpec connectionSpec;

	private final VistaStation station;

	private final int timeOut;

	private boolean closed;

	/**
	 * Opens a connection to the VistA system that serves the division of the spec.
	 * 
	 * @param connectionSpec who the connection works as, and at which division
	 * @param timeOut the connection's time out in milliseconds
	 * @throws ResourceException if no VistA system serves the division
	 */
	public VistaLinkConnection(VistaLinkConnectionSpec connectionSpec, int timeOut) throws ResourceException
	{
		this.station = VistaServer.getInstance().getStation(connectionSpec.getDivision());
		if (station == null)
		{
			throw new ResourceException("No VistA system serves division " + connectionSpec.getDivision());
		}
		this.connectionSpec = connectionSpec;
		this.timeOut = timeOut;
	}

	/**
	 * @return the connection's time out in milliseconds
	 */
	public int getTimeOut()
	{
		return timeOut;
	}

	/**
	 * Runs a remote procedure call on the station's VistA and returns its reply.
	 * 
	 * @throws SecurityDivisionDeterminationFaultException if the user or application proxy is not known at the
	 *         division
	 * @throws FoundationsException if the connection is closed, the remote procedure is not registered to the
	 *         context, VistA rejects the call or the call took longer than the request's time out
	 */
	public RpcResponse executeRPC(RpcRequest request) throws FoundationsException
	{
		if (closed)
		{
			throw new FoundationsException("The connection to division " + connectionSpec.getDivision() + " is closed.");
		}
		checkSignOn();
		String rpcName = request.getRpcName();
		if (!VistaServer.getInstance().isInContext(request.getRpcContext(), rpcName))
		{
			throw new FoundationsException("Remote procedure '" + rpcName + "' is not registered to the option '"
					+ request.getRpcContext() + "'.");
		}
		List<Object> params = new ArrayList<Object>();
		for (int i = 1; request.getParams().getParam(i) != null; i++)
		{
			params.add(request.getParams().getParam(i));
		}
		long start = System.currentTimeMillis();
		String results;
		try
		{
			results = station.execute(rpcName, params);
		}
		catch (IllegalArgumentException e)
		{
			throw new FoundationsException(e.getMessage(), e);
		}
		long elapsed = System.currentTimeMillis() - start;
		if (request.getTimeOut() > 0 && elapsed > request.getTimeOut())
		{
			throw new FoundationsException("Remote procedure '" + rpcName + "' timed out after " + elapsed + " ms.");
		}
		return new RpcResponse(results);
	}

	private void checkSignOn() throws SecurityDivisionDeterminationFaultException
	{
		String division = connectionSpec.getDivision();
		if (connectionSpec instanceof VistaLinkDuzConnectionSpec)
		{
			String duz = ((VistaLinkDuzConnectionSpec) connectionSpec).getDuz();
			if (!station.hasUser(duz))
			{
				throw new SecurityDivisionDeterminationFaultException("User with DUZ " + duz 
						+ " is not allowed to work at division " + division + ".");
			}
		}
		else if (connectionSpec instanceof VistaLinkAppProxyConnectionSpec)
		{
			String name = ((VistaLinkAppProxyConnectionSpec) connectionSpec).getAppProxyName();
			if (!station.hasAppProxy(name))
			{
				throw new SecurityDivisionDeterminationFaultException("Application proxy '" + name 
						+ "' is not known at division " + division + ".");
			}
		}
	}

	/**
	 * Closes the connection; later calls on it fail.
	 */
	public void close() throws ResourceException
	{
		closed = true;
	}
}
