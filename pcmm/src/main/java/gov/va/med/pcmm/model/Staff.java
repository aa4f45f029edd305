/*
 * Maps one row of PCMM.STAFF, a staff record whose fields are copied from VistA or the EHR. It has
 * plain getters and setters plus computed name forms marked @Transient, so those are not columns.
 * The two lookups, institution and person class, are fetched eagerly with each staff row. All
 * three display-name methods build their text from the first, middle and last names, two of them
 * through one helper that drops blank parts. isEqualsComparingAllFields compares two records field
 * by field, comparing the lookups by key rather than by instance.
 */
package gov.va.med.pcmm.model;

import gov.va.med.ciss.model.rpc.VistaDate;
import gov.va.med.pcmm.model.lookup.sds.Institution;
import gov.va.med.pcmm.model.lookup.sds.PersonClass;
import gov.va.med.pcmm.persistence.AbstractPCMMPersistentWithVersion;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.hibernate.annotations.Type;

/**
 * A staff member (provider) of a station, as read from VistA or the EHR: names, identifiers, person class,
 * contact details, and whether still active.
 */
@Entity
@Table(name = "STAFF", schema = "PCMM")
@AttributeOverride(name = "id", column = @Column(name = "STAFF_ID"))
public class Staff extends AbstractPCMMPersistentWithVersion<Staff>
{
	private static final long serialVersionUID = -4470862549826104612L;

	/**
	 * These fields are all compared in isEqualsComparingAllFields; a new field needs a line there
	 * too, or a change to it goes unnoticed by that comparison.
	 */
	private String ien;
	private String staffIENOriginal;
	private Long cernerId;
	private String sta3n;
	private String firstName;
	private String middleName;
	private String lastName;
	private String vistaFullName;
	private String ssn;
	private VistaDate vistaBirthDate;
	private VistaDate vistaTerminationDate;
	private String title;
	private String addressLine1;
	private String addressLine2;
	private String addressLine3;
	private String city;
	private String state;
	private String zip;
	private String phoneNumber;
	private String beeperNumber;
	private String emailAddress;
	private Institution institution;
	private PersonClass personClass;
	/**
	 * A new Staff is active until set otherwise, and since the column is not nullable, the flag
	 * always has a value to store.
	 */
	private boolean active = true;

	/**
	 * @return the staff member's internal entry number in VistA (at EHR stations, the EDIPI)
	 */
	@Column(name = "IEN", length = 30)
	public String getIen()
	{
		return ien;
	}

	public void setIen(String ien)
	{
		this.ien = ien;
	}

	/**
	 * @return the IEN the staff member had before it changed ("N/A" for staff first found in the EHR)
	 */
	@Column(name = "STAFF_IEN_ORIGINAL", length = 30)
	public String getStaffIENOriginal()
	{
		return staffIENOriginal;
	}

	public void setStaffIENOriginal(String staffIENOriginal)
	{
		this.staffIENOriginal = staffIENOriginal;
	}

	/**
	 * @return the staff member's person id in the EHR (Cerner), at EHR stations
	 */
	@Column(name = "CERNER_ID")
	public Long getCernerId()
	{
		return cernerId;
	}

	public void setCernerId(Long cernerId)
	{
		this.cernerId = cernerId;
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

	/**
	 * @return the full name as VistA spells it (LAST,FIRST MIDDLE)
	 */
	@Column(name = "VISTA_FULL_NAME", length = 100)
	public String getVistaFullName()
	{
		return vistaFullName;
	}

	public void setVistaFullName(String vistaFullName)
	{
		this.vistaFullName = vistaFullName;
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
		// Goes through VistaDateConverter on read and write; the termination date below is handled
		// the same way.
		return vistaBirthDate;
	}

	public void setVistaBirthDate(VistaDate vistaBirthDate)
	{
		this.vistaBirthDate = vistaBirthDate;
	}

	/**
	 * @return the termination date as VistA gives it (FileMan date)
	 */
	@Convert(converter = VistaDateConverter.class)
	@Column(name = "VISTA_TERMINATION_DATE", length = 20)
	public VistaDate getVistaTerminationDate()
	{
		return vistaTerminationDate;
	}

	public void setVistaTerminationDate(VistaDate vistaTerminationDate)
	{
		this.vistaTerminationDate = vistaTerminationDate;
	}

	@Column(name = "TITLE", length = 100)
	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	@Column(name = "ADDRESS_LINE1", length = 100)
	public String getAddressLine1()
	{
		return addressLine1;
	}

	public void setAddressLine1(String addressLine1)
	{
		this.addressLine1 = addressLine1;
	}

	@Column(name = "ADDRESS_LINE2", length = 100)
	public String getAddressLine2()
	{
		return addressLine2;
	}

	public void setAddressLine2(String addressLine2)
	{
		this.addressLine2 = addressLine2;
	}

	@Column(name = "ADDRESS_LINE3", length = 100)
	public String getAddressLine3()
	{
		return addressLine3;
	}

	public void setAddressLine3(String addressLine3)
	{
		this.addressLine3 = addressLine3;
	}

	@Column(name = "CITY", length = 50)
	public String getCity()
	{
		return city;
	}

	public void setCity(String city)
	{
		this.city = city;
	}

	@Column(name = "STATE", length = 50)
	public String getState()
	{
		return state;
	}

	public void setState(String state)
	{
		this.state = state;
	}

	@Column(name = "ZIP", length = 20)
	public String getZip()
	{
		return zip;
	}

	public void setZip(String zip)
	{
		this.zip = zip;
	}

	@Column(name = "PHONE_NUMBER", length = 50)
	public String getPhoneNumber()
	{
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber)
	{
		this.phoneNumber = phoneNumber;
	}

	@Column(name = "BEEPER_NUMBER", length = 50)
	public String getBeeperNumber()
	{
		return beeperNumber;
	}

	public void setBeeperNumber(String beeperNumber)
	{
		this.beeperNumber = beeperNumber;
	}

	@Column(name = "EMAIL_ADDRESS", length = 100)
	public String getEmailAddress()
	{
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress)
	{
		this.emailAddress = emailAddress;
	}

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "VA_INSTITUTION_ID")
	public Institution getInstitution()
	{
		// Eager, like the person class below: both lookups are fetched with every staff row, and
		// either join column may be null.
		return institution;
	}

