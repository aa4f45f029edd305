/*
 * Holds an instance identifier as the root and extension attributes. Either one may be null, and
 * then its attribute is omitted.
 */
package gov.va.med.ciss.service.mvi.hl7v3.bindings;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for II complex type.
 * 
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "II")
public class II extends ANY
{

	@XmlAttribute(name = "root")
	protected String root;
	@XmlAttribute(name = "extension")
	protected String extension;

	public String getRoot()
	{
		return this.root;
	}

	public void setRoot(String value)
	{
		this.root = value;
	}

	/**
	 * Returns null when the parsed element had no extension attribute.
	 */
	public String getExtension()
	{
		return this.extension;
	}

	public void setExtension(String value)
	{
		this.extension = value;
	}

}
