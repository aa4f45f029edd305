/*
 * Binds Subject2, which wraps the single patient element that a RegistrationEvent reaches through
 * its subject1 field.
 */
package gov.va.med.ciss.service.mvi.hl7v3.bindings;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for PRPA_IN201306UV02.MFMI_MT700711UV01.Subject2 complex type.
 * 
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PRPA_IN201306UV02.MFMI_MT700711UV01.Subject2", propOrder = {
	"patient"
})
public class PRPAIN201306UV02MFMIMT700711UV01Subject2
{

	// Holds one patient per Subject2; it is null if the element is absent from the parsed message.
	protected PRPAMT201310UV02Patient patient;

	public PRPAMT201310UV02Patient getPatient()
	{
		return this.patient;
	}

	public void setPatient(PRPAMT201310UV02Patient value)
	{
		this.patient = value;
	}

}
