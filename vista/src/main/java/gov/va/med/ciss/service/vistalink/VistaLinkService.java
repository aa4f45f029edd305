package gov.va.med.ciss.service.vistalink;

import gov.va.med.ciss.service.vistalink.impl.VistaLinkConnectionHandle;

import javax.resource.cci.ConnectionSpec;

/**
 * Hands out VistaLink connections to the stations' VistA systems.
 */
public interface VistaLinkService
{

	/**
	 * @param division the station number
	 * @param connSpec who the connection works as
	 * @return a connection to the division's VistA; give it back with {@link #releaseConnection}
	 * @throws VistaLinkException if no connection to the division can be had
	 */
	VistaLinkConnectionHandle getConnection(String division, ConnectionSpec connSpec) throws VistaLinkException;

	/**
	 * Gives back a connection got from {@link #getConnection}; null is ignored.
	 */
	void releaseConnection(VistaLinkConnectionHandle handle);
}
