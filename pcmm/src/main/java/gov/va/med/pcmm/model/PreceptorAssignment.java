package gov.va.med.pcmm.model;

import gov.va.med.pcmm.model.staffAssignment.StaffAssignment;
import gov.va.med.pcmm.model.timeline.TimelineInterval;
import gov.va.med.pcmm.persistence.AbstractPCMMPersistentWithVersion;

import java.time.ZonedDateTime;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * A preceptor relationship on a team: the staff assignment of the preceptor (e.g. the primary care
 * provider) supervises the staff assignment of the preceptee (e.g. an associate provider) from the start
 * date (inclusive) to the end date (exclusive; null while open).
 */
@Entity
@Table(name = "PRECEPTOR_ASSIGNMENT", schema = "PCMM")
@AttributeOverride(name = "id", column = @Column(name = "PRECEPTOR_ASSIGNMENT_ID"))
public class PreceptorAssignment extends AbstractPCMMPersistentWithVersion<PreceptorAssignment> implements TimelineInterval
{
	private static final long serialVersionUID = 5046011003402281734L;

	/**
	 * Both sides are staff assignments; nothing here keeps them distinct.
	 */
	private StaffAssignment preceptor;
	private StaffAssignment preceptee;
	private ZonedDateTime startDate;
	private ZonedDateTime endDate;

	/**
	 * Lazy, like the preceptee: read within a session. Neither link may be null when saved.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "PRECEPTOR_TEAM_MEMBERSHIP_ID", nullable = false)
	public StaffAssignment getPreceptor()
	{
		return preceptor;
	}

	public void setPreceptor(StaffAssignment preceptor)
	{
		this.preceptor = preceptor;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "PRECEPTEE_TEAM_MEMBERSHIP_ID", nullable = false)
	public StaffAssignment getPreceptee()
	{
		return preceptee;
	}

	public void setPreceptee(StaffAssignment preceptee)
	{
		this.preceptee = preceptee;
	}

	/**
	 * Start inclusive, end exclusive: start day 1, end day 10 covers days 1 to 9.
	 */
	@Override
	@Column(name = "START_DATE")
	@Type(type = "persistentDateTime")
	public ZonedDateTime getStartDate()
	{
		return startDate;
	}

	public void setStartDate(ZonedDateTime startDate)
	{
		this.startDate = startDate;
	}

	/**
	 * Null while the relationship is open. The setters don't check that end follows start.
	 */
	@Override
	@Column(name = "END_DATE")
	@Type(type = "persistentDateTime")
	public ZonedDateTime getEndDate()
	{
		return endDate;
	}

	public void setEndDate(ZonedDateTime endDate)
	{
		this.endDate = endDate;
	}
}
