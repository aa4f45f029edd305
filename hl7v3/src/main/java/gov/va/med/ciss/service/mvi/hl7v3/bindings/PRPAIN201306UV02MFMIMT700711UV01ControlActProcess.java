/*
 * Holds the control act of the response: a list of subject entries and a query acknowledgement
 * that gives the response code and result count. propOrder places the subjects before queryAck.
 */
package gov.va.med.ciss.service.mvi.hl7v3.bindings;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for PRPA_IN201306UV02.MFMI_MT700711UV01.ControlActProcess complex type.
 * 
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PRPA_IN201306UV02.MFMI_MT700711UV01.ControlActProcess", propOrder = {
	"subject",
	"queryAck"
})
public class PRPAIN201306UV02MFMIMT700711UV01ControlActProcess
{

	protected List<PRPAIN201306UV02MFMIMT700711UV01Subject1> subject;
	protected MFMIMT700711UV01QueryAck queryAck;

	// Returns an empty list, not null, when the response held no subject.
	public List<PRPAIN201306UV02MFMIMT700711UV01Subject1> getSubject()
	{
		if (this.subject == null)
		{
			this.subject = new ArrayList<PRPAIN201306UV02MFMIMT700711UV01Subject1>();
		}
		return this.subject;
	}

	// Returns null if the response had no queryAck element.
	public MFMIMT700711UV01QueryAck getQueryAck()
	{
		return this.queryAck;
	}

	public void setQueryAck(MFMIMT700711UV01QueryAck value)
	{
		this.queryAck = value;
	}

}
