/*
 * Binds a person's demographic traits: names, telecoms, gender code, birth time, addresses and
 * other-identifier entries. The repeating parts are lists created on the first get and returned
 * live. Gender and birth time are single values with plain accessors. Children marshal in
 * propOrder order, from name through asOtherIDs.
 */
package gov.va.med.ciss.service.mvi.hl7v3.bindings;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for PRPA_MT201310UV02.Person complex type.
 * 
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PRPA_MT201310UV02.Person", propOrder = {
	"name",
	"telecom",
	"administrativeGenderCode",
	"birthTime",
	"addr",
	"asOtherIDs"
})
public class PRPAMT201310UV02Person
{

	protected List<PN> name;
	protected List<TEL> telecom;
	protected CE administrativeGenderCode;
	// A TS keeps its value as an unparsed String, so the format of the birth time is not checked
	// here.
	protected TS birthTime;
	protected List<AD> addr;
	// Each entry can itself carry several ids, so a person's identifiers may be spread across many
	// entries.
	protected List<PRPAMT201310UV02OtherIDs> asOtherIDs;

	public List<PN> getName()
	{
		if (this.name == null)
		{
			this.name = new ArrayList<PN>();
		}
		return this.name;
	}

	public List<TEL> getTelecom()
	{
		if (this.telecom == null)
		{
			this.telecom = new ArrayList<TEL>();
		}
		return this.telecom;
	}

	public CE getAdministrativeGenderCode()
	{
		return this.administrativeGenderCode;
	}

	public void setAdministrativeGenderCode(CE value)
	{
		this.administrativeGenderCode = value;
	}

	public TS getBirthTime()
	{
		return this.birthTime;
	}

	public void setBirthTime(TS value)
	{
		this.birthTime = value;
	}

	public List<AD> getAddr()
	{
		if (this.addr == null)
		{
			this.addr = new ArrayList<AD>();
		}
		return this.addr;
	}

	public List<PRPAMT201310UV02OtherIDs> getAsOtherIDs()
	{
		if (this.asOtherIDs == null)
		{
			this.asOtherIDs = new ArrayList<PRPAMT201310UV02OtherIDs>();
		}
		return this.asOtherIDs;
	}

}
