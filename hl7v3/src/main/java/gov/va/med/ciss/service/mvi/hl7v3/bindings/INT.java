/*
 * Wraps an integer carried in a single value attribute.
 */
package gov.va.med.ciss.service.mvi.hl7v3.bindings;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for INT complex type.
 * 
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "INT")
public class INT extends ANY
{

	/**
	 * BigInteger keeps any size the XML gives without overflow. Null means the attribute was
	 * absent, so callers must check it before calling intValue.
	 */
	@XmlAttribute(name = "value")
	protected BigInteger value;

	public BigInteger getValue()
	{
		return this.value;
	}

	public void setValue(BigInteger value)
	{
		this.value = value;
	}

}
