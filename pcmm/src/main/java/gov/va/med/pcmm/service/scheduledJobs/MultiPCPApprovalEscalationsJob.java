package gov.va.med.pcmm.service.scheduledJobs;

import gov.va.med.pcmm.model.multiPCP.MultiPCPApproval;
import gov.va.med.pcmm.persistence.dao.multiPCP.MultiPCPApprovalDAO;
import gov.va.med.vistalink.institution.InstitutionMapNotInitializedException;

import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * The multi-PCP escalations job is run in order to gather all requisite Multi-PCP requests, and escalate any approval requests that are overdue. 
 * 
 */
@Service
@Profile({"default", "unattended"})
@ManagedResource
public class MultiPCPApprovalEscalationsJob extends AbstractPCMMScheduledJob { 
    
	private static final Logger log = LoggerFactory.getLogger(MultiPCPApprovalEscalationsJob.class);

	public static final String JOB_USER = "PCMM_MPAEUser";
	private static volatile ZonedDateTime lastRunStarted = null;
	private static volatile ZonedDateTime lastRunFinished = null;
	private static volatile ZonedDateTime lastRunEnded = null;
	private static volatile boolean running = false;
	private static volatile String lastError = "";
	// -1 in a slot means that level's query has not returned in the current run.
	private static volatile long[] escalationsFound = {-1L, -1L, -1L};
	
	@Autowired
	private MultiPCPApprovalEscalationsAsyncHelper asyncHelper;

	@Autowired
	private MultiPCPApprovalDAO multiPCPApprovalDAO;

	@Value("${scheduledJobs.multiPcpApprovalEscalation.thresholdForApproverEscalation}")
	private int thresholdForApproverEscalation; 

	@Value("${scheduledJobs.multiPcpApprovalEscalation.thresholdForVisnLevelEscalation}")
	private int thresholdForVisnLevelEscalation; 

	@Value("${scheduledJobs.multiPcpApprovalEscalation.thresholdForNationalLevelEscalation}")
	private int thresholdForNationalLevelEscalation; 
	
	/**
	 * Execute a run of the multi-PCP approval escalations job
	 */
	@ManagedOperation
	@Scheduled(initialDelayString = "${scheduledJobs.startupDelayMillis}", fixedDelayString = "${scheduledJobs.multiPcpApprovalEscalation.fixedDelay}")
	public void performApprovalsEscalations() {
		
		try {
			// Only reported by getInfo; nothing here checks it before a run starts.
			MultiPCPApprovalEscalationsJob.running = true;
			MultiPCPApprovalEscalationsJob.lastError = "";
			MultiPCPApprovalEscalationsJob.lastRunStarted = ZonedDateTime.now();
			// Reset before the queries, so a run that fails midway shows -1 for the levels it did
			// not reach.
			escalationsFound = new long[]{-1, -1, -1};

			// Find approval records not responded to within thresholdForApproverEscalation days
			// These need to be escalated to the next level approver.
			List<MultiPCPApproval> approvalsNeedingApproverEscalation = multiPCPApprovalDAO.findApprovalRequestsWithNoDecision(thresholdForApproverEscalation); 
			// Counts approvals found, not alerts raised: the helper skips approvals decided
			// meanwhile or already alerted at that level.
			escalationsFound[0] = approvalsNeedingApproverEscalation.size();
			// The threshold itself is passed as daysSinceCreation, so the helper's level choice
			// needs approver < VISN < national in settings; if approver and VISN were both 30,
			// this first list would raise VISN alerts. The returned futures are not awaited, so
			// the run ends after submitting, not after the alerts exist.
			performApprovalsEscalationsWithFutures(approvalsNeedingApproverEscalation, thresholdForApproverEscalation);
			
			// Find approval records not responded to within thresholdForVisnLevelEscalation days
			// These need to be escalated to the VISN Coordinator
			List<MultiPCPApproval> approvalsNeedingVISNCoordinatorEscalation = multiPCPApprovalDAO.findApprovalRequestsWithNoDecision(thresholdForVisnLevelEscalation);
			escalationsFound[1] = approvalsNeedingVISNCoordinatorEscalation.size();
			performApprovalsEscalationsWithFutures(approvalsNeedingVISNCoordinatorEscalation, thresholdForVisnLevelEscalation);
	
			// Find approval records not responded to within thresholdForNationalLevelEscalation days
			// These need to be escalated to the national coordinator
			List<MultiPCPApproval> approvalsNeedingNationalCoordinatorEscalation = multiPCPApprovalDAO.findApprovalRequestsWithNoDecision(thresholdForNationalLevelEscalation);
			escalationsFound[2] = approvalsNeedingNationalCoordinatorEscalation.size();
			performApprovalsEscalationsWithFutures(approvalsNeedingNationalCoordinatorEscalation, thresholdForNationalLevelEscalation);
			
			// Set only when all three levels were submitted without an exception; lastRunEnded is
			// set either way.
			MultiPCPApprovalEscalationsJob.lastRunFinished = ZonedDateTime.now();
		} catch (Throwable t) {
			log.error(MultiPCPApprovalEscalationsJob.class.getSimpleName() + " threw exception", t);
			// Kept with the stack frames so getInfo can show it; the exception is not rethrown.
			MultiPCPApprovalEscalationsJob.lastError = t.getMessage() + " \n" + Arrays.toString(t.getStackTrace());
		}
		finally {
			MultiPCPApprovalEscalationsJob.running = false;
			MultiPCPApprovalEscalationsJob.lastRunEnded = ZonedDateTime.now();
		}
	}
	
