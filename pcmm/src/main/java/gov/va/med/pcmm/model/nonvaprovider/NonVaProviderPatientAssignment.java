/*
 * Maps a row of PCMM.NON_VA_PROVIDER_PATIENT_ASSIGN: a patient's provider outside the VA at a
 * station. Each row has a required category and specialty, a free-text provider name, and start
 * and end dates that the TimelineInterval getters expose. The patient is loaded lazily, while the
 * station and lookups are loaded eagerly. compareTo orders assignments in time so they can be
 * sorted or kept in sorted sets.
 */
package gov.va.med.pcmm.model.nonvaprovider;

import gov.va.med.pcmm.model.lookup.NonVaProviderCategory;
import gov.va.med.pcmm.model.lookup.NonVaProviderSpecialty;
import gov.va.med.pcmm.model.lookup.sds.Institution;
import gov.va.med.pcmm.model.patient.Patient;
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

/**
 * A patient's provider outside the VA teams (category, specialty, provider name) recorded at a station,
 * from the start date (inclusive) to the end date (exclusive; null while open).
 */
@Entity
@Table(name = "NON_VA_PROVIDER_PATIENT_ASSIGN", schema = "PCMM")
@AttributeOverride(name = "id", column = @Column(name = "NON_VA_PROVIDER_PATIENT_ASSIGN_ID"))
public class NonVaProviderPatientAssignment extends AbstractPCMMPersistentWithVersion<NonVaProviderPatientAssignment>
	implements TimelineInterval, Comparable<NonVaProviderPatientAssignment>
{
	private static final long serialVersionUID = -2586049718385283641L;

	private Patient patient;
	private Institution institution;
	private NonVaProviderCategory category;
	private NonVaProviderSpecialty specialty;
	private String providerName;
	private ZonedDateTime startDate;
	private ZonedDateTime endDate;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "PCMM_PATIENT_ID", nullable = false)
	public Patient getPatient()
	{
		return patient;
	}

	public void setPatient(Patient patient)
	{
		this.patient = patient;
	}

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "VA_INSTITUTION_ID")
	public Institution getInstitution()
	{
		return institution;
	}

	public void setInstitution(Institution institution)
	{
		this.institution = institution;
	}

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "PCM_STD_NON_VA_PROVIDER_CATEGORY_ID", nullable = false)
	public NonVaProviderCategory getCategory()
	{
		return category;
	}

	public void setCategory(NonVaProviderCategory category)
	{
		this.category = category;
	}

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "PCM_STD_NON_VA_PROVIDER_SPECIALTY_ID", nullable = false)
	public NonVaProviderSpecialty getSpecialty()
	{
		return specialty;
	}

	public void setSpecialty(NonVaProviderSpecialty specialty)
	{
		this.specialty = specialty;
	}

	@Column(name = "PROVIDER_NAME", length = 200)
	public String getProviderName()
	{
		return providerName;
	}

	public void setProviderName(String providerName)
	{
		this.providerName = providerName;
	}

	/**
	 * This getter implements TimelineInterval. The column accepts null, so an assignment may have
	 * no start date.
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

	/**
	 * Assignments sort by start date, then by id.
	 */
	@Override
	public int compareTo(NonVaProviderPatientAssignment o)
	{
		// The same instance compares as 0 here, so the identity-hash step below is reached only
		// for two distinct objects.
		if (this == o) {
			return 0;
		}
		// Assignments are ordered by start date first, with a null date before any date, then by
		// id, with a null (unsaved) id first. For example, two assignments that start on the same
		// day with ids 3 and 9 put 3 first.
		int c = new CompareToBuilder()
			.append(getStartDate(), o.getStartDate())
			.append(getId(), o.getId())
			.toComparison();
		// Distinct objects with equal start date and id, such as two unsaved assignments starting
		// the same day, are split by identity hash so a sorted set keeps both. Their relative
		// order is arbitrary but stays fixed while both objects exist.
		return c != 0 ? c : Integer.compare(System.identityHashCode(this), System.identityHashCode(o));
	}
}
