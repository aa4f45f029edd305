/*
 * A JPA mapped superclass that holds the persistent state shared by a patient's team assignment:
 * the patient, the team, its lifecycle dates, multi-PCP links and auto-inactivation data. The
 * database and JSON mappings sit on the getters, and Jackson writes only the getters marked
 * @JsonProperty. getCalculatedAssignmentStatus derives a display status from the care type, the
 * first encounter date, the multi-PCP status and the end date. Equality, hash code and ordering
 * all use the same core dates, the stored status, and the patient and team ids, so sorted sets
 * stay consistent with equals.
 */
package gov.va.med.pcmm.model.patientAssignment;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import gov.va.med.pcmm.model.Staff;
import gov.va.med.pcmm.model.lookup.AutoInactivateExtendReason;
import gov.va.med.pcmm.model.lookup.MultiPCPStatus;
import gov.va.med.pcmm.model.lookup.MultiPCPStatus.MultiPCPStatusType;
import gov.va.med.pcmm.model.lookup.PatientAssignmentStatus;
import gov.va.med.pcmm.model.lookup.PatientAssignmentStatus.PatientAssignmentStatusType;
import gov.va.med.pcmm.model.lookup.PatientUnassignmentStatusReason;
import gov.va.med.pcmm.model.multiPCP.MultiPCP;
import gov.va.med.pcmm.model.patient.Patient;
import gov.va.med.pcmm.model.team.Team;
import gov.va.med.pcmm.model.timeline.TimelineInterval;
import gov.va.med.pcmm.persistence.AbstractPCMMPersistentWithVersion;
import gov.va.med.pcmm.web.conversion.json.ZonedDateTimeSerializer;

import java.time.ZonedDateTime;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;
import javax.persistence.OneToMany;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.builder.CompareToBuilder;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.hibernate.annotations.BatchSize;
import org.hibernate.annotations.SortNatural;
import org.hibernate.annotations.Type;