	/**
	 * Perform the actual escalation logic, for the given list of approvals and time period.
	 * @param approvalsNeedingEscalation - The approvals that need to be escalated
	 * @param daysSinceCreation - The number of days since request creation
	 * @return A {@link Map} of {@link MultiPCPApproval} to {@link Future} objects of {@link Boolean}. A boolean value of true
	 * means that an approver escalation was actually performed.
	 * @throws InstitutionMapNotInitializedException if the institution map needed for VISTA queries to the central site has not been initialized
	 */
	Map<MultiPCPApproval, Future<Boolean>> performApprovalsEscalationsWithFutures(Collection<MultiPCPApproval> approvalsNeedingEscalation, 
			int daysSinceCreation) throws InstitutionMapNotInitializedException {

		log.debug("Running {}", MultiPCPApprovalEscalationsJob.class.getSimpleName());
		login(JOB_USER);

		Map<MultiPCPApproval, Future<Boolean>> results = new HashMap<MultiPCPApproval, Future<Boolean>>();
		
		for (MultiPCPApproval approval : approvalsNeedingEscalation) {
			// Only the id is passed, and the helper reloads the approval in its own new
			// transaction on its executor thread; the call returns at once with a future.
			Future<Boolean> r = asyncHelper.performEscalationForApproval(approval.getId(), daysSinceCreation);
			results.put(approval, r);
		}
		return results;
	}

	@ManagedOperation
	public String getInfo() {
		String separator = "\n";
		// The status fields are static, so they describe this JVM only.
		StringBuffer sb = new StringBuffer("This info is server specific, not aggregate across servers..." + separator);
		sb.append("Scheduling is currently running - ").append(MultiPCPApprovalEscalationsJob.running)
				.append(separator);
		sb.append("Currently running escalation threads - ")
				.append(MultiPCPApprovalEscalationsAsyncHelper.getRunningEscalationCount())
				.append(separator);
		sb.append("Last run started - ").append(MultiPCPApprovalEscalationsJob.lastRunStarted)
				.append(separator);
		sb.append("Last run finished - ").append(MultiPCPApprovalEscalationsJob.lastRunFinished)
				.append(separator);
		sb.append("Last run ended - ").append(MultiPCPApprovalEscalationsJob.lastRunEnded)
				.append(separator);
		sb.append("Last run error - ").append(MultiPCPApprovalEscalationsJob.lastError)
				.append(separator);
		// The labels are fixed text; the three counts follow the approver, VISN and national
		// thresholds in settings, in that order.
		sb.append("15 days escalations found - ").append(MultiPCPApprovalEscalationsJob.escalationsFound[0])
				.append(separator);
		sb.append("30 days escalations found - ").append(MultiPCPApprovalEscalationsJob.escalationsFound[1])
				.append(separator);
		sb.append("45 days escalations found - ").append(MultiPCPApprovalEscalationsJob.escalationsFound[2])
				.append(separator);
		return sb.toString();
	}
}
