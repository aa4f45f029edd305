package gov.va.med.pcmm.persistence.dao.alert;

import gov.va.med.ciss.model.security.CISSUser;
import gov.va.med.ciss.model.terminology.VAFacility;
import gov.va.med.pcmm.model.alert.Alert;
import gov.va.med.pcmm.model.alert.template.AlertTemplate.AlertTemplateType;
import gov.va.med.pcmm.persistence.criteria.LookupCriteria;
import gov.va.med.pcmm.persistence.dao.GenericSortedDAO;

import java.util.List;
import java.util.SortedMap;
import java.util.SortedSet;

/**
 * DAO of the alerts shown to the users of a station.
 */
public interface AlertDAO extends GenericSortedDAO<Alert>
{
	/**
	 * @return the alerts matching every criteria given (null criteria are not applied), by station
	 * @param user only alerts of the user's duty and admin stations
	 * @param stationIds only alerts of these stations
	 * @param includeClosed false: only open alerts (not completed)
	 */
	SortedMap<VAFacility, SortedSet<Alert>> findAlertsForCriteria(CISSUser user, List<Long> stationIds, Long teamId, Boolean includeClosed,
		Long staffId, LookupCriteria<AlertTemplateType> templateTypes, Long patientId, Long jobExecutionResultId, Long multiPCPId);

	/**
	 * @return the number of open alerts of each of the user's duty and admin stations that has some
	 */
	SortedMap<VAFacility, Long> getAlertSummary(CISSUser user);
}
