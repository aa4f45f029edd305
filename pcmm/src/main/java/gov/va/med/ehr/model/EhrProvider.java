/*
 * JPA entity for one row of PCMM.EHR_PROVIDER. It holds a provider's identifiers (Cerner person
 * id, station number, EDIPI), name parts, SSN and birth date, person-class VA code, address,
 * contacts and termination date. The inherited id maps to EHR_PROVIDER_ID through the attribute
 * override. EhrStaffDAOImpl reads rows by Cerner person id and station and copies them field by
 * field into provider search entries, using the EDIPI as the IEN and turning both dates into
 * FileMan text.
 */
package gov.va.med.ehr.model;

import gov.va.med.pcmm.persistence.AbstractPCMMPersistent;

import java.time.LocalDate;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A provider (staff member) of an EHR (Cerner) station, as loaded from the EHR; PCMM's Staff is made
 * from it for EHR stations.
 */
@Entity
@Table(name = "EHR_PROVIDER", schema = "PCMM")
@AttributeOverride(name = "id", column = @Column(name = "EHR_PROVIDER_ID"))
public class EhrProvider extends AbstractPCMMPersistent<EhrProvider>
{
	private static final long serialVersionUID = 7466914286045993716L;

	/**
	 * Required. The staff search matches it exactly, so the same person can appear once for each
	 * station row that carries this id.
	 */
	private Long cernerPersonId;
	/**
	 * DAOs compare this value with LIKE against a station prefix followed by %, so every division
	 * number that starts with that prefix matches.
	 */
	private String stationNumber;
	/**
	 * May be null. It becomes the IEN of both parts of a search entry, so a row without one gives
	 * entries with a null IEN.
	 */
	private String edipi;
	private String firstName;
	private String middleName;
	private String lastName;
	/**
	 * Stored on its own and not built from the name parts. The search copies both the full name
	 * and the parts as they are, so they can disagree.
	 */
	private String fullName;
	private String title;
	/**
	 * The column holds at most nine characters. JPA does not check column lengths on set, so a
	 * longer value fails only when it is written.
	 */
	private String ssn;
	/**
	 * A date without a time. The staff search turns it into FileMan text at midnight in the JVM's
	 * default zone, and a null stays null.
	 */
	private LocalDate birthDate;
	/**
	 * Copied into the search entry's VA code as it is.
	 */
	private String vaCode;
	/**
	 * The three address lines, city, state and zip go into ProviderInfo2, apart from the name and
	 * identity data in ProviderInfo1.
	 */
	private String addressLine1;
	private String addressLine2;
	private String addressLine3;
	private String city;
	private String state;
	private String zip;
	private String phone;
	private String pager;
	private String email;
	/**
	 * Null when no termination is recorded. Like the birth date, it is converted at midnight in
	 * the default zone when searched.
	 */
	private LocalDate terminationDate;

	@Column(name = "CERNER_PERSON_ID", nullable = false)
	public Long getCernerPersonId()
	{
		return cernerPersonId;
	}

	public void setCernerPersonId(Long cernerPersonId)
	{
		this.cernerPersonId = cernerPersonId;
	}

	/**
	 * @return the three-digit station number
	 */
	@Column(name = "STATION_NUMBER", length = 10, nullable = false)
	public String getStationNumber()
	{
		return stationNumber;
	}

	public void setStationNumber(String stationNumber)
	{
		this.stationNumber = stationNumber;
	}

	@Column(name = "EDIPI", length = 20)
	public String getEdipi()
	{
		return edipi;
	}

	public void setEdipi(String edipi)
	{
		this.edipi = edipi;
	}

	@Column(name = "FIRST_NAME", length = 100)
	public String getFirstName()
	{
		return firstName;
	}

	public void setFirstName(String firstName)
	{
		this.firstName = firstName;
	}

	@Column(name = "MIDDLE_NAME", length = 100)
	public String getMiddleName()
	{
		return middleName;
	}

	public void setMiddleName(String middleName)
	{
		this.middleName = middleName;
	}

	@Column(name = "LAST_NAME", length = 100)
	public String getLastName()
	{
		return lastName;
	}

	public void setLastName(String lastName)
	{
		this.lastName = lastName;
	}

	@Column(name = "FULL_NAME", length = 200)
	public String getFullName()
	{
		return fullName;
	}

	public void setFullName(String fullName)
	{
		this.fullName = fullName;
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

	@Column(name = "SSN", length = 9)
	public String getSsn()
	{
		return ssn;
	}

	public void setSsn(String ssn)
	{
		this.ssn = ssn;
	}

	@Column(name = "BIRTH_DATE")
	public LocalDate getBirthDate()
	{
		return birthDate;
	}

	public void setBirthDate(LocalDate birthDate)
	{
		this.birthDate = birthDate;
	}

	/**
	 * @return the VA code of the provider's person class
	 */
	@Column(name = "PERSON_CLASS_VA_CODE", length = 20)
	public String getVaCode()
	{
		return vaCode;
	}

	public void setVaCode(String vaCode)
	{
		this.vaCode = vaCode;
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

	@Column(name = "CITY", length = 100)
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

	@Column(name = "PHONE", length = 50)
	public String getPhone()
	{
		return phone;
	}

	public void setPhone(String phone)
	{
		this.phone = phone;
	}

	@Column(name = "PAGER", length = 50)
	public String getPager()
	{
		return pager;
	}

	public void setPager(String pager)
	{
		this.pager = pager;
	}

	@Column(name = "EMAIL_ADDRESS", length = 200)
	public String getEmail()
	{
		return email;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	@Column(name = "TERMINATION_DATE")
	public LocalDate getTerminationDate()
	{
		return terminationDate;
	}

	public void setTerminationDate(LocalDate terminationDate)
	{
		this.terminationDate = terminationDate;
	}
}
