/*
 * Builds the outgoing patient query message, which JAXB marshals as the root element
 * PRPA_IN201305UV02. Callers fill the header fields through setters, add receivers to the live
 * list from getReceiver, and attach a control act that carries the query. propOrder fixes the
 * element order in the output, whatever order the setters are called in. Of the fields, only the
 * receiver list and the control act can be read back.
 */
package gov.va.med.ciss.service.mvi.hl7v3.bindings;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for PRPA_IN201305UV02 complex type.
 * 
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PRPA_IN201305UV02", propOrder = {
	"id",
	"creationTime",
	"interactionId",
	"processingCode",
	"processingModeCode",
	"acceptAckCode",
	"receiver",
	"sender",
	"controlActProcess"
})
@XmlRootElement(name = "PRPA_IN201305UV02")
public class PRPAIN201305UV02
{

	protected II id;
	protected TS creationTime;
	protected II interactionId;
	protected CS processingCode;
	protected CS processingModeCode;
	protected CS acceptAckCode;
	// This is the only repeated header part. Header fields that are never set stay null and are
	// left out of the XML.
	protected List<MCCIMT000100UV01Receiver> receiver;
	protected MCCIMT000100UV01Sender sender;
	protected PRPAIN201305UV02QUQIMT021001UV01ControlActProcess controlActProcess;
	// The field name differs from the XML attribute name, so the annotation, not the field,
	// decides the output.
	@XmlAttribute(name = "ITSVersion")
	protected String itsVersion;

	public void setId(II value)
	{
		this.id = value;
	}

	public void setCreationTime(TS value)
	{
		this.creationTime = value;
	}

	public void setInteractionId(II value)
	{
		this.interactionId = value;
	}

	public void setProcessingCode(CS value)
	{
		this.processingCode = value;
	}

	public void setProcessingModeCode(CS value)
	{
		this.processingModeCode = value;
	}

	public void setAcceptAckCode(CS value)
	{
		this.acceptAckCode = value;
	}

	public List<MCCIMT000100UV01Receiver> getReceiver()
	{
		if (this.receiver == null)
		{
			this.receiver = new ArrayList<MCCIMT000100UV01Receiver>();
		}
		return this.receiver;
	}

	public void setSender(MCCIMT000100UV01Sender value)
	{
		this.sender = value;
	}

	public PRPAIN201305UV02QUQIMT021001UV01ControlActProcess getControlActProcess()
	{
		return this.controlActProcess;
	}

	public void setControlActProcess(PRPAIN201305UV02QUQIMT021001UV01ControlActProcess value)
	{
		this.controlActProcess = value;
	}

	public void setITSVersion(String value)
	{
		this.itsVersion = value;
	}

}
