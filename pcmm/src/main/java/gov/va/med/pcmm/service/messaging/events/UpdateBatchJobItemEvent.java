/*
 * Mutable, serializable carrier of one result item's id and its end time, outcome and any
 * exception; it has no constructor arguments, so each field stays null until its setter runs.
 */
package gov.va.med.pcmm.service.messaging.events;

import java.io.Serializable;
import java.time.ZonedDateTime;

/**
 * Asks for the end time and outcome of a saved job execution result item to be set.
 */
public class UpdateBatchJobItemEvent implements Serializable
{
	private static final long serialVersionUID = 1L;

	private Long itemId;
	private ZonedDateTime endDateTime;
	/**
	 * Boxed, so an outcome never set reads as null rather than false.
	 */
	private Boolean success;
	private Exception exception;

	public Long getItemId()
	{
		return itemId;
	}

	public void setItemId(Long itemId)
	{
		this.itemId = itemId;
	}

	public ZonedDateTime getEndDateTime()
	{
		return endDateTime;
	}

	public void setEndDateTime(ZonedDateTime endDateTime)
	{
		this.endDateTime = endDateTime;
	}

	public Boolean getSuccess()
	{
		return success;
	}

	public void setSuccess(Boolean success)
	{
		this.success = success;
	}

	public Exception getException()
	{
		return exception;
	}

	public void setException(Exception exception)
	{
		this.exception = exception;
	}
}
