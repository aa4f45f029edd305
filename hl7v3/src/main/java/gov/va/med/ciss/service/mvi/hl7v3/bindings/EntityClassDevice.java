package gov.va.med.ciss.service.mvi.hl7v3.bindings;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for EntityClassDevice simple type.
 * 
 *
 */
@XmlType(name = "EntityClassDevice")
@XmlEnum
public enum EntityClassDevice
{
	/**
	 * The only value classCode on a device can take; the name is the XML value.
	 */
	DEV
}