@MappedSuperclass
@JsonAutoDetect(fieldVisibility=Visibility.NONE, getterVisibility=Visibility.NONE, isGetterVisibility=Visibility.NONE)
public abstract class AbstractPatientAssignment<T extends AbstractPatientAssignment<T>> extends AbstractPCMMPersistentWithVersion<T> 
	implements Comparable<T>, TimelineInterval {

	protected static final long serialVersionUID = 2486655890868018893L;
	
	/**
	 * Team and patient are required by bean validation, and only their ids, not the objects
	 * themselves, take part in equals, hashCode and compareTo.
	 */
	@NotNull
	protected Team team;
	@NotNull
	protected Patient patient;
	protected ZonedDateTime firstEncounterDate;
	protected ZonedDateTime startDate;
	protected ZonedDateTime requestedStartDate;
	protected ZonedDateTime endDate;
	protected PatientUnassignmentStatusReason unassignmentReason;
	/**
	 * Read this through getAssociatedPositions, which creates an empty TreeSet on first access.
	 * The field itself may still be null.
	 */
	protected SortedSet<PatientPositionAssignment> associatedPositions;
	protected String ien;
	protected ZonedDateTime autoInactivationDate;
	protected AutoInactivateExtendReason autoInactivationExtensionRequestReason;
	protected String autoInactivationExtensionRequestComment;
	protected ZonedDateTime lastEncounterDate;
	/**
	 * Kept in step with multiPCPStatus by setMultiPCP. Calling setMultiPCPStatus alone can leave
	 * the two out of step.
	 */
	protected MultiPCP multiPCP;
	protected MultiPCPStatus multiPCPStatus;
	protected Staff lastEncounterStaff;
	protected PatientAssignmentStatus assignmentStatus;
	protected String legacyAssignmentType;
	protected PatientAssignment massReassignPreviousPatientAssignment;
	@NotNull
	protected String sta3n;
	
	/**
	 * Checks for whether the assignment is active, or was active, and has not been canceled
	 * @return true if there is a first encounter date and the multi-PCP status is absent or APPROVED, false otherwise
	 */
	@Transient
	public boolean isOrWasEverActive() {
		// A missing multi-PCP status is allowed and counts the same as APPROVED in the test below.
		final MultiPCPStatus mps = getMultiPCPStatus();
		final MultiPCPStatusType type = mps==null ? null : mps.getLookupType();
		// For example, with a first encounter date and no status the result is true. With a first
		// encounter date and a status other than APPROVED it is false. With no first encounter
		// date it is false whatever the status.
		return getFirstEncounterDate() != null && (mps == null || type==MultiPCPStatusType.APPROVED);
	}	
	
	/**
	 * Requires a team with a care type, because getTeam().getCareType() is called without a null
	 * check. Non-primary-care teams ignore encounters and multi-PCP and look only at the end date.
	 * A primary-care assignment that was never active becomes CANCELED once it has an end date and
	 * is PENDING until then. Example: primary care, no first encounter, end date set gives
	 * CANCELED.
	 */
	@Transient
	@JsonProperty
	/**
	 * Derives the display assignment status 
	 */
	public PatientAssignmentStatusType getCalculatedAssignmentStatus() {
		if (!getTeam().getCareType().isPrimaryCare()) {
			return getEndDate() != null ? PatientAssignmentStatusType.INACTIVE : PatientAssignmentStatusType.ACTIVE;
		}

		if (isOrWasEverActive()) {
			return getEndDate() != null ? PatientAssignmentStatusType.INACTIVE : PatientAssignmentStatusType.ACTIVE;
		} 

		return getEndDate() != null ? PatientAssignmentStatusType.CANCELED : PatientAssignmentStatusType.PENDING;
	}
	
	/**
	 * Sets requested and start dates to the passed in date
	 * @param startDate
	 */
	public void setRequestedAndStartDates(final ZonedDateTime startDate) {
		// Both fields receive the same instance, so the requested start and the effective start
		// match until one of them is set separately.
		this.startDate = startDate;
		this.requestedStartDate = startDate;
	}
	
	/**
	 * Sets first encounter and start dates to the passed in date
	 * @param firstEncounterDate
	 */
	public void setFirstEncounterAndStartDates(final ZonedDateTime firstEncounterDate) {
		// The start date follows the first encounter date, so an assignment that becomes active
		// starts on the day of its first encounter.
		this.firstEncounterDate = firstEncounterDate;
		this.startDate = this.firstEncounterDate;
	}
	
	/**
	 * Leaves out the encounter dates, the multi-PCP fields and the auto-inactivation fields. Two
	 * assignments differing only in those are equal. Patient and team are compared by id.
	 */
	@Override
	protected boolean requiredEquals(final T o) {
		return new EqualsBuilder()
			.append(getStartDate(),  o.getStartDate())
			.append(getRequestedStartDate(),  o.getRequestedStartDate())
			.append(getEndDate(),  o.getEndDate())
			.append(getAssignmentStatus(),  o.getAssignmentStatus())
			.append(nullSafeGetId(getPatient()),  nullSafeGetId(o.getPatient()))
			.append(nullSafeGetId(getTeam()),  nullSafeGetId(o.getTeam()))
			.isEquals();
	}

	/**
	 * Uses exactly the fields compared in requiredEquals, so equal objects always produce equal
	 * hash codes.
	 */
	@Override
	protected int requiredHashCode() {
		return new HashCodeBuilder()
			.append(getStartDate())
			.append(getRequestedStartDate())
			.append(getEndDate())
			.append(getAssignmentStatus())
			.append(nullSafeGetId(getPatient())) 
			.append(nullSafeGetId(getTeam()))
			.toHashCode();
	}
	
	/**
	 * Returns 0 only when equals holds. Otherwise it orders by start date, then requested start
	 * date, then patient id, then team id. CompareToBuilder places nulls before non-null values.
	 * Any tie on those four keys, such as two assignments differing only in end date, yields -1
	 * rather than 0, so a sorted set keeps both entries.
	 */
	@Override
	public int compareTo(final T o) {
		if (equals(o)) return 0;
		return new CompareToBuilder()
			.append(getStartDate(),  o.getStartDate())
			.append(getRequestedStartDate(),  o.getRequestedStartDate())
			.append(nullSafeGetId(getPatient()),  nullSafeGetId(o.getPatient()))
			.append(nullSafeGetId(getTeam()),  nullSafeGetId(o.getTeam()))
			.toComparison() > 0 ? 1 : -1;
	}

	@Override
	public String toString() {
		// Lists the patient, the team and the four main dates, but not the end date or the status.
		return getClass().getSimpleName() + ": patient=" + getPatient() + ", team=" + getTeam() + 
				", reqStart=" + getRequestedStartDate() + ", start=" + getStartDate() +
				", firstEnc=" + getFirstEncounterDate() + ", lastEnc=" + getLastEncounterDate();
	}
	
	/**
	 * Overrides a getter declared in a supertype. The value is stored in START_DATE through the
	 * persistentDateTime type and written to JSON by ZonedDateTimeSerializer.
	 */
	@Override
	@Column(name = "START_DATE")
	@Type(type="persistentDateTime")
	@JsonSerialize(using=ZonedDateTimeSerializer.class)
	@JsonProperty
	public ZonedDateTime getStartDate() {
		return startDate;
	}

	public void setStartDate(ZonedDateTime startDate) {
		this.startDate = startDate;
	}

	@Column(name = "REQUESTED_START_DATE")
	@Type(type="persistentDateTime")
	@JsonSerialize(using=ZonedDateTimeSerializer.class)
	@JsonProperty
	public ZonedDateTime getRequestedStartDate() {
		return requestedStartDate;
	}

	public void setRequestedStartDate(ZonedDateTime requestedStartDate) {
		this.requestedStartDate = requestedStartDate;
	}

	/**
	 * Together with the first encounter date, a non-null end date decides between INACTIVE,
	 * CANCELED, ACTIVE and PENDING in getCalculatedAssignmentStatus.
	 */
	@Override
	@Column(name = "END_DATE")
	@Type(type="persistentDateTime")
	@JsonSerialize(using=ZonedDateTimeSerializer.class)
	@JsonProperty
	public ZonedDateTime getEndDate() {
		return endDate;
	}

	public void setEndDate(ZonedDateTime endDate) {
		this.endDate = endDate;
	}

	@Column(name = "AUTO_INACTIVATION_DATE")
	@Type(type="persistentDateTime")
	@JsonSerialize(using=ZonedDateTimeSerializer.class)
	@JsonProperty
	public ZonedDateTime getAutoInactivationDate() {
		return autoInactivationDate;
	}
	
	public void setAutoInactivationDate(ZonedDateTime autoInactivationDate) {
		this.autoInactivationDate = autoInactivationDate;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "PCM_STD_AUTO_INACTIVATION_EXTEND_REASON_ID")
	public AutoInactivateExtendReason getAutoInactivationExtensionRequestReason() {
		return autoInactivationExtensionRequestReason;
	}
	
	public void setAutoInactivationExtensionRequestReason(AutoInactivateExtendReason autoInactivationExtensionRequestReason) {
		this.autoInactivationExtensionRequestReason = autoInactivationExtensionRequestReason;
	}
	
	/**
	 * The join column is neither insertable nor updatable, so values set through
	 * setAssignmentStatus are never written to the database. Even so, the status still takes part
	 * in equals and hashCode.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "PCM_STD_TEAM_PATIENT_ASSIGN_STATUS_ID", insertable=false, updatable=false)
	@JsonProperty
	public PatientAssignmentStatus getAssignmentStatus() {
		return assignmentStatus;
	}

	public void setAssignmentStatus(PatientAssignmentStatus assignmentStatus) {
		this.assignmentStatus = assignmentStatus;
	}

	@Column(name = "AUTO_INACTIVATION_EXT_REC_COMMENT")
	public String getAutoInactivationExtensionRequestComment() {
		return autoInactivationExtensionRequestComment;
	}

	public void setAutoInactivationExtensionRequestComment(String autoInactivationExtensionRequestComment) {
		this.autoInactivationExtensionRequestComment = autoInactivationExtensionRequestComment;
	}
	
	@Column(name = "FIRST_ENCOUNTER_DATE")
	@Type(type="persistentDateTime")
	@JsonSerialize(using=ZonedDateTimeSerializer.class)
	@JsonProperty
	public ZonedDateTime getFirstEncounterDate() {
		return firstEncounterDate;
	}

	public void setFirstEncounterDate(ZonedDateTime firstEncounterDate) {
		this.firstEncounterDate = firstEncounterDate;
	}

	@Column(name = "LAST_ENCOUNTER_DATE")
	@Type(type="persistentDateTime")
	@JsonSerialize(using=ZonedDateTimeSerializer.class)
	@JsonProperty
	public ZonedDateTime getLastEncounterDate() {
		return lastEncounterDate;
	}

	public void setLastEncounterDate(ZonedDateTime lastEncounterDate) {
		this.lastEncounterDate = lastEncounterDate;
	}
	
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "LAST_ENCOUNTER_STAFF_ID")
	@JsonProperty
	public Staff getLastEncounterStaff() {
		return lastEncounterStaff;
	}

	public void setLastEncounterStaff(Staff lastEncounterStaff) {
		this.lastEncounterStaff = lastEncounterStaff;
	}
	
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "PCM_STD_PATIENT_UNASSIGN_REASON_ID")
	@JsonProperty
	public PatientUnassignmentStatusReason getUnassignmentReason() {
		return unassignmentReason;
	}
	
	public void setUnassignmentReason(PatientUnassignmentStatusReason unassignmentReason) {
		this.unassignmentReason = unassignmentReason;
	}
	
	/**
	 * With cascade ALL and orphanRemoval, removing a position from this set deletes that row when
	 * the entity is flushed. The set is kept in natural order, and lazy loads are batched for up
	 * to 1500 owners.
	 */
	@OneToMany(mappedBy="patientAssignment", fetch = FetchType.LAZY, cascade=CascadeType.ALL, orphanRemoval = true)
	@SortNatural
	@BatchSize(size=1500)
	public SortedSet<PatientPositionAssignment> getAssociatedPositions() {
		if (associatedPositions == null) {
			associatedPositions = new TreeSet<PatientPositionAssignment>();
		}
		return associatedPositions;
	}
	
	/**
	 * On a managed entity, change the returned set in place instead of replacing it, because
	 * Hibernate tracks orphan removal on the collection instance it loaded.
	 */
	public void setAssociatedPositions(SortedSet<PatientPositionAssignment> associatedPositions) {
		this.associatedPositions = associatedPositions;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "TEAM_ID")
	@JsonProperty
	public Team getTeam() {
		return team;
	}

	public void setTeam(Team team) {
		this.team = team;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "PCMM_PATIENT_ID")
	@JsonProperty
	public Patient getPatient() {
		return patient;
	}

	public void setPatient(Patient patient) {
		this.patient = patient;
	}
	
	/**
	 * Mapped as neither insertable nor updatable, so the value is read from the database only and
	 * the setter never persists it.
	 */
	@Column(name="IEN", length=30, insertable=false, updatable=false)
	public String getIen() {
		return ien;
	}
	
	public void setIen(String ien) {
		this.ien = ien;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "MULTI_PCP_ID")
	public MultiPCP getMultiPCP() {
		return multiPCP;
	}
	
	/**
	 * Copies the status from the linked multi-PCP record, and a null multiPCP clears the status
	 * too. This keeps isOrWasEverActive consistent with the link.
	 */
	public void setMultiPCP(MultiPCP multiPCP) {
		this.multiPCP = multiPCP;
		this.setMultiPCPStatus(multiPCP == null ? null : multiPCP.getStatus());
	}
	
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "PCM_STD_MULTIPCP_STATUS_ID")
	public MultiPCPStatus getMultiPCPStatus() {
		return multiPCPStatus;
	}
	
	/**
	 * Sets the status without touching multiPCP. isOrWasEverActive reads this field directly.
	 */
	public void setMultiPCPStatus(MultiPCPStatus multiPCPStatus) {
		this.multiPCPStatus = multiPCPStatus;
	}
	
	/**
	 * Like ien, this column is read-only from the entity's side.
	 */
	@Column(name="LEGACY_ASSIGNMENT_TYPE", length=50, insertable=false, updatable=false)
	public String getLegacyAssignmentType() {
		return legacyAssignmentType;
	}
	
	public void setLegacyAssignmentType(String legacyAssignmentType) {
		this.legacyAssignmentType = legacyAssignmentType;
	}
	
	/**
	 * Links to the assignment that a mass reassignment moved the patient from, typed as the
	 * concrete PatientAssignment.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "MASS_REASSIGN_PREV_TEAM_PATIENT_ASSIGN_ID")
	public PatientAssignment getMassReassignPreviousPatientAssignment() {
		return massReassignPreviousPatientAssignment;
	}

	public void setMassReassignPreviousPatientAssignment(PatientAssignment massReassignPreviousPatientAssignment) {
		this.massReassignPreviousPatientAssignment = massReassignPreviousPatientAssignment;
	}
	
	public String getSta3n() {
		return sta3n;
	}

	public void setSta3n(String sta3n) {
		this.sta3n = sta3n;
	}
}
