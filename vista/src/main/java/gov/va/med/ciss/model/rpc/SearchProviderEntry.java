/*
 * Joins the two provider replies into one read-only view. Identity values come from info1, and
 * address and contact values come from info2. The FileMan date strings are converted to VistaDate
 * again on every call rather than once at construction, so a bad date fails only when it is read.
 * The only mutable state is the Cerner ID.
 */
package gov.va.med.ciss.model.rpc;

import java.time.ZonedDateTime;

import org.apache.commons.lang3.StringUtils;

/**
 * A provider found in VistA (both provider RPCs' replies together) or in Cerner.
 */
public class SearchProviderEntry
{

	private final ProviderInfo1 info1;

	private final ProviderInfo2 info2;

	private Long cernerId;

	/**
	 * Neither half is checked for null. A null half throws NullPointerException on the first
	 * getter that reads from it.
	 */
	public SearchProviderEntry(ProviderInfo1 info1, ProviderInfo2 info2)
	{
		this.info1 = info1;
		this.info2 = info2;
	}

	/**
	 * Blank text gives null. "3250101" gives a VistaDate for 1/1/2025, and malformed text throws
	 * IllegalArgumentException.
	 */
	private static VistaDate toVistaDate(String fileManDate)
	{
		return StringUtils.isBlank(fileManDate) ? null : new VistaDate(fileManDate);
	}

	/**
	 * Returns whatever info1 holds in its IEN slot.
	 */
	public String getIenOrEdipi()
	{
		return info1.getIen();
	}

	public String getFullName()
	{
		return info1.getFullName();
	}

	public String getFirstName()
	{
		return info1.getFirstName();
	}

	public String getMiddleName()
	{
		return info1.getMiddleName();
	}

	public String getLastName()
	{
		return info1.getLastName();
	}

	public String getSsn()
	{
		return info1.getSsn();
	}

	public VistaDate getDob()
	{
		return toVistaDate(info1.getDob());
	}

	public String getTitle()
	{
		return info1.getTitle();
	}

	public String getVaCode()
	{
		return info1.getVaCode();
	}

	public VistaDate getTerminationDate()
	{
		return toVistaDate(info1.getTerminationDate());
	}

	/**
	 * @return whether the provider has no termination date, or one still to come
	 */
	public boolean isActive()
	{
		// A date without a time is read as local midnight in the server's zone. A termination of
		// 3250101 is therefore active only until 2025-01-01 00:00 and is already inactive on that
		// day.
		VistaDate terminationDate = getTerminationDate();
		return terminationDate == null || terminationDate.getNormalized().isAfter(ZonedDateTime.now());
	}

	public String getAddressLine1()
	{
		return info2.getAddressLine1();
	}

	public String getAddressLine2()
	{
		return info2.getAddressLine2();
	}

	public String getAddressLine3()
	{
		return info2.getAddressLine3();
	}

	public String getAddressCity()
	{
		return info2.getAddressCity();
	}

	public String getAddressState()
	{
		return info2.getAddressState();
	}

	public String getAddressZip()
	{
		return info2.getAddressZip();
	}

	public String getPhone()
	{
		return info2.getPhone();
	}

	public String getPager()
	{
		return info2.getPager();
	}

	public String getEmail()
	{
		return info2.getEmail();
	}

	/**
	 * @return the provider's Cerner person ID, null for a VistA provider
	 */
	public Long getCernerId()
	{
		return cernerId;
	}

	public void setCernerId(Long cernerId)
	{
		this.cernerId = cernerId;
	}
}
