/*
 * Each scheduled run reads the stations that have patient inactivation enabled and starts
 * auto-inactivation for each through the async helper, so they run side by side. It then waits on
 * the stations one at a time. A station that throws or outlasts the configured minutes is logged
 * and collected, and all such stations go out in one e-mail. A false result is only logged. An
 * interrupt while waiting ends the run before any e-mail is sent.
 */
package gov.va.med.pcmm.service.scheduledJobs;

import gov.va.med.pcmm.persistence.dao.VistaStationDataDAO;
import gov.va.med.pcmm.service.email.EmailService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Starts, on the cadence in settings, the patient auto-inactivation of each station that has it enabled, and
 * waits for them; the stations that failed or didn't finish in time are reported by e-mail.
 */
@Service
@Profile("unattended")
public class PatientAutoInactivationJob
{
	private static final Logger log = LoggerFactory.getLogger(PatientAutoInactivationJob.class);

	@Autowired
	private PatientAutoInactivationJobAsyncHelper asyncHelper;

	@Autowired
	private VistaStationDataDAO vistaStationDataDAO;

	@Autowired
	private EmailService emailService;

	@Value("${scheduledJobs.patientAutoInactivation.maxStationAutoInactivationTimeMinutes}")
	private long maxStationAutoInactivationTimeMinutes;

	@Value("${scheduledJobs.patientAutoInactivation.notificationEmailRecipients}")
	private String emailRecipients;

	@Scheduled(initialDelayString = "${scheduledJobs.startupDelayMillis}", fixedDelayString = "${scheduledJobs.patientAutoInactivation.fixedDelay}")
	public void performPatientAutoInactivation() throws InterruptedException
	{
		List<String> stations = vistaStationDataDAO.findPatientInactivationStations();
		log.info("Patient auto-inactivation starting for stations {}", stations);
		// Insertion order keeps the log and e-mail lines in the order the DAO returned the
		// stations.
		Map<String, Future<Boolean>> results = new LinkedHashMap<>();
		for (String station : stations) {
			results.put(station, asyncHelper.performPatientAutoInactivationForStation(station, false));
		}
		List<String> failures = new ArrayList<>();
		for (Map.Entry<String, Future<Boolean>> result : results.entrySet()) {
			try {
				// The timeout counts from this call, and the waits run one after another. With
				// three stations that all hang and a limit of 30 minutes, the run can wait up to
				// 90 minutes.
				boolean completed = result.getValue().get(maxStationAutoInactivationTimeMinutes, TimeUnit.MINUTES);
				log.info("Patient auto-inactivation of station {} {}", result.getKey(), completed ? "completed" : "skipped or stopped (see its job result)");
			}
			catch (ExecutionException | TimeoutException e) {
				log.error("Patient auto-inactivation of station " + result.getKey() + " failed", e);
				failures.add("Station " + result.getKey() + ": " + e);
			}
		}
		if (!failures.isEmpty()) {
			// Failure lines are joined with HTML line breaks. Recipients come from splitting the
			// setting on commas, with no trimming of spaces.
			emailService.sendEmail("PCMM patient auto-inactivation failed", String.join("<br>", failures), emailRecipients.split(","), null);
		}
	}
}
