package gov.va.med.pcmm.service.scheduledJobs;

import gov.va.med.pcmm.persistence.dao.VistaStationDataDAO;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Starts, on the cadence in settings, the CPRS header sync of each station that has it enabled (each run syncs
 * a batch of the station's flagged patients); the forced sync of one patient is a JMX operation.
 */
@Service
@Profile("unattended")
@ManagedResource
public class CPRSHeaderSyncJob
{
	private static final Logger log = LoggerFactory.getLogger(CPRSHeaderSyncJob.class);

	@Autowired
	private CPRSHeaderSyncJobAsyncHelper asyncHelper;

	@Autowired
	private VistaStationDataDAO vistaStationDataDAO;

	@Scheduled(initialDelayString = "${scheduledJobs.startupDelayMillis}", fixedDelayString = "${scheduledJobs.cprsHeaderSync.fixedDelay}")
	public void performCPRSHeaderSync()
	{
		// Only stations whose data has the CPRS header sync enabled.
		List<String> stations = vistaStationDataDAO.findCprsHeaderSyncStations();
		log.info("CPRS header sync starting for stations {}", stations);
		for (String station : stations) {
			// The helper is @Async, so each call returns at once and the stations run in parallel;
			// the fixed delay counts from the end of this loop, and a station still syncing is
			// skipped by its cluster lock.
			asyncHelper.performCPRSHeaderSyncForStation(station);
		}
	}

	@ManagedOperation(description = "Calculates the CPRS header of the VistA patient (by id) and writes it into VistA now")
	public String syncCPRSHeaderForVistaPatient(long vistaPatientId)
	{
		// Runs on the JMX caller's thread and waits for the patient's sync up to
		// maxSyncPatientTimeMillis.
		return asyncHelper.performCPRSHeaderSyncForVistaPatient(vistaPatientId);
	}
}
