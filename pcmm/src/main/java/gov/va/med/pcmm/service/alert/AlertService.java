package gov.va.med.pcmm.service.alert;

import gov.va.med.ciss.model.security.CISSUser;
import gov.va.med.fw.service.ServiceException;
import gov.va.med.pcmm.model.alert.Alert;
import gov.va.med.pcmm.model.alert.template.AlertTemplate.AlertTemplateType;
import gov.va.med.pcmm.model.jobExecution.JobExecutionResult;

/**
 * Alerts of a station: made by the services and jobs, commented on and disposed of by its users.
 */
public interface AlertService
{
	/**
	 * Makes an alert of the template type for the station, referring to the team, staff, patient,
	 * MultiPCP and job result given (each may be null).
	 *
	 * @param onlyIfNoneOpen true to make no second alert when an open one of the same type, station and
	 * references exists (that one then takes the new message)
	 * @param comment the alert's first comment, or null
	 * @param overrideMessage the alert's text; when null, the template's description
	 * @param messageArgs the arguments of the {0}, {1}... of the template's description, or null
	 * @return the new alert, or the open one that stands for it
	 */
	public Alert createAlerts(AlertTemplateType templateType, Long institutionId, Long teamId, Long staffId,
			Long patientId, Long multiPCPId, boolean onlyIfNoneOpen, String comment,
			JobExecutionResult jobExecutionResult, String overrideMessage, Object[] messageArgs);

	/**
	 * Deletes the alerts that match every criterion given (null criteria match all).
	 *
	 * @param completed true for the disposed alerts only, false for the open ones only
	 * @return the number of alerts deleted
	 */
	public int deleteByCriteria(AlertTemplateType templateType, Long institutionId, Long teamId, Long staffId,
			Long patientId, Long multiPCPId, Long jobExecutionResultId, Boolean completed);

	/**
	 * Marks the alert completed by the user.
	 */
	public Alert disposeAlert(CISSUser user, long alertId) throws ServiceException;

	/**
	 * Marks each alert completed by the user.
	 */
	public void disposeAlerts(CISSUser user, Long[] alertIds) throws ServiceException;

	/**
	 * Stores the user's comment on the alert.
	 */
	public Alert saveAlertComment(String comment, CISSUser user, long alertId) throws ServiceException;
}
