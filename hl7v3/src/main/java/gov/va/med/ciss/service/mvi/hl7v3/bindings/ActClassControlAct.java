package gov.va.med.ciss.service.mvi.hl7v3.bindings;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ActClassControlAct simple type.
 * 
 *
 */
@XmlType(name = "ActClassControlAct")
@XmlEnum
public enum ActClassControlAct
{
	/**
	 * The constant name is the XML value written, so renaming it changes the message.
	 */
	CACT
}
