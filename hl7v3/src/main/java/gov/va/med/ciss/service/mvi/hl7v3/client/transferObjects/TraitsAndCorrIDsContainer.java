/*
 * Plain holder for one person's traits and correlated ids. Each setter overwrites its field
 * without checks. Every field stays null until it is set, except the station map, which starts
 * empty, so callers must null-check any trait the source did not supply. Values such as the birth
 * date are kept as the Strings given, with no parsing.
 */
package gov.va.med.ciss.service.mvi.hl7v3.client.transferObjects;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The traits (names, SSN, gender, birth date, home address and phone, ROI) and the
 * correlated identifiers (ICN, EDIPI, DFN per station) that MVI returns for a person.
 */
public class TraitsAndCorrIDsContainer
{

	private String icn;
	private String edipi;
	private String prefix;
	private String firstName;
	private String middleName;
	private String lastName;
	private String suffix;
	private String ssn;
	private String gender;
	private String birthDate;
	private String addressCity;
	private String addressState;
	private String phone;
	/**
	 * Boxed, so null can mean "not reported"; setRoiSigned takes a primitive, so once set, the
	 * value can only move between true and false.
	 */
	private Boolean roiSigned;
	/* station number -> DFN */
	private Map<String, String> dfnStationMap = new LinkedHashMap<String, String>();

	public String getIcn()
	{
		return icn;
	}

	public void setIcn(String icn)
	{
		this.icn = icn;
	}

	public String getEdipi()
	{
		return edipi;
	}

	public void setEdipi(String edipi)
	{
		this.edipi = edipi;
	}

	public void setPrefix(String prefix)
	{
		this.prefix = prefix;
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

	public String getSuffix()
	{
		return suffix;
	}

	public void setSuffix(String suffix)
	{
		this.suffix = suffix;
	}

	public String getSsn()
	{
		return ssn;
	}

	public void setSsn(String ssn)
	{
		this.ssn = ssn;
	}

	public String getGender()
	{
		return gender;
	}

	public void setGender(String gender)
	{
		this.gender = gender;
	}

	public String getBirthDate()
	{
		return birthDate;
	}

	public void setBirthDate(String birthDate)
	{
		this.birthDate = birthDate;
	}

	public String getAddressCity()
	{
		return addressCity;
	}

	public void setAddressCity(String addressCity)
	{
		this.addressCity = addressCity;
	}

	public void setAddressState(String addressState)
	{
		this.addressState = addressState;
	}

	public String getPhone()
	{
		return phone;
	}

	public void setPhone(String phone)
	{
		this.phone = phone;
	}

	public Boolean getRoiSigned()
	{
		return roiSigned;
	}

	public void setRoiSigned(boolean roiSigned)
	{
		this.roiSigned = roiSigned;
	}

	/**
	 * Records the DFN that the patient has at a station (the status MVI gives it is not kept).
	 */
	public void setDfnStationMapEntry(String dfn, String stationNumber, String status)
	{
		// A second entry for the same station replaces the first DFN but keeps the station's
		// original position: the entries ("100","500") then ("200","500") leave {500=200}.
		dfnStationMap.put(stationNumber, dfn);
	}

	public Map<String, String> getDfnStationMap()
	{
		// Returns the live LinkedHashMap in insertion order, so changes made through it alter this
		// container.
		return dfnStationMap;
	}

}
