/*
 * JPA entity with one row per VistA station, keyed by a unique station number. Each row holds the
 * station's time zone, its EHR and MVI switches, and the enable flags and last-run markers of the
 * CPRS header sync and patient inactivation jobs. The flags are primitives on non-null 'Y'/'N'
 * columns. The time zone, last step and last dates are nullable and stay null until set. The time
 * zone is stored as text through ZoneIdConverter.
 */
package gov.va.med.pcmm.model;

import gov.va.med.pcmm.persistence.AbstractPCMMPersistentWithVersion;

import java.time.ZoneId;
import java.time.ZonedDateTime;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * Settings and job state of a station's VistA system (three-digit station number): its time zone, whether
 * it has moved to the EHR (searched instead of VistA), and the switches and progress of the background jobs.
 */
@Entity
@Table(name = "VISTA_STATION_DATA", schema = "PCMM")
@AttributeOverride(name = "id", column = @Column(name = "VISTA_STATION_DATA_ID"))
public class VistaStationData extends AbstractPCMMPersistentWithVersion<VistaStationData>
{
	private static final long serialVersionUID = -5521452004802931781L;

	/**
	 * Unique and non-null in the table; toString prints only this value.
	 */
	private String stationNumber;
	/**
	 * Null when no zone is set for the station.
	 */
	private ZoneId timeZone;
	private boolean searchEHR;
	private boolean mviRegistrationEnabled;
	private boolean cprsHeaderSyncProcessEnabled;
	private ZonedDateTime cprsHeaderSyncLastExecutionDate;
	private boolean patientInactivationProcessEnabled;
	/**
	 * Integer rather than int, so a station with no recorded step keeps a NULL column.
	 */
	private Integer patientInactivationLastCompletedStep;
	private ZonedDateTime patientInactivationLastExecutionDate;

	/**
	 * Length 10 and unique, so saving a second row with the same number fails at the database.
	 */
	@Column(name = "STATION_NUMBER", length = 10, nullable = false, unique = true)
	public String getStationNumber()
	{
		return stationNumber;
	}

	public void setStationNumber(String stationNumber)
	{
		this.stationNumber = stationNumber;
	}

	/**
	 * Nullable; a stored id that ZoneId.of does not know makes loading the row throw
	 * DateTimeException.
	 */
	@Column(name = "TIME_ZONE", length = 50)
	@Convert(converter = ZoneIdConverter.class)
	public ZoneId getTimeZone()
	{
		return timeZone;
	}

	public void setTimeZone(ZoneId timeZone)
	{
		this.timeZone = timeZone;
	}

	/**
	 * @return whether the station uses the EHR (Cerner), searched for encounters and staff instead of VistA
	 */
	@Column(name = "SEARCH_EHR_IND", length = 1, nullable = false)
	@Type(type = "yes_no")
	public boolean isSearchEHR()
	{
		return searchEHR;
	}

	public void setSearchEHR(boolean searchEHR)
	{
		this.searchEHR = searchEHR;
	}

	/**
	 * @return whether patients found at the station are registered with MVI
	 */
	@Column(name = "MVI_REGISTRATION_ENABLED_IND", length = 1, nullable = false)
	@Type(type = "yes_no")
	public boolean isMviRegistrationEnabled()
	{
		return mviRegistrationEnabled;
	}

	public void setMviRegistrationEnabled(boolean mviRegistrationEnabled)
	{
		this.mviRegistrationEnabled = mviRegistrationEnabled;
	}

	/**
	 * Stored as 'Y' or 'N' in a one-character column by Hibernate's yes_no type.
	 */
	@Column(name = "CPRS_HEADER_SYNC_ENABLED_IND", length = 1, nullable = false)
	@Type(type = "yes_no")
	public boolean isCprsHeaderSyncProcessEnabled()
	{
		return cprsHeaderSyncProcessEnabled;
	}

	public void setCprsHeaderSyncProcessEnabled(boolean cprsHeaderSyncProcessEnabled)
	{
		this.cprsHeaderSyncProcessEnabled = cprsHeaderSyncProcessEnabled;
	}

	/**
	 * Nullable: stays null until a last execution date is set.
	 */
	@Column(name = "CPRS_HEADER_SYNC_LAST_DATE")
	@Type(type = "persistentDateTime")
	public ZonedDateTime getCprsHeaderSyncLastExecutionDate()
	{
		return cprsHeaderSyncLastExecutionDate;
	}

	public void setCprsHeaderSyncLastExecutionDate(ZonedDateTime cprsHeaderSyncLastExecutionDate)
	{
		this.cprsHeaderSyncLastExecutionDate = cprsHeaderSyncLastExecutionDate;
	}

	@Column(name = "PATIENT_INACTIVATION_ENABLED_IND", length = 1, nullable = false)
	@Type(type = "yes_no")
	public boolean isPatientInactivationProcessEnabled()
	{
		return patientInactivationProcessEnabled;
	}

	public void setPatientInactivationProcessEnabled(boolean patientInactivationProcessEnabled)
	{
		this.patientInactivationProcessEnabled = patientInactivationProcessEnabled;
	}

	/**
	 * @return the last step the patient auto-inactivation job completed at the station (4 when it finished)
	 */
	@Column(name = "PATIENT_INACTIVATION_LAST_STEP")
	public Integer getPatientInactivationLastCompletedStep()
	{
		return patientInactivationLastCompletedStep;
	}

	public void setPatientInactivationLastCompletedStep(Integer patientInactivationLastCompletedStep)
	{
		this.patientInactivationLastCompletedStep = patientInactivationLastCompletedStep;
	}

	/**
	 * Set independently of the last completed step; the entity does not tie the two together, so
	 * callers update both.
	 */
	@Column(name = "PATIENT_INACTIVATION_LAST_DATE")
	@Type(type = "persistentDateTime")
	public ZonedDateTime getPatientInactivationLastExecutionDate()
	{
		return patientInactivationLastExecutionDate;
	}

	public void setPatientInactivationLastExecutionDate(ZonedDateTime patientInactivationLastExecutionDate)
	{
		this.patientInactivationLastExecutionDate = patientInactivationLastExecutionDate;
	}

	@Override
	public String toString()
	{
		// Prints only the station number; for example, station 500 gives VistaStationData[500].
		return "VistaStationData[" + getStationNumber() + "]";
	}
}
