/*
 * JAXB binding for the RegistrationEvent element that sits between a Subject1 and a Subject2 in
 * the message tree; with field access, JAXB reads and writes the field directly rather than
 * through these accessors.
 */
package gov.va.med.ciss.service.mvi.hl7v3.bindings;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for PRPA_IN201306UV02.MFMI_MT700711UV01.RegistrationEvent complex type.
 * 
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PRPA_IN201306UV02.MFMI_MT700711UV01.RegistrationEvent", propOrder = {
	"subject1"
})
public class PRPAIN201306UV02MFMIMT700711UV01RegistrationEvent
{

	// The XML element is subject1 (per propOrder) while its Java type is Subject2; it is null when
	// the message has no such element.
	protected PRPAIN201306UV02MFMIMT700711UV01Subject2 subject1;

	public PRPAIN201306UV02MFMIMT700711UV01Subject2 getSubject1()
	{
		return this.subject1;
	}

	public void setSubject1(PRPAIN201306UV02MFMIMT700711UV01Subject2 value)
	{
		this.subject1 = value;
	}

}
