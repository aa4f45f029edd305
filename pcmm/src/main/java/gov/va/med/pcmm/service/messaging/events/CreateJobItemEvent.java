/*
 * Carries the outcome of one batch job item: the execution result it belongs to, its start and
 * end, whether it succeeded, the patient, team or position it concerns, a message and any
 * exception. Every field is set once in the constructor and only read afterwards.
 */
package gov.va.med.pcmm.service.messaging.events;

import java.io.Serializable;
import java.time.ZonedDateTime;

/**
 * Asks for a job execution result item to be saved: the outcome of one item of a batch job.
 */
public class CreateJobItemEvent implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * This id names the job execution result under which the item is saved.
	 */
	private final Long executionResultId;
	private final ZonedDateTime start;
	private final ZonedDateTime end;
	private final boolean itemSuccessful;
	/**
	 * The reference ids are boxed, so each may be passed as null.
	 */
	private final Long referencePatientId;
	private final Long referenceTeamId;
	private final Long referencePositionId;
	private final String msg;
	/**
	 * Throwable is Serializable, so the exception is carried with the event when it is serialized.
	 */
	private final Exception ex;

	public CreateJobItemEvent(Long executionResultId, ZonedDateTime start, ZonedDateTime end, boolean itemSuccessful,
			Long referencePatientId, Long referenceTeamId, Long referencePositionId, String msg, Exception ex)
	{
		this.executionResultId = executionResultId;
		this.start = start;
		this.end = end;
		this.itemSuccessful = itemSuccessful;
		this.referencePatientId = referencePatientId;
		this.referenceTeamId = referenceTeamId;
		this.referencePositionId = referencePositionId;
		this.msg = msg;
		this.ex = ex;
	}

	public Long getExecutionResultId()
	{
		return executionResultId;
	}

	public ZonedDateTime getStart()
	{
		return start;
	}

	public ZonedDateTime getEnd()
	{
		return end;
	}

	public boolean isItemSuccessful()
	{
		return itemSuccessful;
	}

	public Long getReferencePatientId()
	{
		return referencePatientId;
	}

	public Long getReferenceTeamId()
	{
		return referenceTeamId;
	}

	public Long getReferencePositionId()
	{
		return referencePositionId;
	}

	public String getMsg()
	{
		return msg;
	}

	public Exception getEx()
	{
		return ex;
	}
}
