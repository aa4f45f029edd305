/*
 * Binds a telecom address as a value attribute and a use list attribute, added to whatever ANY
 * contributes.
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
 * Java class for TEL complex type.
 * 
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TEL")
public class TEL extends ANY
{

	@XmlAttribute(name = "value")
	protected String value;
	/**
	 * Created on the first get; the whole list marshals as one attribute, so a list holding "A"
	 * and "B" becomes use="A B".
	 */
	@XmlAttribute(name = "use")
	protected List<String> use;

	public String getValue()
	{
		return this.value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public List<String> getUse()
	{
		if (this.use == null)
		{
			this.use = new ArrayList<String>();
		}
		return this.use;
	}

}
