package gov.va.med.pcmm.model.patient;

import gov.va.med.ciss.model.rpc.VistaDate;
import gov.va.med.pcmm.model.VistaDateConverter;
import gov.va.med.pcmm.model.lookup.SSNVerificationStatus;
import gov.va.med.pcmm.model.lookup.sds.Gender;
import gov.va.med.pcmm.persistence.AbstractPCMMPersistentWithVersion;
import gov.va.med.pcmm.util.StationsUtil;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.AttributeOverride;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Type;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A patient as known to MVI (identified by the ICN), with the patient's records in the VistA systems of
 * the stations (VistaPatient, one per three-digit station).
 */
@Entity
@Table(name = "PCMM_PATIENT", schema = "PCMM")
@AttributeOverride(name = "id", column = @Column(name = "PCMM_PATIENT_ID"))
public class Patient extends AbstractPCMMPersistentWithVersion<Patient>
{
	private static final long serialVersionUID = -2330211225839622813L;

	private String icn;
	private String firstName;
	private String middleName;
	private String lastName;
	private String prefix;
	private String suffix;
	/**
	 * The column holds at most nine characters.
	 */
	private String ssn;
	private VistaDate vistaBirthDate;
	private VistaDate vistaDeathDate;
	private String homeStationNumber;
	private String addressCity;
	private String addressState;
	private String phone;
	private Gender gender;
	private SSNVerificationStatus ssnVerificationStatus;
	/**
	 * Both flags are stored as Y or N in one-character non-null columns; a new patient starts with
	 * both false.
	 */
	private boolean roiSigned;
	private boolean sensitivePatient;
	/**
	 * Patient is the mappedBy side. A VistaPatient added to this set must also get
	 * setPatient(this), or its PCMM_PATIENT_ID is not written. Cascade ALL saves and deletes these
	 * records with the patient.
	 */
	private Set<VistaPatient> vistaPatients;

	/**
	 * @return the Integration Control Number, the patient's identity in MVI (a quasi ICN while an identity change is processed)
	 */
	@Column(name = "ICN", length = 50)
	public String getICN()
	{
		return icn;
	}

	public void setICN(String icn)
	{
		this.icn = icn;
	}

	@Column(name = "FIRST_NAME", length = 50)
	public String getFirstName()
	{
		return firstName;
	}

	public void setFirstName(String firstName)
	{
		this.firstName = firstName;
	}

	@Column(name = "MIDDLE_NAME", length = 50)
	public String getMiddleName()
	{
		return middleName;
	}

	public void setMiddleName(String middleName)
	{
		this.middleName = middleName;
	}

	@Column(name = "LAST_NAME", length = 50)
	public String getLastName()
	{
		return lastName;
	}

	public void setLastName(String lastName)
	{
		this.lastName = lastName;
	}

	@Column(name = "PREFIX", length = 20)
	public String getPrefix()
	{
		return prefix;
	}

	public void setPrefix(String prefix)
	{
		this.prefix = prefix;
	}

	@Column(name = "SUFFIX", length = 20)
	public String getSuffix()
	{
		return suffix;
	}

	public void setSuffix(String suffix)
	{
		this.suffix = suffix;
	}

	@Column(name = "SSN", length = 9)
	public String getSsn()
	{
		return ssn;
	}

	public void setSsn(String ssn)
	{
		this.ssn = ssn;
	}

	/**
	 * @return the date of birth as VistA gives it (FileMan date)
	 */
	@Convert(converter = VistaDateConverter.class)
	@Column(name = "VISTA_BIRTH_DATE", length = 20)
	public VistaDate getVistaBirthDate()
	{
		return vistaBirthDate;
	}

	public void setVistaBirthDate(VistaDate vistaBirthDate)
	{
		this.vistaBirthDate = vistaBirthDate;
	}

	/**
	 * @return the date of death as VistA gives it (FileMan date)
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
	 * @return the station of the patient's coordinating master of record (CMOR)
	 */
	@Column(name = "HOME_STATION_NUMBER", length = 10)
	public String getHomeStationNumber()
	{
		return homeStationNumber;
	}

	public void setHomeStationNumber(String homeStationNumber)
	{
		this.homeStationNumber = homeStationNumber;
	}

	@Column(name = "ADDRESS_CITY", length = 50)
	public String getAddressCity()
	{
		return addressCity;
	}

	public void setAddressCity(String addressCity)
	{
		this.addressCity = addressCity;
	}

	@Column(name = "ADDRESS_STATE", length = 50)
	public String getAddressState()
	{
		return addressState;
	}

	public void setAddressState(String addressState)
	{
		this.addressState = addressState;
	}

	@Column(name = "PHONE", length = 50)
	public String getPhone()
	{
		return phone;
	}

	public void setPhone(String phone)
	{
		this.phone = phone;
	}

