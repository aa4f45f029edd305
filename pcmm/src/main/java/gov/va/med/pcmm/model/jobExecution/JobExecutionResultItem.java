/*
 * JPA entity for one item of a job run, linked to its run through a required foreign key and
 * optionally to the patient, team or position it concerns. An item is created with its start time.
 * It is then given its end time, success flag, message and, on failure, the stack trace through
 * setStatusException. compareTo orders items by start time, so JobExecutionResult holds them in
 * the order they started.
 */
package gov.va.med.pcmm.model.jobExecution;

import gov.va.med.pcmm.model.patient.Patient;
import gov.va.med.pcmm.model.position.Position;
import gov.va.med.pcmm.model.team.Team;
import gov.va.med.pcmm.persistence.AbstractPCMMPersistent;

import java.time.ZonedDateTime;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.apache.commons.lang3.builder.CompareToBuilder;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.hibernate.annotations.Type;

import com.fasterxml.jackson.annotation.JsonIncludeProperties;

/**
 * One step or one patient, team or position handled by a job run: start, end, success, a message and,
 * on failure, the exception's stack trace. Items are written from several transactions of one job
 * (the job's and the per-item new ones), so they carry no version.
 */
@Entity
@Table(name = "JOB_EXECUTION_RESULT_ITEM", schema = "PCMM")
@AttributeOverride(name = "id", column = @Column(name = "JOB_EXECUTION_RESULT_ITEM_ID"))
@JsonIncludeProperties({ "id", "startTime", "endTime", "itemSuccessful", "itemStatusMessageStr", "statusExceptionStr" })
public class JobExecutionResultItem extends AbstractPCMMPersistent<JobExecutionResultItem>
	implements Comparable<JobExecutionResultItem>
{
	private static final long serialVersionUID = 4616766014018566442L;

	// Owning side of the run's resultItems mapping; it must be set before saving because the
	// column is non-null.
	private JobExecutionResult jobExecutionResult;
	private ZonedDateTime startTime;
	private ZonedDateTime endTime;
	private boolean itemSuccessful;
	private String itemStatusMessageStr;
	private String statusExceptionStr;
	private Patient referencePatient;
	private Team referenceTeam;
	private Position referencePosition;

	// For JPA only.
	protected JobExecutionResultItem()
	{
	}

	// Other fields keep their defaults: not successful, with no end time and no message.
	public JobExecutionResultItem(ZonedDateTime startTime)
	{
		this.startTime = startTime;
	}

	/**
	 * Records the exception's stack trace as the item's failure detail.
	 */
	public void setStatusException(Exception statusException)
	{
		// Stores the full trace text from ExceptionUtils.getStackTrace, including causes, in the
		// LOB column; passing null clears any earlier trace.
		this.statusExceptionStr = statusException == null ? null : ExceptionUtils.getStackTrace(statusException);
	}

	/**
	 * Orders by start time, then id.
	 */
	@Override
	public int compareTo(JobExecutionResultItem o)
	{
		// Equal items return 0 first, so compareTo stays consistent with equals.
		if (equals(o)) {
			return 0;
		}
		// Ascending start time, then id. CompareToBuilder treats null as less, so an item with no
		// start time sorts first. At the same start, an unsaved item with a null id sorts before
		// saved ones.
		int c = new CompareToBuilder()
			.append(getStartTime(), o.getStartTime())
			.append(getId(), o.getId())
			.toComparison();
		if (c != 0) {
			return c;
		}
		// Distinct items with equal start and id, such as two unsaved ones started at the same
		// instant, are split by identity hash so the sorted resultItems set keeps both.
		return Integer.compare(System.identityHashCode(this), System.identityHashCode(o));
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "JOB_EXECUTION_RESULT_ID", nullable = false)
	public JobExecutionResult getJobExecutionResult()
	{
		return jobExecutionResult;
	}

	public void setJobExecutionResult(JobExecutionResult jobExecutionResult)
	{
		this.jobExecutionResult = jobExecutionResult;
	}

	@Column(name = "START_TIME")
	@Type(type = "persistentDateTime")
	public ZonedDateTime getStartTime()
	{
		return startTime;
	}

	public void setStartTime(ZonedDateTime startTime)
	{
		this.startTime = startTime;
	}

	@Column(name = "END_TIME")
	@Type(type = "persistentDateTime")
	public ZonedDateTime getEndTime()
	{
		return endTime;
	}

	public void setEndTime(ZonedDateTime endTime)
	{
		this.endTime = endTime;
	}

	// With no yes_no type here, the flag uses Hibernate's default boolean mapping rather than
	// 'Y'/'N'.
	@Column(name = "ITEM_SUCCESSFUL_IND", nullable = false)
	public boolean isItemSuccessful()
	{
		return itemSuccessful;
	}

	public void setItemSuccessful(boolean itemSuccessful)
	{
		this.itemSuccessful = itemSuccessful;
	}

	// At most 4000 characters; the stack trace goes to the separate LOB column instead.
	@Column(name = "ITEM_STATUS_MESSAGE", length = 4000)
	public String getItemStatusMessageStr()
	{
		return itemStatusMessageStr;
	}

	public void setItemStatusMessageStr(String itemStatusMessageStr)
	{
		this.itemStatusMessageStr = itemStatusMessageStr;
	}

	// A LOB column, so a long stack trace is stored in full.
	@Lob
	@Column(name = "STATUS_EXCEPTION")
	public String getStatusExceptionStr()
	{
		return statusExceptionStr;
	}

	public void setStatusExceptionStr(String statusExceptionStr)
	{
		this.statusExceptionStr = statusExceptionStr;
	}

	// Optional lazy references, here and for team and position below; the JSON view leaves them
	// out.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "PCMM_PATIENT_ID")
	public Patient getReferencePatient()
	{
		return referencePatient;
	}

	public void setReferencePatient(Patient referencePatient)
	{
		this.referencePatient = referencePatient;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "TEAM_ID")
	public Team getReferenceTeam()
	{
		return referenceTeam;
	}

	public void setReferenceTeam(Team referenceTeam)
	{
		this.referenceTeam = referenceTeam;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "TEAM_POSITION_ID")
	public Position getReferencePosition()
	{
		return referencePosition;
	}

	public void setReferencePosition(Position referencePosition)
	{
		this.referencePosition = referencePosition;
	}

	@Override
	public String toString()
	{
		return "JobExecutionResultItem[" + getId() + "]";
	}
}
