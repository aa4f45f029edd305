package gov.va.med.ciss.model.rpc;

import java.io.Serializable;

/**
 * A patient event that VistA recorded for PCMM (see {@link PatientEventType}). A reply line holds
 * DFN^event code^event data^event date/time.
 */
public class PcmmPatientEvent implements Serializable
{

	private static final long serialVersionUID = 1L;

	/**
	 * The class comment gives a DFN as the first piece of a reply line, but the field is named for
	 * either a DFN or an EDIPI.
	 */
	private String patientDfnOrEdipi;

	private String eventCode;

	private String eventData;

	private VistaDate vistaDate;

	public String getPatientDfnOrEdipi()
	{
		return patientDfnOrEdipi;
	}

	public void setPatientDfnOrEdipi(String patientDfnOrEdipi)
	{
		this.patientDfnOrEdipi = patientDfnOrEdipi;
	}

	public String getEventCode()
	{
		return eventCode;
	}

	public void setEventCode(String eventCode)
	{
		this.eventCode = eventCode;
	}

	/**
	 * @return the event's data; for a date of death, the FileMan date first, pieces separated by |
	 */
	public String getEventData()
	{
		return eventData;
	}

	public void setEventData(String eventData)
	{
		this.eventData = eventData;
	}

	/**
	 * @return when the event was recorded
	 */
	public VistaDate getVistaDate()
	{
		return vistaDate;
	}

	public void setVistaDate(VistaDate vistaDate)
	{
		this.vistaDate = vistaDate;
	}

	@Override
	public String toString()
	{
		// Null fields print as the word null, and the date prints as its FileMan value, for
		// example 3240115.143.
		return "PcmmPatientEvent[patient " + patientDfnOrEdipi + ", code " + eventCode + ", data " + eventData 
				+ ", date " + vistaDate + "]";
	}
}