	/**
	 * @return the ICN without its checksum (the part before the "V")
	 */
	@Transient
	public String getBaseICN()
	{
		// For example, "1234567890V123456" gives "1234567890". An ICN without a V is returned
		// whole, and null stays null.
		if (icn == null) {
			return null;
		}
		int v = icn.indexOf('V');
		return v < 0 ? icn : icn.substring(0, v);
	}

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "GENDER_ID")
	public Gender getGender()
	{
		return gender;
	}

	public void setGender(Gender gender)
	{
		this.gender = gender;
	}

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "PCM_STD_SSN_VERIFICATION_STATUS_ID")
	public SSNVerificationStatus getSsnVerificationStatus()
	{
		return ssnVerificationStatus;
	}

	public void setSsnVerificationStatus(SSNVerificationStatus ssnVerificationStatus)
	{
		this.ssnVerificationStatus = ssnVerificationStatus;
	}

	/**
	 * @return whether the patient signed a release of information
	 */
	@Column(name = "ROI_SIGNED_IND", length = 1, nullable = false)
	@Type(type = "yes_no")
	public boolean isRoiSigned()
	{
		return roiSigned;
	}

	public void setRoiSigned(boolean roiSigned)
	{
		this.roiSigned = roiSigned;
	}

	/**
	 * @return whether the patient's record is sensitive (restricted access)
	 */
	@Column(name = "SENSITIVE_PATIENT_IND", length = 1, nullable = false)
	@Type(type = "yes_no")
	public boolean isSensitivePatient()
	{
		return sensitivePatient;
	}

	public void setSensitivePatient(boolean sensitivePatient)
	{
		this.sensitivePatient = sensitivePatient;
	}

	/**
	 * @return the patient's records in the stations' VistA systems
	 */
	@OneToMany(mappedBy = "patient", fetch = FetchType.LAZY, cascade = CascadeType.ALL)
	@JsonIgnore
	public Set<VistaPatient> getVistaPatients()
	{
		// Created on first access so callers can add records without a null check. After
		// setVistaPatients(null), the next call returns a new empty set.
		if (vistaPatients == null) {
			vistaPatients = new HashSet<>();
		}
		return vistaPatients;
	}

	public void setVistaPatients(Set<VistaPatient> vistaPatients)
	{
		this.vistaPatients = vistaPatients;
	}

	/**
	 * @return the patient's record in the VistA system of the station (matched on the three-digit station), or null
	 */
	public VistaPatient getVistaPatientForStationNumber(String stationNumber)
	{
		// Records are compared by the three-digit form, so station numbers with the same
		// three-digit form find the same record. If several records share a station, the first one
		// the set yields is returned.
		String sta3n = StationsUtil.getThreeDigitStationNumber(stationNumber);
		for (VistaPatient vp : getVistaPatients()) {
			// A null three-digit station matches no record, not even one whose sta3n is null.
			if (sta3n != null && sta3n.equals(vp.getSta3n())) {
				return vp;
			}
		}
		return null;
	}

	/**
	 * @return first, middle and last name, e.g. "John A Smith"
	 */
	@Transient
	public String getDisplayName()
	{
		// Blank parts are skipped and the rest are trimmed; if all parts are blank the result is
		// "", never null.
		return join(" ", firstName, middleName, lastName);
	}

	/**
	 * @return last name, then first and middle name, e.g. "Smith, John A"
	 */
	@Transient
	public String getDisplayNameLastFirst()
	{
		String given = join(" ", firstName, middleName);
		// With no given names, only the last name is returned, with no comma. A null last name
		// becomes "", so only given names give ", John".
		return given.isEmpty() ? StringUtils.defaultString(lastName) : StringUtils.defaultString(lastName) + ", " + given;
	}

	/**
	 * @return the name, last first, and the last four digits of the SSN, e.g. "Smith, John A (1234)"
	 */
	@Transient
	public String getDisplayNameLastFirstAndSSNLast4()
	{
		String name = getDisplayNameLastFirst();
		// An SSN shorter than four characters adds no suffix. The last four are taken as stored,
		// so "123456789" gives "(6789)".
		if (ssn == null || ssn.length() < 4) {
			return name;
		}
		return name + " (" + ssn.substring(ssn.length() - 4) + ")";
	}

	private static String join(String separator, String... parts)
	{
		StringBuilder sb = new StringBuilder();
		for (String p : parts) {
			if (StringUtils.isNotBlank(p)) {
				// The separator goes only between kept parts, so ("John", " ", "Smith") gives
				// "John Smith".
				if (sb.length() > 0) {
					sb.append(separator);
				}
				sb.append(p.trim());
			}
		}
		return sb.toString();
	}

	@Override
	public String toString()
	{
		// Only the id and ICN are used, so printing does not load the lazy VistA records.
		return "Patient[" + getId() + ", " + getICN() + "]";
	}
}
