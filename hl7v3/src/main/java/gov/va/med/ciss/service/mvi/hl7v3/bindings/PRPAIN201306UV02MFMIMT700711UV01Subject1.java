/*
 * Binds Subject1, the outer step of the path to a patient: getRegistrationEvent, then getSubject1,
 * then getPatient and getPatientPerson. Each of these returns null when its element is missing, so
 * every step needs a null check.
 */
package gov.va.med.ciss.service.mvi.hl7v3.bindings;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for PRPA_IN201306UV02.MFMI_MT700711UV01.Subject1 complex type.
 * 
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PRPA_IN201306UV02.MFMI_MT700711UV01.Subject1", propOrder = {
	"registrationEvent"
})
public class PRPAIN201306UV02MFMIMT700711UV01Subject1
{

	protected PRPAIN201306UV02MFMIMT700711UV01RegistrationEvent registrationEvent;

	public PRPAIN201306UV02MFMIMT700711UV01RegistrationEvent getRegistrationEvent()
	{
		return this.registrationEvent;
	}

	public void setRegistrationEvent(PRPAIN201306UV02MFMIMT700711UV01RegistrationEvent value)
	{
		this.registrationEvent = value;
	}

}
