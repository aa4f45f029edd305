/*
 * Holds a person's names as a list of EN entries, plus a list-valued classCode attribute and a
 * single determinerCode attribute.
 */
package gov.va.med.ciss.service.mvi.hl7v3.bindings;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for COCT_MT090100UV01.Person complex type.
 * 
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "COCT_MT090100UV01.Person", propOrder = {
	"name"
})
public class COCTMT090100UV01Person
{

	protected List<EN> name;
	// As a list-valued attribute it marshals as space-separated tokens, so entries A and B give
	// classCode="A B".
	@XmlAttribute(name = "classCode")
	protected List<String> classCode;
	@XmlAttribute(name = "determinerCode")
	protected String determinerCode;

	// Returns the same lazily created list on each call. PN entries can go in it, because PN
	// extends EN.
	public List<EN> getName()
	{
		if (this.name == null)
		{
			this.name = new ArrayList<EN>();
		}
		return this.name;
	}

	public List<String> getClassCode()
	{
		if (this.classCode == null)
		{
			this.classCode = new ArrayList<String>();
		}
		return this.classCode;
	}

	public void setDeterminerCode(String value)
	{
		this.determinerCode = value;
	}

}
