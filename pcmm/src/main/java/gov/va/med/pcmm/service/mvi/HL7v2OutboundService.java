package gov.va.med.pcmm.service.mvi;

import gov.va.med.pcmm.model.mvi.transfer.MVIMessageContainer;

import ca.uhn.hl7v2.model.Message;

/**
 * Answers MVI's HL7v2 messages: in the connection the message came in, while it is open, else as a message of its
 * own to the sender's address in settings (mvi.hl7v2.ackHost, mvi.hl7v2.ackPort).
 */
public interface HL7v2OutboundService
{
	/**
	 * Answers the message with an ACK (AA).
	 */
	public void sendAck(MVIMessageContainer msg);

	/**
	 * Answers the message with a NACK carrying the text: AE (application error) if error, else AR (rejected).
	 */
	public void sendNack(MVIMessageContainer msg, boolean error, String text);

	/**
	 * Runs the processing of a message whose connection is open and returns the answer sent meanwhile, to go back
	 * in that connection (the last one sent, or null if none was).
	 */
	public Message answerInConnection(MVIMessageContainer msg, Runnable processing);
}
