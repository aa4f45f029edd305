package gov.va.med.ehr.model;

import gov.va.med.pcmm.persistence.AbstractPCMMPersistent;

import java.time.ZonedDateTime;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * An encounter of a patient with a provider at a division of an EHR (Cerner) station, as loaded from the
 * EHR. The patient is named by EDIPI, and so is the provider (PCMM keeps an EHR provider's EDIPI as the
 * IEN of the Staff).
 */
@Entity
@Table(name = "EHR_ENCOUNTER", schema = "PCMM")
@AttributeOverride(name = "id", column = @Column(name = "EHR_ENCOUNTER_ID"))
public class EhrEncounter extends AbstractPCMMPersistent<EhrEncounter>
{
	private static final long serialVersionUID = 5532150391616427930L;

	/**
	 * May be null; copied as the result's encounter id.
	 */
	private String encounterId;
	/**
	 * A division's number. The DAO matches it by the station's three-digit prefix, so all
	 * divisions of a station are read together.
	 */
	private String stationNumber;
	private String patientEdipi;
	/**
	 * May be null. The DAO then groups the encounter under the empty provider key "".
	 */
	private String providerEdipi;
	private ZonedDateTime encounterDateTime;
	/**
	 * May be null. The DAO then uses the encounter time as the checkout time.
	 */
	private ZonedDateTime checkoutDateTime;
	/**
	 * May be null. The DAO then filters on the encounter time instead, through coalesce.
	 */
	private ZonedDateTime activityDate;

	/**
	 * @return the EHR's id of the encounter
	 */
	@Column(name = "ENCOUNTER_ID", length = 50)
	public String getEncounterId()
	{
		return encounterId;
	}

	public void setEncounterId(String encounterId)
	{
		this.encounterId = encounterId;
	}

	/**
	 * @return the station number of the division where the encounter took place
	 */
	@Column(name = "STATION_NUMBER", length = 10, nullable = false)
	public String getStationNumber()
	{
		return stationNumber;
	}

	public void setStationNumber(String stationNumber)
	{
		this.stationNumber = stationNumber;
	}

	@Column(name = "PATIENT_EDIPI", length = 20, nullable = false)
	public String getPatientEdipi()
	{
		return patientEdipi;
	}

	public void setPatientEdipi(String patientEdipi)
	{
		this.patientEdipi = patientEdipi;
	}

	@Column(name = "PROVIDER_EDIPI", length = 20)
	public String getProviderEdipi()
	{
		return providerEdipi;
	}

	public void setProviderEdipi(String providerEdipi)
	{
		this.providerEdipi = providerEdipi;
	}

	@Column(name = "ENCOUNTER_DATE_TIME", nullable = false)
	@Type(type = "persistentDateTime")
	public ZonedDateTime getEncounterDateTime()
	{
		return encounterDateTime;
	}

	public void setEncounterDateTime(ZonedDateTime encounterDateTime)
	{
		this.encounterDateTime = encounterDateTime;
	}

	/**
	 * @return when the encounter was checked out (completed)
	 */
	@Column(name = "CHECKOUT_DATE_TIME")
	@Type(type = "persistentDateTime")
	public ZonedDateTime getCheckoutDateTime()
	{
		return checkoutDateTime;
	}

	public void setCheckoutDateTime(ZonedDateTime checkoutDateTime)
	{
		this.checkoutDateTime = checkoutDateTime;
	}

	/**
	 * @return when the encounter was last recorded or changed in the EHR
	 */
	@Column(name = "ACTIVITY_DATE")
	@Type(type = "persistentDateTime")
	public ZonedDateTime getActivityDate()
	{
		return activityDate;
	}

	public void setActivityDate(ZonedDateTime activityDate)
	{
		this.activityDate = activityDate;
	}
}
