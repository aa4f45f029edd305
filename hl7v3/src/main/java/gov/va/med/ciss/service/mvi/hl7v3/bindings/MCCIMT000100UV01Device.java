/*
 * Describes a messaging device by its identifiers, with classCode bound to the EntityClassDevice
 * enum and a free-text determinerCode attribute. One instance is held by each Receiver and each
 * Sender.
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
 * Java class for MCCI_MT000100UV01.Device complex type.
 * 
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MCCI_MT000100UV01.Device", propOrder = {
	"id"
})
public class MCCIMT000100UV01Device
{

	protected List<II> id;
	// Because the field is enum-typed, only DEV, the enum's single constant, can be written.
	@XmlAttribute(name = "classCode")
	protected EntityClassDevice classCode;
	@XmlAttribute(name = "determinerCode")
	protected String determinerCode;

	// The list is created lazily and returned live, and ids are added to it because there is no
	// setter.
	public List<II> getId()
	{
		if (this.id == null)
		{
			this.id = new ArrayList<II>();
		}
		return this.id;
	}

	public void setClassCode(EntityClassDevice value)
	{
		this.classCode = value;
	}

	public void setDeterminerCode(String value)
	{
		this.determinerCode = value;
	}

}
