/*
 * Opens a new VistaLink connection on each getConnection call, working as the given connection
 * spec with the configured time out. It closes that connection when releaseConnection gets the
 * handle back. This class keeps no connection between calls, so every get needs its own release.
 */
package gov.va.med.ciss.service.vistalink.impl;

import gov.va.med.ciss.service.vistalink.VistaLinkException;
import gov.va.med.ciss.service.vistalink.VistaLinkService;
import gov.va.med.vistalink.adapter.cci.VistaLinkConnection;
import gov.va.med.vistalink.adapter.cci.VistaLinkConnectionSpec;

import javax.resource.ResourceException;
import javax.resource.cci.ConnectionSpec;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Opens a VistaLink connection per call and closes it when it is given back.
 */
@Service
public class VistaLinkServiceImpl implements VistaLinkService
{

	private static final Logger logger = Logger.getLogger(VistaLinkServiceImpl.class);

	/** The connections' time out in milliseconds */
	@Value("${vistalink.connectionTimeOut}")
	private int connectionTimeOut;

	@Override
	public VistaLinkConnectionHandle getConnection(String division, ConnectionSpec connSpec) throws VistaLinkException
	{
		try
		{
			// The spec must be a VistaLinkConnectionSpec, as PcmmServiceImpl's auth tokens are.
			return new VistaLinkConnectionHandle(new VistaLinkConnection((VistaLinkConnectionSpec) connSpec, connectionTimeOut));
		}
		catch (ResourceException e)
		{
			// A failure to connect becomes a VistaLinkException whose message names the division,
			// so callers can tell which station failed.
			throw new VistaLinkException("No VistaLink connection to division " + division + ": " + e.getMessage(), e);
		}
	}

	@Override
	public void releaseConnection(VistaLinkConnectionHandle handle)
	{
		if (handle == null)
		{
			return;
		}
		try
		{
			handle.getConnection().close();
		}
		catch (ResourceException e)
		{
			// A close failure is only logged and not rethrown, so a release in a finally block
			// can't replace the caller's own exception.
			logger.error("Error closing VistaLink connection", e);
		}
	}
}
