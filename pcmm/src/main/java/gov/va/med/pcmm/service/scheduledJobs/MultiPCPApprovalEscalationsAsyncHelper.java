package gov.va.med.pcmm.service.scheduledJobs;

import gov.va.med.pcmm.model.alert.template.AlertTemplate.AlertTemplateType;
import gov.va.med.pcmm.model.multiPCP.MultiPCP;
import gov.va.med.pcmm.model.multiPCP.MultiPCPApproval;
import gov.va.med.pcmm.persistence.criteria.LookupCriteria;
import gov.va.med.pcmm.persistence.dao.alert.AlertDAO;
import gov.va.med.pcmm.persistence.dao.multiPCP.MultiPCPApprovalDAO;
import gov.va.med.pcmm.service.alert.AlertService;

import java.util.Collections;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.AsyncResult;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Escalates one Multi-PCP approval left without decision: past each threshold of days in settings, an alert of
 * that level (approver, VISN, national) goes to the approving station, referring to the patient and the request.
 * Each level's alert is raised once for an approval.
 */
@Service
public class MultiPCPApprovalEscalationsAsyncHelper extends AbstractPCMMScheduledJob
{
	private static final Logger log = LoggerFactory.getLogger(MultiPCPApprovalEscalationsAsyncHelper.class);

	/**
	 * Static, so it counts calls in progress across every thread of this JVM; the job's info
	 * report reads it.
	 */
	private static final AtomicInteger running = new AtomicInteger(0);

	@Autowired
	private MultiPCPApprovalDAO multiPCPApprovalDAO;

	@Autowired
	private AlertDAO alertDAO;

	@Autowired
	private AlertService alertService;

	@Value("${scheduledJobs.multiPcpApprovalEscalation.thresholdForVisnLevelEscalation}")
	private int thresholdForVisnLevelEscalation;

	@Value("${scheduledJobs.multiPcpApprovalEscalation.thresholdForNationalLevelEscalation}")
	private int thresholdForNationalLevelEscalation;

	/**
	 * @return the number of escalations running now on this server
	 */
	public static int getRunningEscalationCount()
	{
		return running.get();
	}

	/**
	 * Raises the escalation alert of the level whose threshold is daysSinceCreation, unless the approval was
	 * decided meanwhile or that alert was raised before.
	 *
	 * @return a future holding true if an alert was raised
	 */
	@Async("multiPcpApprovalEscalationTaskExecutor")
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public Future<Boolean> performEscalationForApproval(Long approvalId, int daysSinceCreation)
	{
		// Raised before the try so the decrement in finally pairs with it on every path, including
		// a failed lookup or alert.
		running.incrementAndGet();
		try {
			login(MultiPCPApprovalEscalationsJob.JOB_USER);
			MultiPCPApproval approval = multiPCPApprovalDAO.findRequiredByPrimaryKey(approvalId);
			// Any recorded decision, approve or deny, ends the escalation.
			if (approval.isApproved() != null) {
				return new AsyncResult<>(false);
			}
			// The highest threshold is tested first. With a VISN threshold of 30 and a national
			// one of 45, 45 or more gives national, 30 to 44 gives VISN, and anything lower gives
			// the approver level.
			AlertTemplateType level = daysSinceCreation >= thresholdForNationalLevelEscalation ? AlertTemplateType.MULTIPCP_REQUEST_NATIONAL_ESCALATION
					: daysSinceCreation >= thresholdForVisnLevelEscalation ? AlertTemplateType.MULTIPCP_REQUEST_VISN_ESCALATION
					: AlertTemplateType.MULTIPCP_REQUEST_APPROVER_ESCALATION;
			MultiPCP request = approval.getMultiPCP();
			Long stationId = approval.getApprovingStation().getId();
			// An existing alert of this level for this station and request stops a second one, so
			// repeated runs raise each level once per approval.
			if (!alertDAO.findAlertsForCriteria(null, Collections.singletonList(stationId), null, null, null, LookupCriteria.is(level), null,
					null, request.getId()).isEmpty()) {
				return new AsyncResult<>(false);
			}
			String message = "The Multi-PACT request for " + request.getPatient().getDisplayName() + " has waited more than "
					+ daysSinceCreation + " days for the decision of " + approval.getApprovingStation().getDisplayName() + ".";
			alertService.createAlerts(level, stationId, null, null, request.getPatient().getId(), request.getId(), false, null, null, message, null);
			log.info("Escalated approval {} of Multi-PCP request {} ({})", approvalId, request.getId(), level);
			return new AsyncResult<>(true);
		}
		finally {
			running.decrementAndGet();
		}
	}
}
