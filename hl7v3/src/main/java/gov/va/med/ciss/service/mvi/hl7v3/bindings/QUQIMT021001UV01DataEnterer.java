/*
 * Binds the data enterer of a query: an assignedPerson element plus the typeCode and
 * contextControlCode attributes. The person and the context code have setters only, while typeCode
 * is a list built on the first get and edited in place.
 */
package gov.va.med.ciss.service.mvi.hl7v3.bindings;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for QUQI_MT021001UV01.DataEnterer complex type.
 * 
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "QUQI_MT021001UV01.DataEnterer", propOrder = {
	"assignedPerson"
})
public class QUQIMT021001UV01DataEnterer
{

	protected COCTMT090100UV01AssignedPerson assignedPerson;
	// As a List attribute, it is written space-separated inside a single typeCode attribute.
	@XmlAttribute(name = "typeCode")
	protected List<String> typeCode;
	@XmlAttribute(name = "contextControlCode")
	protected String contextControlCode;

	public void setAssignedPerson(COCTMT090100UV01AssignedPerson value)
	{
		this.assignedPerson = value;
	}

	public List<String> getTypeCode()
	{
		if (this.typeCode == null)
		{
			this.typeCode = new ArrayList<String>();
		}
		return this.typeCode;
	}

	public void setContextControlCode(String value)
	{
		this.contextControlCode = value;
	}

}
