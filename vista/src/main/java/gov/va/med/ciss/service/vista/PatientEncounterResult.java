package gov.va.med.ciss.service.vista;

import java.time.ZonedDateTime;

/**
 * An encounter as VistA reports it: the encounter with its stop code, type, parent encounter, location and visit
 * details, and the credit stop code that a child encounter of type credit stop gives it.
 */
public class PatientEncounterResult extends SimplePatientEncounterResult
{

	private final String stopCode;

	private final String encounterType;

	private final String encounterParentIEN;

	private final String hospitalLocationNonCountClinic;

	private final String visitPatientStatus;

	/**
	 * Not final: it is set after construction from a credit stop child encounter naming this one
	 * as parent, and stays null when there is none.
	 */
	private String creditStopCode;

	public PatientEncounterResult(String providerIEN, String patientDFN, ZonedDateTime encounterDateTime, 
			ZonedDateTime checkoutCompletedDateTime, String stopCode, String encounterType, String encounterIEN, 
			String encounterParentIEN, String hospitalLocationType, String hospitalLocationNonCountClinic, 
			String visitServiceCategory, String visitPatientStatus)
	{
		// The superclass keeps the provider, patient, both date/times and the encounter IEN; this
		// class keeps the other stored fields.
		super(providerIEN, patientDFN, encounterDateTime, checkoutCompletedDateTime, encounterIEN);
		this.stopCode = stopCode;
		this.encounterType = encounterType;
		this.encounterParentIEN = encounterParentIEN;
		this.hospitalLocationNonCountClinic = hospitalLocationNonCountClinic;
		this.visitPatientStatus = visitPatientStatus;
	}

	public String getStopCode()
	{
		return stopCode;
	}

	public String getEncounterType()
	{
		return encounterType;
	}

	public String getEncounterParentIEN()
	{
		return encounterParentIEN;
	}

	public String getHospitalLocationNonCountClinic()
	{
		return hospitalLocationNonCountClinic;
	}

	public String getVisitPatientStatus()
	{
		return visitPatientStatus;
	}

	public String getCreditStopCode()
	{
		return creditStopCode;
	}

	public void setCreditStopCode(String creditStopCode)
	{
		this.creditStopCode = creditStopCode;
	}
}
