package gov.va.med.ciss.service.mvi.hl7v3.bindings;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for x_ActMoodIntentEvent simple type.
 * 
 *
 */
@XmlType(name = "x_ActMoodIntentEvent")
@XmlEnum
public enum XActMoodIntentEvent
{
	/**
	 * The only mood value the client sets on the control act.
	 */
	EVN
}
