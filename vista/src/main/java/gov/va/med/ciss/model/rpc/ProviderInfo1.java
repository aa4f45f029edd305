/*
 * Holds the ten caret pieces of the first provider RPC's reply as plain strings in getter and
 * setter pairs, with no parsing or checks here. SearchProviderEntry reads these values through its
 * own getters.
 */
package gov.va.med.ciss.model.rpc;

/**
 * A provider's identity as VistA's NEW PERSON file holds it, the reply of the first provider RPC:
 * IEN^full name^first name^middle name^last name^SSN^date of birth^title^person class VA code^termination date,
 * dates in FileMan form.
 */
public class ProviderInfo1
{

	/**
	 * SearchProviderEntry.getIenOrEdipi returns this value unchanged.
	 */
	private String ien;

	private String fullName;

	private String firstName;

	private String middleName;

	private String lastName;

	private String ssn;

	/**
	 * FileMan text. SearchProviderEntry.getDob turns blank into null, and text that is not a
	 * FileMan date throws IllegalArgumentException there.
	 */
	private String dob;

	private String title;

	private String vaCode;

	/**
	 * Blank makes SearchProviderEntry.isActive true. A FileMan date counts as active only while it
	 * is later than the current time.
	 */
	private String terminationDate;

	public String getIen()
	{
		return ien;
	}

	public void setIen(String ien)
	{
		this.ien = ien;
	}

	public String getFullName()
	{
		return fullName;
	}

	public void setFullName(String fullName)
	{
		this.fullName = fullName;
	}

	public String getFirstName()
	{
		return firstName;
	}

	public void setFirstName(String firstName)
	{
		this.firstName = firstName;
	}

	public String getMiddleName()
	{
		return middleName;
	}

	public void setMiddleName(String middleName)
	{
		this.middleName = middleName;
	}

	public String getLastName()
	{
		return lastName;
	}

	public void setLastName(String lastName)
	{
		this.lastName = lastName;
	}

	public String getSsn()
	{
		return ssn;
	}

	public void setSsn(String ssn)
	{
		this.ssn = ssn;
	}

	public String getDob()
	{
		return dob;
	}

	public void setDob(String dob)
	{
		this.dob = dob;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getVaCode()
	{
		return vaCode;
	}

	public void setVaCode(String vaCode)
	{
		this.vaCode = vaCode;
	}

	public String getTerminationDate()
	{
		return terminationDate;
	}

	public void setTerminationDate(String terminationDate)
	{
		this.terminationDate = terminationDate;
	}
}
