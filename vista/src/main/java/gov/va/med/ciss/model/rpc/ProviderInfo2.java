/*
 * Holds the ten caret pieces of the second provider RPC's reply as plain strings, with no parsing
 * or checks. SearchProviderEntry passes each address and contact value straight through its own
 * getters, so any formatting must be done before the setters are called.
 */
package gov.va.med.ciss.model.rpc;

/**
 * A provider's address and contacts as VistA's NEW PERSON file holds them, the reply of the second provider
 * RPC: IEN^address 1^address 2^address 3^city^state^zip^phone^pager^e-mail.
 */
public class ProviderInfo2
{

	/**
	 * The IEN has a setter but no getter here. SearchProviderEntry takes the provider's IEN only
	 * from ProviderInfo1, so this value does not reach its callers.
	 */
	private String ien;

	private String addressLine1;

	private String addressLine2;

	private String addressLine3;

	private String addressCity;

	private String addressState;

	private String addressZip;

	/**
	 * Phone, pager and e-mail are kept exactly as VistA sent them.
	 */
	private String phone;

	private String pager;

	private String email;

	public void setIen(String ien)
	{
		this.ien = ien;
	}

	public String getAddressLine1()
	{
		return addressLine1;
	}

	public void setAddressLine1(String addressLine1)
	{
		this.addressLine1 = addressLine1;
	}

	public String getAddressLine2()
	{
		return addressLine2;
	}

	public void setAddressLine2(String addressLine2)
	{
		this.addressLine2 = addressLine2;
	}

	public String getAddressLine3()
	{
		return addressLine3;
	}

	public void setAddressLine3(String addressLine3)
	{
		this.addressLine3 = addressLine3;
	}

	public String getAddressCity()
	{
		return addressCity;
	}

	public void setAddressCity(String addressCity)
	{
		this.addressCity = addressCity;
	}

	public String getAddressState()
	{
		return addressState;
	}

	public void setAddressState(String addressState)
	{
		this.addressState = addressState;
	}

	public String getAddressZip()
	{
		return addressZip;
	}

	public void setAddressZip(String addressZip)
	{
		this.addressZip = addressZip;
	}

	public String getPhone()
	{
		return phone;
	}

	public void setPhone(String phone)
	{
		this.phone = phone;
	}

	public String getPager()
	{
		return pager;
	}

	public void setPager(String pager)
	{
		this.pager = pager;
	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}
}
