package gov.va.med.pcmm.model.patient;

import gov.va.med.ciss.model.rpc.VistaDate;
import gov.va.med.pcmm.model.VistaDateConverter;
import gov.va.med.ciss.service.mvi.hl7v3.client.transferObjects.PatientTraitsAndCorrIDsContainer.RegistrationStatusType;
import gov.va.med.pcmm.model.lookup.sds.Institution;
import gov.va.med.pcmm.persistence.AbstractPCMMPersistentWithVersion;

import java.time.ZonedDateTime;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A patient's record in the VistA system of a station (three-digit station number): the DFN there, and the
 * CPRS header text PCMM keeps in step with the patient's assignments.
 */
@Entity
@Table(name = "VISTA_PATIENT", schema = "PCMM")
@AttributeOverride(name = "id", column = @Column(name = "VISTA_PATIENT_ID"))
public class VistaPatient extends AbstractPCMMPersistentWithVersion<VistaPatient>
{
	private static final long serialVersionUID = -6096713656311908282L;

	private Patient patient;
	private String dfn;
	/**
	 * Null except at EHR stations whose patients had a VistA DFN before the move.
	 */
	private String dfnOriginal;
	private Institution institution;
	private String sta3n;
	/**
	 * This is kept per station and separate from the date of death on Patient.
	 */
	private VistaDate vistaDeathDate;
	private RegistrationStatusType registrationStatus;
	private String cprsHeaderLine;
	/**
	 * A new record starts false, so no header is written until something sets this flag.
	 */
	private boolean cprsHeaderLineSynchronizationNeeded;
	private ZonedDateTime cprsHeaderLastSynchronizedDate;

	/**
	 * Both this link and Patient's set of VistaPatients are left out of JSON, so serializing
	 * either side neither loops back nor loads the other.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "PCMM_PATIENT_ID", nullable = false)
	@JsonIgnore
	public Patient getPatient()
	{
		return patient;
	}

	public void setPatient(Patient patient)
	{
		this.patient = patient;
	}

	/**
	 * @return the patient's internal entry number in the station's VistA (at EHR stations, the EDIPI)
	 */
	@Column(name = "DFN", length = 30, nullable = false)
	public String getDfn()
	{
		return dfn;
	}

	public void setDfn(String dfn)
	{
		this.dfn = dfn;
	}

	/**
	 * @return the VistA DFN the patient had at an EHR station before it moved to the EHR, or null
	 */
	@Column(name = "DFN_ORIGINAL", length = 30)
	public String getDfnOriginal()
	{
		return dfnOriginal;
	}

	public void setDfnOriginal(String dfnOriginal)
	{
		this.dfnOriginal = dfnOriginal;
	}

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "VA_INSTITUTION_ID", nullable = false)
	public Institution getInstitution()
	{
		return institution;
	}

	public void setInstitution(Institution institution)
	{
		this.institution = institution;
	}

	/**
	 * Sets the institution and the three-digit station number from it.
	 */
	public void setInstitutionAndSta3n(Institution institution)
	{
		// Keeps sta3n equal to the institution's value; setInstitution alone leaves sta3n
		// unchanged. A null institution nulls both, though both columns are declared non-null.
		setInstitution(institution);
		setSta3n(institution == null ? null : institution.getSta3n());
	}

	@Column(name = "STA3N", length = 3, nullable = false)
	public String getSta3n()
	{
		return sta3n;
	}

	public void setSta3n(String sta3n)
	{
		this.sta3n = sta3n;
	}

	/**
	 * @return the date of death as the station's VistA gives it (FileMan date)
	 */
	@Convert(converter = VistaDateConverter.class)
	@Column(name = "VISTA_DEATH_DATE", length = 20)
	public VistaDate getVistaDeathDate()
	{
		return vistaDeathDate;
	}

	public void setVistaDeathDate(VistaDate vistaDeathDate)
	{
		this.vistaDeathDate = vistaDeathDate;
	}

	/**
	 * @return whether the station's interest in the patient is registered with MVI
	 */
	@Column(name = "MVI_REGISTRATION_STATUS", length = 20)
	@Enumerated(EnumType.STRING)
	public RegistrationStatusType getRegistrationStatus()
	{
		return registrationStatus;
	}

	public void setRegistrationStatus(RegistrationStatusType registrationStatus)
	{
		this.registrationStatus = registrationStatus;
	}

	/**
	 * @return the CPRS header text last written to VistA
	 */
	@Column(name = "CPRS_HEADER_LINE", length = 1000)
	public String getCprsHeaderLine()
	{
		return cprsHeaderLine;
	}

	public void setCprsHeaderLine(String cprsHeaderLine)
	{
		this.cprsHeaderLine = cprsHeaderLine;
	}

	/**
	 * @return whether the CPRS header text must be computed and written to VistA again
	 */
	@Column(name = "CPRS_HEADER_SYNC_NEEDED_IND", length = 1, nullable = false)
	@Type(type = "yes_no")
	public boolean isCprsHeaderLineSynchronizationNeeded()
	{
		return cprsHeaderLineSynchronizationNeeded;
	}

	public void setCprsHeaderLineSynchronizationNeeded(boolean cprsHeaderLineSynchronizationNeeded)
	{
		this.cprsHeaderLineSynchronizationNeeded = cprsHeaderLineSynchronizationNeeded;
	}

	@Column(name = "CPRS_HEADER_LAST_SYNC_DATE")
	@Type(type = "persistentDateTime")
	public ZonedDateTime getCprsHeaderLastSynchronizedDate()
	{
		return cprsHeaderLastSynchronizedDate;
	}

	public void setCprsHeaderLastSynchronizedDate(ZonedDateTime cprsHeaderLastSynchronizedDate)
	{
		this.cprsHeaderLastSynchronizedDate = cprsHeaderLastSynchronizedDate;
	}

	@Override
	public String toString()
	{
		// Uses only columns of this row, so printing does not load the lazy patient.
		return "VistaPatient[" + getId() + ", " + getSta3n() + "/" + getDfn() + "]";
	}
}
