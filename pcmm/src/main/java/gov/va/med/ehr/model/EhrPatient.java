package gov.va.med.ehr.model;

import gov.va.med.pcmm.persistence.AbstractPCMMPersistent;

import java.time.ZonedDateTime;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * A patient of an EHR (Cerner) station, as loaded from the EHR, with the date of death the EHR records
 * and when that date was last set or removed.
 */
@Entity
@Table(name = "EHR_PATIENT", schema = "PCMM")
@AttributeOverride(name = "id", column = @Column(name = "EHR_PATIENT_ID"))
public class EhrPatient extends AbstractPCMMPersistent<EhrPatient>
{
	private static final long serialVersionUID = -2312695301826125377L;

	/**
	 * A patient is named by station plus EDIPI, so one EDIPI may have a row at each station.
	 */
	private String stationNumber;
	private String edipi;
	/**
	 * Null means no date of death is recorded. That can mean none was ever set, or one was
	 * removed.
	 */
	private ZonedDateTime dateOfDeath;
	/**
	 * Set also when the date is removed. A change date with a null date of death means rescinded;
	 * findPatientDateOfDeathChanges relies on this.
	 */
	private ZonedDateTime dateOfDeathChangeDate;

	@Column(name = "STATION_NUMBER", length = 10, nullable = false)
	public String getStationNumber()
	{
		return stationNumber;
	}

	public void setStationNumber(String stationNumber)
	{
		this.stationNumber = stationNumber;
	}

	@Column(name = "EDIPI", length = 20, nullable = false)
	public String getEdipi()
	{
		return edipi;
	}

	public void setEdipi(String edipi)
	{
		this.edipi = edipi;
	}

	/**
	 * @return the date of death, or null if none is recorded
	 */
	@Column(name = "DATE_OF_DEATH")
	@Type(type = "persistentDateTime")
	public ZonedDateTime getDateOfDeath()
	{
		return dateOfDeath;
	}

	public void setDateOfDeath(ZonedDateTime dateOfDeath)
	{
		this.dateOfDeath = dateOfDeath;
	}

	/**
	 * @return when the date of death was last recorded or removed in the EHR
	 */
	@Column(name = "DATE_OF_DEATH_CHANGE_DATE")
	@Type(type = "persistentDateTime")
	public ZonedDateTime getDateOfDeathChangeDate()
	{
		return dateOfDeathChangeDate;
	}

	public void setDateOfDeathChangeDate(ZonedDateTime dateOfDeathChangeDate)
	{
		this.dateOfDeathChangeDate = dateOfDeathChangeDate;
	}
}
