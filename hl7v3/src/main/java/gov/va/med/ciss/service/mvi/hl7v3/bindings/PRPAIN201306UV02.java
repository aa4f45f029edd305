/*
 * Receives the response message, which is unmarshalled from the root element PRPA_IN201306UV02.
 * Callers read acknowledgements through a list that is never null. They also read the control act,
 * which carries the subjects and the query acknowledgement.
 */
package gov.va.med.ciss.service.mvi.hl7v3.bindings;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for PRPA_IN201306UV02 complex type.
 * 
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PRPA_IN201306UV02", propOrder = {
	"acknowledgement",
	"controlActProcess"
})
@XmlRootElement(name = "PRPA_IN201306UV02")
public class PRPAIN201306UV02
{

	protected List<MCCIMT000300UV01Acknowledgement> acknowledgement;
	protected PRPAIN201306UV02MFMIMT700711UV01ControlActProcess controlActProcess;

	// Returns an empty list when the response held no acknowledgement element.
	public List<MCCIMT000300UV01Acknowledgement> getAcknowledgement()
	{
		if (this.acknowledgement == null)
		{
			this.acknowledgement = new ArrayList<MCCIMT000300UV01Acknowledgement>();
		}
		return this.acknowledgement;
	}

	// Returns null when the response had no controlActProcess element, so check it before
	// following it to the subjects or the query ack.
	public PRPAIN201306UV02MFMIMT700711UV01ControlActProcess getControlActProcess()
	{
		return this.controlActProcess;
	}

	public void setControlActProcess(PRPAIN201306UV02MFMIMT700711UV01ControlActProcess value)
	{
		this.controlActProcess = value;
	}

}
