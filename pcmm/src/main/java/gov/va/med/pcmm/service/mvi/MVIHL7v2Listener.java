package gov.va.med.pcmm.service.mvi;

import gov.va.med.fw.security.LoginManager;
import gov.va.med.pcmm.model.mvi.transfer.MVIMessageContainer;
import gov.va.med.pcmm.service.PatientIdentityUpdatesService;
import gov.va.med.pcmm.service.mvi.builders.MVIIncomingExtractor;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.annotation.Profile;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

import ca.uhn.hl7v2.AcknowledgmentCode;
import ca.uhn.hl7v2.DefaultHapiContext;
import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.HapiContext;
import ca.uhn.hl7v2.app.HL7Service;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.CanonicalModelClassFactory;
import ca.uhn.hl7v2.protocol.ReceivingApplication;
import ca.uhn.hl7v2.util.Terser;

/**
 * Takes MVI's HL7v2 messages over MLLP on the localhost port in settings (mvi.hl7v2.listener.port), each as the
 * user in settings: turns each into an MVIMessageContainer, hands it to the PatientIdentityUpdatesService method of
 * its type (processAckOnly for the types PCMM doesn't act on) and answers the ACK or NACK that the service sends,
 * or a commit accept (CA) when the service postponed its answer. (HAPI itself drops incoming ACKs: nothing awaits
 * them.) A message whose processing set a next process time is kept and processed again by a scheduled pass
 * (mvi.hl7v2.retry.fixedDelay) once that time has come.
 */
@Component
@Profile("unattended")
public class MVIHL7v2Listener implements ReceivingApplication<Message>
{
	private static final Logger log = LoggerFactory.getLogger(MVIHL7v2Listener.class);

	@Autowired
	private PatientIdentityUpdatesService patientIdentityUpdatesService;

	@Autowired
	private HL7v2OutboundService hl7OutboundService;

	@Autowired
	private LoginManager loginManager;

	@Value("${mvi.hl7v2.listener.port}")
	private int port;

	@Value("${mvi.hl7v2.listener.user}")
	private String userName;

	/**
	 * Every incoming version is parsed into the 2.5.1 structures, so the Terser paths here and in
	 * MVIIncomingExtractor hold whatever version MVI sends.
	 */
	private final HapiContext hapi = new DefaultHapiContext(new CanonicalModelClassFactory("2.5.1"));

	private HL7Service server;

	/** the messages to process again, with their type */
	private final Map<MVIMessageContainer, String> kept = new ConcurrentHashMap<MVIMessageContainer, String>();

	@EventListener(ApplicationReadyEvent.class)
	public void start() throws InterruptedException
	{
		// The second argument is false, so the connection runs without TLS.
		server = hapi.newServer(port, false);
		// Takes every message type and trigger event; process decides by the type, and unknown
		// types go to processAckOnly.
		server.registerApplication("*", "*", this);
		// HAPI logs it if the port is taken (by another PCMM, or another application context of the tests)
		server.startAndWait();
	}

	@PreDestroy
	public void stop() throws Exception
	{
		// Null when the application is shut down before it became ready.
		if (server != null) {
			server.stopAndWait();
		}
		hapi.close();
	}

	@Override
	public boolean canProcess(Message message)
	{
		return true;
	}

	@Override
	public Message processMessage(Message message, Map<String, Object> metadata) throws HL7Exception
	{
		Terser t = new Terser(message);
		String type = t.get("/MSH-9-1") + "^" + t.get("/MSH-9-2");
		MVIMessageContainer msg = MVIIncomingExtractor.extract(message);
		// The processing runs inside answerInConnection, so an ACK or NACK the service sends
		// during it goes back in this same connection.
		Message answer = hl7OutboundService.answerInConnection(msg, () -> process(msg, type));
		try {
			// No answer sent during processing means the service postponed it; CA only confirms
			// receipt.
			return answer != null ? answer : message.generateACK(AcknowledgmentCode.CA, null);
		} catch (IOException e) {
			throw new HL7Exception(e);
		}
	}

	/**
	 * Processes the kept messages whose next process time has come.
	 */
	@Scheduled(initialDelayString = "${scheduledJobs.startupDelayMillis}", fixedDelayString = "${mvi.hl7v2.retry.fixedDelay}")
	public void processKeptMessages()
	{
		processKeptMessages(ZonedDateTime.now());
	}

	/**
	 * Processes the kept messages whose next process time is at or before now.
	 */
	public void processKeptMessages(ZonedDateTime now)
	{
		// ConcurrentHashMap iterates without ConcurrentModificationException while entries are
		// removed here or put back by process.
		for (Map.Entry<MVIMessageContainer, String> e : kept.entrySet()) {
			if (!e.getKey().getNextProcess().isAfter(now)) {
				// Removed before processing: the message is kept again only if this run sets a new
				// next process time.
				kept.remove(e.getKey());
				process(e.getKey(), e.getValue());
			}
		}
	}

	private void process(MVIMessageContainer msg, String type)
	{
		// Cleared first, so only a time the service sets during this run keeps the message.
		msg.setNextProcess(null);
		try {
			// Signs in on every run, on HAPI's threads and the scheduled pass alike; the finally
			// clears the context so the thread keeps no user afterwards.
			loginManager.loginAnonymous(userName);
			switch (type) {
			case "ADT^A04":
			case "ADT^A08":
				patientIdentityUpdatesService.processDemographicUpdates(msg);
				break;
			case "ADT^A43":
				patientIdentityUpdatesService.processPatientMove(msg);
				break;
			case "ADT^A24":
			case "ADT^A37":
				patientIdentityUpdatesService.processPatientLinkUnlink(msg);
				break;
			case "MFN^M05":
				patientIdentityUpdatesService.processPatientMTFListUpdate(msg);
				break;
			default:
				patientIdentityUpdatesService.processAckOnly(msg);
			}
		} catch (RuntimeException e) {
			// A failure is answered with an AE NACK; the message is still kept if the service set
			// a next process time before failing.
			log.error("Processing failed: " + msg, e);
			hl7OutboundService.sendNack(msg, true, e.toString());
		} finally {
			SecurityContextHolder.clearContext();
		}
		if (msg.getNextProcess() != null) {
			kept.put(msg, type);
		}
	}
}
