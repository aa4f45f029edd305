package gov.va.med.pcmm.service;

import gov.va.med.pcmm.model.VistaStationData;

import java.time.ZonedDateTime;

/**
 * The settings and job state of each station's VistA system.
 */
public interface VistaStationDataService
{
	/**
	 * @return the data of the station's VistA system, made (processes off) if it has none yet
	 */
	public VistaStationData getOrCreateByStation(String stationNumber);

	/**
	 * Sets the fields given (null leaves a field as it is) on the station's data, in a new transaction.
	 */
	public VistaStationData saveOrUpdateWithFieldsInNewTransaction(String stationNumber, ZonedDateTime cprsHeaderSyncLastExecutionDate,
			ZonedDateTime patientInactivationLastExecutionDate, Integer patientInactivationLastCompletedStep,
			Boolean cprsHeaderSyncProcessEnabled, Boolean patientInactivationProcessEnabled);
}
