/*
 * Creates, finds, deletes and closes alerts, each built from a template looked up by its type's
 * code and optionally tied to a facility, team, staff member, patient, multi-PCP or job run.
 * createAlerts either refreshes the message of a matching open alert or saves a new one.
 * deleteByCriteria and that duplicate check share one private search.
 */
package gov.va.med.pcmm.service.impl;

import gov.va.med.ciss.model.security.CISSUser;
import gov.va.med.ciss.model.terminology.VAFacility;
import gov.va.med.fw.service.ServiceException;
import gov.va.med.pcmm.model.alert.Alert;
import gov.va.med.pcmm.model.alert.template.AlertTemplate;
import gov.va.med.pcmm.model.alert.template.AlertTemplate.AlertTemplateType;
import gov.va.med.pcmm.model.jobExecution.JobExecutionResult;
import gov.va.med.pcmm.persistence.AbstractPCMMPersistent;
import gov.va.med.pcmm.persistence.criteria.LookupCriteria;
import gov.va.med.pcmm.service.alert.AlertService;

import java.text.MessageFormat;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.SortedSet;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Service;

@Service
public class AlertServiceImpl extends AbstractPCMMServiceImpl implements AlertService
{
	@PersistenceContext(unitName = "pcmmEntityManagerFactory")
	private EntityManager em;

	@Override
	public Alert createAlerts(AlertTemplateType templateType, Long institutionId, Long teamId, Long staffId,
			Long patientId, Long multiPCPId, boolean onlyIfNoneOpen, String comment,
			JobExecutionResult jobExecutionResult, String overrideMessage, Object[] messageArgs)
	{
		// getSingleResult needs exactly one template with this code; JPA throws when there are
		// none or several, and the call rolls back.
		AlertTemplate template = em.createQuery("from AlertTemplate t where t.code = :code", AlertTemplate.class)
				.setParameter("code", templateType.getCode()).getSingleResult();
		// An override message wins; otherwise the template description is used as is, or as a
		// MessageFormat pattern when arguments are given, so the pattern Team {0} is full with the
		// argument Red gives Team Red is full.
		String message = overrideMessage;
		if (message == null) {
			message = messageArgs == null ? template.getDescription() : MessageFormat.format(template.getDescription(), messageArgs);
		}
		Long jobExecutionResultId = jobExecutionResult == null ? null : jobExecutionResult.getId();
		// Each reference must equal its argument exactly, null included, so an open alert tied to
		// a team is no duplicate for a call without a team id. A match only has its message
		// replaced; its comment, dates and references stay.
		if (onlyIfNoneOpen) {
			for (Alert open : findAlerts(templateType, institutionId, teamId, staffId, patientId, multiPCPId, jobExecutionResultId, false)) {
				if (Objects.equals(id(open.getReferenceTeam()), teamId) && Objects.equals(id(open.getReferenceStaff()), staffId)
						&& Objects.equals(id(open.getReferencePatient()), patientId)
						&& Objects.equals(id(open.getReferenceMultiPCP()), multiPCPId)
						&& Objects.equals(id(open.getJobExecutionResult()), jobExecutionResultId)) {
					open.setMessage(message);
					return alertDAO.saveOrUpdate(open);
				}
			}
		}
		// A reference is loaded only when its id is given, so a null id leaves that reference
		// empty.
		Alert alert = new Alert();
		alert.setTemplate(template);
		alert.setFacility(em.find(VAFacility.class, institutionId));
		alert.setReferenceTeam(teamId == null ? null : teamDAO.findRequiredByPrimaryKey(teamId));
		alert.setReferenceStaff(staffId == null ? null : staffDAO.findRequiredByPrimaryKey(staffId));
		alert.setReferencePatient(patientId == null ? null : patientDAO.findRequiredByPrimaryKey(patientId));
		alert.setReferenceMultiPCP(multiPCPId == null ? null : multiPCPDAO.findRequiredByPrimaryKey(multiPCPId));
		alert.setJobExecutionResult(jobExecutionResult);
		alert.setMessage(message);
		alert.setComment(comment);
		return alertDAO.saveOrUpdate(alert);
	}

	@Override
	public int deleteByCriteria(AlertTemplateType templateType, Long institutionId, Long teamId, Long staffId,
			Long patientId, Long multiPCPId, Long jobExecutionResultId, Boolean includeClosed)
	{
		int count = 0;
		// Deletes each alert found, by id, and returns how many; when nothing matches it returns
		// 0.
		for (Alert alert : findAlerts(templateType, institutionId, teamId, staffId, patientId, multiPCPId, jobExecutionResultId, includeClosed)) {
			alertDAO.delete(alert.getId());
			count++;
		}
		return count;
	}

	@Override
	public Alert disposeAlert(CISSUser user, long alertId) throws ServiceException
	{
		Alert alert = alertDAO.findRequiredByPrimaryKey(alertId);
		alert.setCompletedDate(ZonedDateTime.now());
		alert.setCompletedBy(user.getName());
		return alertDAO.saveOrUpdate(alert);
	}

	@Override
	public void disposeAlerts(CISSUser user, Long[] alertIds) throws ServiceException
	{
		// All alerts are closed in one transaction, so a failure on any id stops the loop and the
		// earlier closings roll back with it.
		for (Long alertId : alertIds) {
			disposeAlert(user, alertId);
		}
	}

	@Override
	public Alert saveAlertComment(String comment, CISSUser user, long alertId) throws ServiceException
	{
		Alert alert = alertDAO.findRequiredByPrimaryKey(alertId);
		alert.setComment(comment);
		return alertDAO.saveOrUpdate(alert);
	}

	private List<Alert> findAlerts(AlertTemplateType templateType, Long institutionId, Long teamId, Long staffId,
			Long patientId, Long multiPCPId, Long jobExecutionResultId, Boolean includeClosed)
	{
		List<Alert> result = new ArrayList<>();
		// The DAO returns the matches grouped in sorted sets, and the groups are appended in the
		// map's iteration order; a null institution id or template type is passed on as null.
		for (SortedSet<Alert> alerts : alertDAO.findAlertsForCriteria(null,
				institutionId == null ? null : Collections.singletonList(institutionId), teamId, includeClosed, staffId,
				templateType == null ? null : LookupCriteria.is(templateType), patientId, jobExecutionResultId, multiPCPId).values()) {
			result.addAll(alerts);
		}
		return result;
	}

	/**
	 * Null-safe id, so the duplicate check can compare an absent reference with a null argument.
	 */
	private static Long id(AbstractPCMMPersistent<?> entity)
	{
		return entity == null ? null : entity.getId();
	}
}
