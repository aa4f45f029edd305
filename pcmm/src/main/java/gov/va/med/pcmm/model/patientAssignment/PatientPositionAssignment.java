/*
 * Maps one row that links a patient's team assignment to a team position over a span of dates,
 * plus the three-digit station of the row. Start and end dates come through the TimelineInterval
 * getters, so timeline code can treat these rows like other intervals. The natural order lets
 * sorted sets hold a patient's position assignments in start order.
 */
package gov.va.med.pcmm.model.patientAssignment;

import gov.va.med.pcmm.model.position.Position;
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

import org.apache.commons.lang3.builder.CompareToBuilder;
import org.hibernate.annotations.Type;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * The assignment of a patient (through the patient's team assignment) to a position of the team, from the
 * start date (inclusive) to the end date (exclusive; null while open).
 */
@Entity
@Table(name = "TEAM_PATIENT_POSITION_ASSIGN", schema = "PCMM")
@AttributeOverride(name = "id", column = @Column(name = "TEAM_PATIENT_POSITION_ASSIGN_ID"))
public class PatientPositionAssignment extends AbstractPCMMPersistentWithVersion<PatientPositionAssignment>
	implements TimelineInterval, Comparable<PatientPositionAssignment>
{
	private static final long serialVersionUID = -1393009151924017049L;

	/**
	 * Lazy and required; JSON output skips it, so serializing a position assignment does not pull
	 * in the patient assignment.
	 */
	private PatientAssignment patientAssignment;
	/**
	 * Lazy and required: every position assignment must name a position before it is saved.
	 */
	private Position position;
	private ZonedDateTime startDate;
	private ZonedDateTime endDate;
	private String sta3n;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "TEAM_PATIENT_ASSIGN_ID", nullable = false)
	@JsonIgnore
	public PatientAssignment getPatientAssignment()
	{
		return patientAssignment;
	}

	public void setPatientAssignment(PatientAssignment patientAssignment)
	{
		this.patientAssignment = patientAssignment;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "TEAM_POSITION_ID", nullable = false)
	public Position getPosition()
	{
		return position;
	}

	public void setPosition(Position position)
	{
		this.position = position;
	}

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

	@Column(name = "STA3N", length = 3)
	public String getSta3n()
	{
		return sta3n;
	}

	public void setSta3n(String sta3n)
	{
		this.sta3n = sta3n;
	}

	/**
	 * Position assignments sort by start date, then position, then id.
	 */
	@Override
	public int compareTo(PatientPositionAssignment o)
	{
		// Only the same instance short-circuits to 0; two distinct objects for one row go on to
		// the field comparison.
		if (this == o) {
			return 0;
		}
		// Sorts ascending by start date, then by the position's id, then by this row's id, and a
		// null start date sorts before any set one. For example, two assignments starting together
		// on positions 3 and 5 put position 3 first.
		int c = new CompareToBuilder()
			.append(getStartDate(), o.getStartDate())
			.append(nullSafeGetId(getPosition()), nullSafeGetId(o.getPosition()))
			.append(getId(), o.getId())
			.toComparison();
		// Distinct objects equal on every field, such as two unsaved rows for one position, still
		// get a non-zero result, so a sorted set keeps both.
		return c != 0 ? c : Integer.compare(System.identityHashCode(this), System.identityHashCode(o));
	}
}
