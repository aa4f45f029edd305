/*
 * Holds the text of one acknowledgement detail as an ED value.
 */
package gov.va.med.ciss.service.mvi.hl7v3.bindings;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for MCCI_MT000300UV01.AcknowledgementDetail complex type.
 * 
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MCCI_MT000300UV01.AcknowledgementDetail", propOrder = {
	"text"
})
public class MCCIMT000300UV01AcknowledgementDetail
{

	protected ED text;

	// Returns null when the detail had no text element, so check it before reading its content.
	public ED getText()
	{
		return this.text;
	}

	public void setText(ED value)
	{
		this.text = value;
	}

}
