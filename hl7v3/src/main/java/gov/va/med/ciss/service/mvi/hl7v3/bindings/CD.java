/*
 * Holds a coded value as the code and codeSystem XML attributes, and a null field leaves its
 * attribute out of the output.
 */
package gov.va.med.ciss.service.mvi.hl7v3.bindings;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for CD complex type.
 * 
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CD")
@XmlSeeAlso({ CE.class })
public class CD extends ANY
{

	@XmlAttribute(name = "code")
	protected String code;
	// This field has a setter but no getter here, so code read back after parsing does not carry
	// its system.
	@XmlAttribute(name = "codeSystem")
	protected String codeSystem;

	public String getCode()
	{
		return this.code;
	}

	public void setCode(String value)
	{
		this.code = value;
	}

	public void setCodeSystem(String value)
	{
		this.codeSystem = value;
	}

}
