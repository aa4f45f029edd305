package gov.va.med.pcmm.model.mvi.transfer;

import java.io.Serializable;
import java.time.ZonedDateTime;

/**
 * An HL7v2 message received from MVI, as PatientIdentityUpdatesService processes it: the patient's ICN, the payload
 * (the message's elements as XML, see MVIIncomingExtractor) and the original message, with what the processing sets
 * when it asks to be run again: the next process time, the process count and the step of the VistA merge checks.
 */
public class MVIMessageContainer implements Serializable
{
	/**
	 * Fixed so a container serialized earlier still deserializes after fields are added; changing
	 * it makes those stored forms unreadable.
	 */
	private static final long serialVersionUID = 4186625180553316817L;

	private String icn;
	private String payload;
	private String originalMessage;
	/**
	 * Starts at 0 for a new container; only setProcessCount changes it.
	 */
	private int processCount;
	private ZonedDateTime nextProcess;
	/**
	 * Starts at 0, the first wait; only setNextCheckInterval changes it.
	 */
	private int nextCheckInterval;

	public MVIMessageContainer(String icn, String payload, String originalMessage)
	{
		this.icn = icn;
		this.payload = payload;
		this.originalMessage = originalMessage;
	}

	public String getIcn()
	{
		return icn;
	}

	public String getPayload()
	{
		return payload;
	}

	/**
	 * @return the message as received (ER7, segments ended by carriage returns)
	 */
	public String getOriginalMessage()
	{
		return originalMessage;
	}

	/**
	 * @return how many times the message was processed again after its first processing failed or was postponed
	 */
	public int getProcessCount()
	{
		return processCount;
	}

	public void setProcessCount(int processCount)
	{
		this.processCount = processCount;
	}

	/**
	 * @return when the message is to be processed again, or null if it isn't
	 */
	public ZonedDateTime getNextProcess()
	{
		return nextProcess;
	}

	public void setNextProcess(ZonedDateTime nextProcess)
	{
		this.nextProcess = nextProcess;
	}

	/**
	 * @return the index of the wait before the next check of a merge still processing in VistA
	 */
	public int getNextCheckInterval()
	{
		return nextCheckInterval;
	}

	public void setNextCheckInterval(int nextCheckInterval)
	{
		this.nextCheckInterval = nextCheckInterval;
	}

	@Override
	public String toString()
	{
		// Segments end in carriage returns, so replacing them with newlines puts each segment on
		// its own log line. A null original message adds nothing after the header line.
		return "MVIMessageContainer [icn=" + icn + ", processCount=" + processCount + ", nextProcess=" + nextProcess
			+ ", nextCheckInterval=" + nextCheckInterval + "]\n"
			+ (originalMessage == null ? "" : originalMessage.replace('\r', '\n'));
	}
}
