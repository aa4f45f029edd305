package gov.va.med.ciss.service.mvi.hl7v3.bindings;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for BinaryDataEncoding simple type.
 * 
 *
 */
@XmlType(name = "BinaryDataEncoding")
@XmlEnum
public enum BinaryDataEncoding
{
	/**
	 * The constant name is the XML value, so renaming it changes what is read or written.
	 */
	TXT
}
