/*
 * Represents an assigned person: a list of identifiers, an optional nested person and a classCode
 * attribute. The nested person is wrapped in a JAXBElement whose name comes from the ObjectFactory
 * declaration scoped to this class. Callers build it with
 * createCOCTMT090100UV01AssignedPersonAssignedPerson and pass it to setAssignedPerson.
 */
package gov.va.med.ciss.service.mvi.hl7v3.bindings;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for COCT_MT090100UV01.AssignedPerson complex type.
 * 
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "COCT_MT090100UV01.AssignedPerson", propOrder = {
	"id",
	"assignedPerson"
})
public class COCTMT090100UV01AssignedPerson
{

	protected List<II> id;
	// The element is not required, so a null value leaves assignedPerson out of the XML.
	@XmlElementRef(name = "assignedPerson", namespace = "urn:hl7-org:v3", type = JAXBElement.class, required = false)
	protected JAXBElement<COCTMT090100UV01Person> assignedPerson;
	@XmlAttribute(name = "classCode")
	protected String classCode;

	// The list is created lazily and returned live, and identifiers are added to it because it has
	// no setter.
	public List<II> getId()
	{
		if (this.id == null)
		{
			this.id = new ArrayList<II>();
		}
		return this.id;
	}

	public void setAssignedPerson(JAXBElement<COCTMT090100UV01Person> value)
	{
		this.assignedPerson = value;
	}

	public void setClassCode(String value)
	{
		this.classCode = value;
	}

}
