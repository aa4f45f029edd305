/*
 * Reads, or creates on first use, the VistA data record of a station. A separate method updates
 * chosen fields of that record in a transaction of its own. A new record stores the three-digit
 * form of the station number and the JVM's default time zone.
 */
package gov.va.med.pcmm.service.impl;

import gov.va.med.pcmm.model.VistaStationData;
import gov.va.med.pcmm.service.VistaStationDataService;
import gov.va.med.pcmm.util.StationsUtil;

import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class VistaStationDataServiceImpl extends AbstractPCMMServiceImpl implements VistaStationDataService
{
	@Override
	public VistaStationData getOrCreateByStation(String stationNumber)
	{
		// The lookup uses the station number as passed in, while a new record stores its
		// three-digit form.
		VistaStationData vsd = vistaStationDataDAO.findByStationNumber(stationNumber);
		if (vsd == null) {
			vsd = new VistaStationData();
			vsd.setStationNumber(StationsUtil.getThreeDigitStationNumber(stationNumber));
			// The JVM's default zone is stored here, not a zone taken from the station.
			vsd.setTimeZone(ZoneId.systemDefault());
			vsd = vistaStationDataDAO.saveOrUpdate(vsd);
		}
		return vsd;
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public VistaStationData saveOrUpdateWithFieldsInNewTransaction(String stationNumber, ZonedDateTime cprsHeaderSyncLastExecutionDate,
			ZonedDateTime patientInactivationLastExecutionDate, Integer patientInactivationLastCompletedStep,
			Boolean cprsHeaderSyncProcessEnabled, Boolean patientInactivationProcessEnabled)
	{
		VistaStationData vsd = getOrCreateByStation(stationNumber);
		// Each field changes only when its argument is non-null, so passing null keeps the stored
		// value, and no field can be set to null through this method.
		if (cprsHeaderSyncLastExecutionDate != null) {
			vsd.setCprsHeaderSyncLastExecutionDate(cprsHeaderSyncLastExecutionDate);
		}
		if (patientInactivationLastExecutionDate != null) {
			vsd.setPatientInactivationLastExecutionDate(patientInactivationLastExecutionDate);
		}
		if (patientInactivationLastCompletedStep != null) {
			vsd.setPatientInactivationLastCompletedStep(patientInactivationLastCompletedStep);
		}
		if (cprsHeaderSyncProcessEnabled != null) {
			vsd.setCprsHeaderSyncProcessEnabled(cprsHeaderSyncProcessEnabled);
		}
		if (patientInactivationProcessEnabled != null) {
			vsd.setPatientInactivationProcessEnabled(patientInactivationProcessEnabled);
		}
		return vistaStationDataDAO.saveOrUpdate(vsd);
	}
}
