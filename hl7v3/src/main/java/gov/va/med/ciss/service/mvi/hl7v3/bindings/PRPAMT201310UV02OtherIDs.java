/*
 * Binds one other-identifiers entry of a person: a repeating id element and a classCode attribute.
 * Both lists are created on the first get and returned live, so callers add to them in place;
 * there are no setters.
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
 * Java class for PRPA_MT201310UV02.OtherIDs complex type.
 * 
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PRPA_MT201310UV02.OtherIDs", propOrder = {
	"id"
})
public class PRPAMT201310UV02OtherIDs
{

	protected List<II> id;
	// A List on an attribute is written as one space-separated value, so a list holding "A" and
	// "B" marshals as classCode="A B".
	@XmlAttribute(name = "classCode")
	protected List<String> classCode;

	public List<II> getId()
	{
		if (this.id == null)
		{
			this.id = new ArrayList<II>();
		}
		return this.id;
	}

	public List<String> getClassCode()
	{
		if (this.classCode == null)
		{
			this.classCode = new ArrayList<String>();
		}
		return this.classCode;
	}

}
