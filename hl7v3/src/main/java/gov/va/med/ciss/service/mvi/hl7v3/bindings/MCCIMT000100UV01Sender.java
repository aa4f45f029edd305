/*
 * Wraps the device that sends a message, together with a typeCode attribute taken from
 * CommunicationFunctionType. Both parts are set and never read back here.
 */
package gov.va.med.ciss.service.mvi.hl7v3.bindings;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for MCCI_MT000100UV01.Sender complex type.
 * 
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MCCI_MT000100UV01.Sender", propOrder = {
	"device"
})
public class MCCIMT000100UV01Sender
{

	protected MCCIMT000100UV01Device device;
	// Setting this to null omits the typeCode attribute.
	@XmlAttribute(name = "typeCode")
	protected CommunicationFunctionType typeCode;

	public void setDevice(MCCIMT000100UV01Device value)
	{
		this.device = value;
	}

	public void setTypeCode(CommunicationFunctionType value)
	{
		this.typeCode = value;
	}

}
