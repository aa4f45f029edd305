/*
 * JPA entity for one job run. It is created with its kind, user and start time, and later given
 * its station and end time. Its result items are owned by the item side (mappedBy
 * jobExecutionResult) and cascade with the run: saving or deleting the run saves or deletes them,
 * and an item removed from the set is deleted. The JSON view carries the station as the copied
 * sta3n text rather than the lazy institution.
 */
package gov.va.med.pcmm.model.jobExecution;

import gov.va.med.ciss.model.security.CISSUser;
import gov.va.med.pcmm.model.lookup.JobExecutionType;
import gov.va.med.pcmm.model.lookup.sds.Institution;
import gov.va.med.pcmm.persistence.AbstractPCMMPersistentWithVersion;

import java.time.ZonedDateTime;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.persistence.AttributeOverride;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.SortNatural;
import org.hibernate.annotations.Type;

import com.fasterxml.jackson.annotation.JsonIncludeProperties;

/**
 * One run of a background job (for example the patient auto-inactivation of a station): its kind, who
 * ran it, the station, start and end, and the items it recorded on the way.
 */
@Entity
@Table(name = "JOB_EXECUTION_RESULT", schema = "PCMM")
@AttributeOverride(name = "id", column = @Column(name = "JOB_EXECUTION_RESULT_ID"))
@JsonIncludeProperties({ "id", "jobExecutionType", "sta3n", "startTime", "endTime" })
public class JobExecutionResult extends AbstractPCMMPersistentWithVersion<JobExecutionResult>
{
	private static final long serialVersionUID = -4587160271698440585L;

	private JobExecutionType jobExecutionType;
	private CISSUser executedBy;
	private ZonedDateTime startTime;
	private ZonedDateTime endTime;
	private Institution referenceInstitution;
	private String sta3n;
	private SortedSet<JobExecutionResultItem> resultItems;

	// No-argument constructor for JPA; application code uses the three-argument one.
	protected JobExecutionResult()
	{
	}

	/**
	 * @param jobExecutionType the kind of job
	 * @param executedBy the user the job runs as (may be null)
	 * @param startTime when the run started
	 */
	public JobExecutionResult(JobExecutionType jobExecutionType, CISSUser executedBy, ZonedDateTime startTime)
	{
		// The end time, station and items stay unset here; endTime remains null until setEndTime
		// is called.
		this.jobExecutionType = jobExecutionType;
		this.executedBy = executedBy;
		this.startTime = startTime;
	}

	/**
	 * Sets the station of the run and its three-digit station number.
	 */
	public void setReferenceInstitutionAndSta3n(Institution institution)
	{
		// Sets both fields together so the stored STA3N column matches the institution, and a null
		// institution clears both. Calling setReferenceInstitution alone leaves sta3n unchanged.
		this.referenceInstitution = institution;
		this.sta3n = institution == null ? null : institution.getSta3n();
	}

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "PCM_STD_JOB_EXECUTION_TYPE_ID", nullable = false)
	public JobExecutionType getJobExecutionType()
	{
		return jobExecutionType;
	}

	public void setJobExecutionType(JobExecutionType jobExecutionType)
	{
		this.jobExecutionType = jobExecutionType;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "EXECUTED_BY_CISS_USER_ID")
	public CISSUser getExecutedBy()
	{
		return executedBy;
	}

	public void setExecutedBy(CISSUser executedBy)
	{
		this.executedBy = executedBy;
	}

	// Non-null column, so a run must have its start time before it is saved.
	@Column(name = "START_TIME", nullable = false)
	@Type(type = "persistentDateTime")
	public ZonedDateTime getStartTime()
	{
		return startTime;
	}

	public void setStartTime(ZonedDateTime startTime)
	{
		this.startTime = startTime;
	}

	// Null until the run's end is recorded.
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

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "VA_INSTITUTION_ID")
	public Institution getReferenceInstitution()
	{
		return referenceInstitution;
	}

	public void setReferenceInstitution(Institution referenceInstitution)
	{
		this.referenceInstitution = referenceInstitution;
	}

	// A copy of the institution's sta3n, kept in its own column so it can be read and serialized
	// without loading the lazy institution.
	@Column(name = "STA3N", length = 10)
	public String getSta3n()
	{
		return sta3n;
	}

	public void setSta3n(String sta3n)
	{
		this.sta3n = sta3n;
	}

	// Items sort by JobExecutionResultItem.compareTo through @SortNatural. Because the mapping is
	// mappedBy, an item added here must also have its jobExecutionResult set, or its non-null join
	// column is empty on insert.
	@OneToMany(mappedBy = "jobExecutionResult", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
	@SortNatural
	public SortedSet<JobExecutionResultItem> getResultItems()
	{
		// Created on first access so callers can add items to a new run without a null check. A
		// TreeSet matches the natural sort Hibernate applies.
		if (resultItems == null) {
			resultItems = new TreeSet<>();
		}
		return resultItems;
	}

	public void setResultItems(SortedSet<JobExecutionResultItem> resultItems)
	{
		this.resultItems = resultItems;
	}

	@Override
	public String toString()
	{
		return "JobExecutionResult[" + getId() + "]";
	}
}
