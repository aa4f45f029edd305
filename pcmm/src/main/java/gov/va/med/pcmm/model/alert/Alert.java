/*
 * JPA entity for one alert row. It links to its template and facility, both loaded eagerly, and
 * optionally to a patient, team, staff member, multi-PCP request or job run, all loaded lazily.
 * @JsonIncludeProperties limits Jackson output to the id, template, facility, texts, completion
 * fields and created date, so the lazy references are never serialized. compareTo gives a
 * newest-first order, with tie-breaks that keep distinct alerts from comparing as 0, so a sorted
 * set does not drop one of them.
 */
package gov.va.med.pcmm.model.alert;

import gov.va.med.ciss.model.terminology.VAFacility;
import gov.va.med.pcmm.model.Staff;
import gov.va.med.pcmm.model.alert.template.AlertTemplate;
import gov.va.med.pcmm.model.jobExecution.JobExecutionResult;
import gov.va.med.pcmm.model.multiPCP.MultiPCP;
import gov.va.med.pcmm.model.patient.Patient;
import gov.va.med.pcmm.model.team.Team;
import gov.va.med.pcmm.persistence.AbstractPCMMPersistentWithVersion;

import java.time.ZonedDateTime;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.apache.commons.lang3.builder.CompareToBuilder;
import org.hibernate.annotations.Type;

import com.fasterxml.jackson.annotation.JsonIncludeProperties;

/**
 * An alert for the users of a station, of a kind (template), about a patient, team, staff member,
 * multi-PCP request or job run. It stays open until a user completes it.
 */
@Entity
@Table(name = "ALERT", schema = "PCMM")
@AttributeOverride(name = "id", column = @Column(name = "ALERT_ID"))
@JsonIncludeProperties({ "id", "template", "facility", "message", "comment", "completedDate", "completedBy", "recordCreatedDate" })
public class Alert extends AbstractPCMMPersistentWithVersion<Alert> implements Comparable<Alert>
{
	private static final long serialVersionUID = 2213385264066624592L;

	// Non-null column loaded together with the alert, so the alert's kind is always at hand.
	private AlertTemplate template;
	private VAFacility facility;
	private Patient referencePatient;
	private Team referenceTeam;
	private Staff referenceStaff;
	private MultiPCP referenceMultiPCP;
	private JobExecutionResult jobExecutionResult;
	private String message;
	private String comment;
	private ZonedDateTime completedDate;
	private String completedBy;

	/**
	 * Orders the newest alert first.
	 */
	@Override
	public int compareTo(Alert o)
	{
		// Equal alerts return 0 first, so compareTo stays consistent with equals.
		if (equals(o)) {
			return 0;
		}
		// The other alert is appended first, which reverses both keys: a later created date or a
		// larger id sorts earlier. CompareToBuilder counts null as less, so with the arguments
		// swapped an alert without a created date sorts after dated ones. For example, dates of
		// 10:00 and 09:00 put the 10:00 alert first.
		int c = new CompareToBuilder()
			.append(o.getRecordCreatedDate(), getRecordCreatedDate())
			.append(o.getId(), getId())
			.toComparison();
		if (c != 0) {
			return c;
		}
		// Unequal alerts with the same date and id, such as two unsaved ones with null ids, are
		// split by identity hash. That order is arbitrary but fixed for the run, so a TreeSet
		// keeps both.
		return Integer.compare(System.identityHashCode(this), System.identityHashCode(o));
	}

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "PCM_STD_ALERT_TEMPLATE_ID", nullable = false)
	public AlertTemplate getTemplate()
	{
		return template;
	}

	public void setTemplate(AlertTemplate template)
	{
		this.template = template;
	}

	/**
	 * @return the station whose users see the alert
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "VA_INSTITUTION_ID", nullable = false)
	public VAFacility getFacility()
	{
		return facility;
	}

	public void setFacility(VAFacility facility)
	{
		this.facility = facility;
	}

	// An optional, lazy reference, like the team, staff, multi-PCP and job run references below.
	// The JSON view excludes it, and reading it after the session closes can throw
	// LazyInitializationException.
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
	@JoinColumn(name = "STAFF_ID")
	public Staff getReferenceStaff()
	{
		return referenceStaff;
	}

	public void setReferenceStaff(Staff referenceStaff)
	{
		this.referenceStaff = referenceStaff;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "MULTI_PCP_ID")
	public MultiPCP getReferenceMultiPCP()
	{
		return referenceMultiPCP;
	}

	public void setReferenceMultiPCP(MultiPCP referenceMultiPCP)
	{
		this.referenceMultiPCP = referenceMultiPCP;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "JOB_EXECUTION_RESULT_ID")
	public JobExecutionResult getJobExecutionResult()
	{
		return jobExecutionResult;
	}

	public void setJobExecutionResult(JobExecutionResult jobExecutionResult)
	{
		this.jobExecutionResult = jobExecutionResult;
	}

	// The column holds at most 4000 characters, the same limit as the comment.
	@Column(name = "MESSAGE", length = 4000)
	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	/**
	 * @return the comment a user left on the alert
	 */
	@Column(name = "ALERT_COMMENT", length = 4000)
	public String getComment()
	{
		return comment;
	}

	public void setComment(String comment)
	{
		this.comment = comment;
	}

	/**
	 * @return when a user completed (closed) the alert; null while it is open
	 */
	@Column(name = "COMPLETED_DATE")
	@Type(type = "persistentDateTime")
	public ZonedDateTime getCompletedDate()
	{
		return completedDate;
	}

	public void setCompletedDate(ZonedDateTime completedDate)
	{
		this.completedDate = completedDate;
	}

	/**
	 * @return the name of the user who completed the alert
	 */
	@Column(name = "COMPLETED_BY", length = 100)
	public String getCompletedBy()
	{
		return completedBy;
	}

	public void setCompletedBy(String completedBy)
	{
		this.completedBy = completedBy;
	}

	@Override
	public String toString()
	{
		// Prints only the id, which is null before the alert is saved, so no lazy reference is
		// loaded.
		return "Alert[" + getId() + "]";
	}
}
