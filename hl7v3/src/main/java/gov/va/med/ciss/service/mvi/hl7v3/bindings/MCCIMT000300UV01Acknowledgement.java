/*
 * Carries an acknowledgement: its type code and any detail entries whose text explains the
 * outcome. propOrder writes typeCode before the details.
 */
package gov.va.med.ciss.service.mvi.hl7v3.bindings;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for MCCI_MT000300UV01.Acknowledgement complex type.
 * 
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MCCI_MT000300UV01.Acknowledgement", propOrder = {
	"typeCode",
	"acknowledgementDetail"
})
public class MCCIMT000300UV01Acknowledgement
{

	protected CS typeCode;
	// Stays null until getAcknowledgementDetail is first called. After unmarshalling it is filled
	// only if detail elements were present.
	protected List<MCCIMT000300UV01AcknowledgementDetail> acknowledgementDetail;

	public CS getTypeCode()
	{
		return this.typeCode;
	}

	public void setTypeCode(CS value)
	{
		this.typeCode = value;
	}

	// Never returns null, and an empty list stands for no details.
	public List<MCCIMT000300UV01AcknowledgementDetail> getAcknowledgementDetail()
	{
		if (this.acknowledgementDetail == null)
		{
			this.acknowledgementDetail = new ArrayList<MCCIMT000300UV01AcknowledgementDetail>();
		}
		return this.acknowledgementDetail;
	}

}
