/*
 * Wraps one VistaLink connection so that VistaLinkServiceImpl can hand it out from getConnection
 * and close it again in releaseConnection.
 */
package gov.va.med.ciss.service.vistalink.impl;

import gov.va.med.vistalink.adapter.cci.VistaLinkConnection;

/**
 * A connection handed out by the {@link gov.va.med.ciss.service.vistalink.VistaLinkService}.
 */
public class VistaLinkConnectionHandle
{

	private final VistaLinkConnection connection;

	public VistaLinkConnectionHandle(VistaLinkConnection connection)
	{
		this.connection = connection;
	}

	public VistaLinkConnection getConnection()
	{
		return connection;
	}
}
