/*
 * Binds the patient under a Subject2: repeating ids and confidentiality codes plus an optional
 * patientPerson. The two lists are created on the first get and returned live for in-place edits.
 * The person comes wrapped in a JAXBElement that the caller must unwrap.
 */
package gov.va.med.ciss.service.mvi.hl7v3.bindings;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for PRPA_MT201310UV02.Patient complex type.
 * 
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PRPA_MT201310UV02.Patient", propOrder = {
	"id",
	"confidentialityCode",
	"patientPerson"
})
public class PRPAMT201310UV02Patient
{

	protected List<II> id;
	protected List<CE> confidentialityCode;
	// Held as a JAXBElement because of @XmlElementRef, so the element name and namespace travel
	// with the value; read the Person through getValue() only after checking that the wrapper
	// itself is not null.
	@XmlElementRef(name = "patientPerson", namespace = "urn:hl7-org:v3", type = JAXBElement.class, required = false)
	protected JAXBElement<PRPAMT201310UV02Person> patientPerson;

	public List<II> getId()
	{
		if (this.id == null)
		{
			this.id = new ArrayList<II>();
		}
		return this.id;
	}

	public List<CE> getConfidentialityCode()
	{
		if (this.confidentialityCode == null)
		{
			this.confidentialityCode = new ArrayList<CE>();
		}
		return this.confidentialityCode;
	}

	public JAXBElement<PRPAMT201310UV02Person> getPatientPerson()
	{
		return this.patientPerson;
	}

	public void setPatientPerson(JAXBElement<PRPAMT201310UV02Person> value)
	{
		this.patientPerson = value;
	}

}
