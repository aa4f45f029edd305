/*
 * Answers inbound MVI HL7 v2 messages. Each answer is generated with HAPI from the parsed original
 * and then either stored in the reply slot of a message being processed inside answerInConnection,
 * or written to the configured host and port over a new MLLP socket. The map of open connections
 * is the state the two paths share: it is filled before processing runs and cleared after it.
 * Failures in building or writing an answer are logged, not thrown.
 */
package gov.va.med.pcmm.service.impl;

import gov.va.med.pcmm.model.mvi.transfer.MVIMessageContainer;
import gov.va.med.pcmm.service.mvi.HL7v2OutboundService;

import java.io.IOException;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import ca.uhn.hl7v2.AcknowledgmentCode;
import ca.uhn.hl7v2.DefaultHapiContext;
import ca.uhn.hl7v2.ErrorCode;
import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.HapiContext;
import ca.uhn.hl7v2.llp.LLPException;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.CanonicalModelClassFactory;
import ca.uhn.hl7v2.util.Terser;

/**
 * Makes each answer with HAPI from the original message (MSA-3 and ERR carry a NACK's text); unless the message's
 * connection is still open, writes it over MLLP to the sender's address in settings.
 */
@Service
public class HL7v2OutboundServiceImpl implements HL7v2OutboundService
{
	private static final Logger log = LoggerFactory.getLogger(HL7v2OutboundServiceImpl.class);

	@Value("${mvi.hl7v2.ackHost}")
	private String ackHost;

	@Value("${mvi.hl7v2.ackPort}")
	private int ackPort;

	/**
	 * The canonical model factory makes the parser build 2.5.1 structures for each message it
	 * reads, whatever version the message carries.
	 */
	private final HapiContext hapi = new DefaultHapiContext(new CanonicalModelClassFactory("2.5.1"));

	/** the answers of the messages whose connection is open */
	private final Map<MVIMessageContainer, AtomicReference<Message>> openConnections = new ConcurrentHashMap<MVIMessageContainer, AtomicReference<Message>>();

	@Override
	public void sendAck(MVIMessageContainer msg)
	{
		send(msg, AcknowledgmentCode.AA, null);
	}

	@Override
	public void sendNack(MVIMessageContainer msg, boolean error, String text)
	{
		// When error is true the code is AE (application error); otherwise it is AR (application
		// reject).
		send(msg, error ? AcknowledgmentCode.AE : AcknowledgmentCode.AR, text);
	}

	@Override
	public Message answerInConnection(MVIMessageContainer msg, Runnable processing)
	{
		AtomicReference<Message> answer = new AtomicReference<Message>();
		// Keyed by the container itself, so lookups rely on its equals and hashCode. If processing
		// sends several answers, the last one set is returned; if it sends none, null is returned.
		openConnections.put(msg, answer);
		try {
			processing.run();
		} finally {
			// Removed even when processing throws, so a later answer to the same message goes out
			// over a socket.
			openConnections.remove(msg);
		}
		return answer.get();
	}

	private void send(MVIMessageContainer msg, AcknowledgmentCode code, String text)
	{
		try {
			Message original = hapi.getPipeParser().parse(msg.getOriginalMessage());
			Message answer = original.generateACK(code, text == null ? null : new HL7Exception(text, ErrorCode.APPLICATION_INTERNAL_ERROR));
			if (text != null) {
				new Terser(answer).set("/MSA-3", text);
			}
			AtomicReference<Message> connection = openConnections.get(msg);
			if (connection != null) {
				connection.set(answer);
				return;
			}
			// an answer is never answered: it is written over MLLP without waiting for a reply
			try (Socket sender = new Socket(ackHost, ackPort)) {
				hapi.getLowerLayerProtocol().getWriter(sender.getOutputStream()).writeMessage(answer.encode());
			}
		} catch (HL7Exception | LLPException | IOException e) {
			log.error("Couldn't send the " + code + " answer of " + msg, e);
		}
	}

	@PreDestroy
	public void close() throws IOException
	{
		hapi.close();
	}
}
