package gov.va.med.pcmm.service.vistaUpdate;

import java.io.Serializable;
import java.time.ZonedDateTime;

/**
 * Requests the update of a team's data in its station's VistA.
 */
public interface PCMMVistaUpdateJMSService
{
	/**
	 * The token is typed Serializable so it can travel inside a JMS object message.
	 */
	public void requestVistaUpdate(String sta3n, Long teamId, Integer version, ZonedDateTime lastVistaSyncDate,
			String requestedBy, Serializable vistaAuthToken, boolean elevatePriority);
}
