/*
 * Maps one row of SDSADM.STD_PERSONCLASS through annotations on its getters. Each row holds a
 * required VA code of up to 20 characters and an optional provider type of up to 200, and the
 * inherited id is mapped to the ID column.
 */
package gov.va.med.pcmm.model.lookup.sds;

import gov.va.med.pcmm.persistence.AbstractPCMMPersistent;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Person class of a provider (the VA code of the provider type), from the standard data service (SDS).
 */
@Entity
@Table(name = "STD_PERSONCLASS", schema = "SDSADM")
@AttributeOverride(name = "id", column = @Column(name = "ID"))
public class PersonClass extends AbstractPCMMPersistent<PersonClass>
{
	private static final long serialVersionUID = 6651000711813474871L;

	private String vaCode;
	private String providerType;

	@Column(name = "VACODE", length = 20, nullable = false)
	public String getVaCode()
	{
		return vaCode;
	}

	public void setVaCode(String vaCode)
	{
		this.vaCode = vaCode;
	}

	@Column(name = "PROVIDERTYPE", length = 200)
	public String getProviderType()
	{
		return providerType;
	}

	public void setProviderType(String providerType)
	{
		this.providerType = providerType;
	}

	@Override
	public String toString()
	{
		// Only the VA code is printed, so two rows with the same code look alike in logs.
		return "PersonClass[" + getVaCode() + "]";
	}
}
