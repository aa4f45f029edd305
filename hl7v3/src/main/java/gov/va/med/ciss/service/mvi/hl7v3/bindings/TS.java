/*
 * Binds a timestamp whose value attribute is held as a raw String with no parsing or format check.
 * @XmlSeeAlso puts IVLTS into the same JAXB context, so an element typed TS can unmarshal as that
 * subtype through xsi:type.
 */
package gov.va.med.ciss.service.mvi.hl7v3.bindings;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for TS complex type.
 * 
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TS")
@XmlSeeAlso({ IVLTS.class })
public class TS extends ANY
{

	@XmlAttribute(name = "value")
	protected String value;

	public String getValue()
	{
		return this.value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

}