	public void setInstitution(Institution institution)
	{
		this.institution = institution;
	}

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "PERSON_CLASS_ID")
	public PersonClass getPersonClass()
	{
		return personClass;
	}

	public void setPersonClass(PersonClass personClass)
	{
		this.personClass = personClass;
	}

	@Column(name = "ACTIVE_IND", length = 1, nullable = false)
	@Type(type = "yes_no")
	public boolean isActive()
	{
		// The yes_no type stores true as 'Y' and false as 'N' in the one-character column.
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	/**
	 * @return first, middle and last name, e.g. "John A Smith"
	 */
	@Transient
	public String getDisplayName()
	{
		// Blank names are skipped rather than left as double spaces: first "John", middle null and
		// last "Smith" give "John Smith"; all three blank give an empty string.
		return join(" ", firstName, middleName, lastName);
	}

	/**
	 * @return last name, then first and middle name, e.g. "Smith, John A"
	 */
	@Transient
	public String getDisplayNameLastFirst()
	{
		// Given names are joined first so the comma is added only when one exists. Last "Smith",
		// first "John" and middle "A" give "Smith, John A"; with no given names the result is just
		// "Smith", and with no names at all it is "".
		String given = join(" ", firstName, middleName);
		return given.isEmpty() ? StringUtils.defaultString(lastName) : StringUtils.defaultString(lastName) + ", " + given;
	}

	/**
	 * @return the name as CPRS shows it, short form: LAST,FIRST in capitals, e.g. "SMITH,JOHN"
	 */
	@Transient
	public String getDisplayNameCPRSFormatShort()
	{
		// defaultString turns a null last name into "", so the result is never null.
		String last = StringUtils.upperCase(StringUtils.defaultString(lastName));
		// Only a null first name drops the comma; an empty one still adds it, giving "SMITH,". The
		// first name is not trimmed here, unlike in join.
		return firstName == null ? last : last + "," + StringUtils.upperCase(firstName);
	}

	/**
	 * Parts that are null, empty or whitespace only are dropped; the rest are trimmed, and the
	 * separator goes only between kept parts: (" ", " John ", null, "A") gives "John A".
	 */
	private static String join(String separator, String... parts)
	{
		StringBuilder sb = new StringBuilder();
		for (String p : parts) {
			if (StringUtils.isNotBlank(p)) {
				if (sb.length() > 0) {
					sb.append(separator);
				}
				sb.append(p.trim());
			}
		}
		return sb.toString();
	}

	/**
	 * @return whether every field read from VistA or the EHR is the same in both (the id and record columns aside)
	 */
	public boolean isEqualsComparingAllFields(Staff o)
	{
		// A null argument counts as different, never as equal.
		if (o == null) {
			return false;
		}
		// EqualsBuilder treats two nulls as equal and stops comparing once a pair differs. The
		// institution is compared by id and the person class by VA code, so two instances of the
		// same lookup row count as equal.
		return new EqualsBuilder()
			.append(getIen(), o.getIen())
			.append(getStaffIENOriginal(), o.getStaffIENOriginal())
			.append(getCernerId(), o.getCernerId())
			.append(getSta3n(), o.getSta3n())
			.append(getFirstName(), o.getFirstName())
			.append(getMiddleName(), o.getMiddleName())
			.append(getLastName(), o.getLastName())
			.append(getVistaFullName(), o.getVistaFullName())
			.append(getSsn(), o.getSsn())
			.append(getVistaBirthDate(), o.getVistaBirthDate())
			.append(getVistaTerminationDate(), o.getVistaTerminationDate())
			.append(getTitle(), o.getTitle())
			.append(getAddressLine1(), o.getAddressLine1())
			.append(getAddressLine2(), o.getAddressLine2())
			.append(getAddressLine3(), o.getAddressLine3())
			.append(getCity(), o.getCity())
			.append(getState(), o.getState())
			.append(getZip(), o.getZip())
			.append(getPhoneNumber(), o.getPhoneNumber())
			.append(getBeeperNumber(), o.getBeeperNumber())
			.append(getEmailAddress(), o.getEmailAddress())
			.append(getInstitution() == null ? null : getInstitution().getId(), o.getInstitution() == null ? null : o.getInstitution().getId())
			.append(getPersonClass() == null ? null : getPersonClass().getVaCode(), o.getPersonClass() == null ? null : o.getPersonClass().getVaCode())
			.append(isActive(), o.isActive())
			.isEquals();
	}

	@Override
	public String toString()
	{
		// Uses the last-first name form, e.g. "Staff[42, Smith, John A]".
		return "Staff[" + getId() + ", " + getDisplayNameLastFirst() + "]";
	}
}
