package gov.va.med.pcmm.service.impl;

import gov.va.med.pcmm.service.messaging.listeners.CommonEventsJMSService;
import gov.va.med.pcmm.service.vistaUpdate.PCMMVistaUpdateJMSService;

import java.io.Serializable;
import java.time.ZonedDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Requests a team's VistA update through the common-events queue: its listener flags the CPRS headers of the
 * team's patients, which the CPRS header sync job then writes into the station's VistA (under the application
 * proxy, in queue order). The team, if still at the version given, records the request as its last VistA
 * synchronization and no longer waits for one.
 */
@Service
public class PCMMVistaUpdateJMSServiceImpl extends AbstractPCMMServiceImpl implements PCMMVistaUpdateJMSService
{
	private static final Logger log = LoggerFactory.getLogger(PCMMVistaUpdateJMSServiceImpl.class);

	@Autowired
	private CommonEventsJMSService commonEventsJMSService;

	@Override
	public void requestVistaUpdate(String sta3n, Long teamId, Integer version, ZonedDateTime lastVistaSyncDate,
			String requestedBy, Serializable vistaAuthToken, boolean elevatePriority)
	{
		log.info("VistA update of team {} (version {}) at station {} requested by {}; last synchronized {}", teamId, version, sta3n,
				requestedBy, lastVistaSyncDate);
		// The team's patients are flagged on the queue before the team itself is marked
		// synchronized.
		commonEventsJMSService.flagForCprsHeaderUpdate(teamId);
		// The version passed in is the one checked, so a team edited since the request keeps
		// waiting for synchronization even though its headers were already flagged.
		teamDAO.updateFieldsWithoutVersionIncrement(teamId, version, null, Boolean.FALSE, false, null, null, ZonedDateTime.now(), null);
	}
}
