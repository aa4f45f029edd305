/*
 * Recomputes the CPRS header line for one VistA patient and writes it to VistA and to the PCMM
 * database. calculateAndSyncCPRSHeader runs asynchronously and takes a cluster lock. It then opens
 * a new transaction, in which a callback takes a second, per-patient lock, reloads the patient and
 * builds the text with calculateTextForVistaPatient. The text is sent through
 * writeHeaderToVistaAndUpdateDB only when it changed or the sync is forced. The text comes from
 * the patient's current primary care assignments, split into local and remote by sta3n, plus any
 * current non-VA primary care assignment. The private helpers each append one fixed layout to a
 * shared StringBuilder, and the remaining methods flag patients for later sync or update stored
 * fields through DAOs inherited from the superclass.
 */
package gov.va.med.pcmm.service.impl;

import static gov.va.med.pcmm.model.lookup.PatientAssignmentStatus.PatientAssignmentStatusType.ACTIVE;
import static gov.va.med.pcmm.persistence.criteria.DateCriteria.activeAsOfDate;
import static gov.va.med.pcmm.persistence.criteria.LookupCriteria.anyOf;

import gov.va.med.ciss.service.vista.RpcInvocationErrorInfoHolder;
import gov.va.med.pcmm.model.Staff;
import gov.va.med.pcmm.model.VistaStationData;
import gov.va.med.pcmm.model.jobExecution.JobExecutionResult;
import gov.va.med.pcmm.model.jobExecution.JobExecutionResultItem;
import gov.va.med.pcmm.model.lookup.CareType.CareTypeValue;
import gov.va.med.pcmm.model.lookup.MultiPCPStatus;
import gov.va.med.pcmm.model.lookup.MultiPCPStatus.MultiPCPStatusType;
import gov.va.med.pcmm.model.lookup.NonVaProviderCategory.NonVaProviderCategoryType;
import gov.va.med.pcmm.model.lookup.NonVaProviderSpecialty;
import gov.va.med.pcmm.model.lookup.PatientAssignmentStatus.PatientAssignmentStatusType;
import gov.va.med.pcmm.model.lookup.TeamRole.TeamRoleType;
import gov.va.med.pcmm.model.lookup.sds.Institution;
import gov.va.med.pcmm.model.nonvaprovider.NonVaProviderPatientAssignment;
import gov.va.med.pcmm.model.patient.Patient;
import gov.va.med.pcmm.model.patient.VistaPatient;
import gov.va.med.pcmm.model.patientAssignment.PatientAssignment;
import gov.va.med.pcmm.model.patientAssignment.PatientPositionAssignment;
import gov.va.med.pcmm.model.staffAssignment.StaffAssignment;
import gov.va.med.pcmm.model.team.Team;
import gov.va.med.pcmm.model.views.InstitutionAndVisn;
import gov.va.med.pcmm.persistence.criteria.LookupCriteria;
import gov.va.med.pcmm.persistence.queryCustomization.QueryCustomization;
import gov.va.med.pcmm.persistence.queryCustomization.fieldTypes.JobExecutionResultAssociationFieldType;
import gov.va.med.pcmm.service.VistaPatientService;
import gov.va.med.pcmm.service.batch.JobExecutionResultItemService;
import gov.va.med.pcmm.service.cluster.ClusterLockType;
import gov.va.med.pcmm.service.scheduledJobs.CPRSHeaderSyncJobAsyncHelper;
import gov.va.med.pcmm.util.StringUtil;
import gov.va.med.pcmm.util.TimelineUtil;
import gov.va.med.pcmm.util.aop.BeforeCommit;

import java.io.Serializable;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.Future;
import java.util.concurrent.locks.Lock;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.CompareToBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.AsyncResult;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

@Service
public class VistaPatientServiceImpl extends AbstractPCMMServiceImpl implements VistaPatientService {

    /**
     * Transaction manager used to build the TransactionTemplate that runs each header sync in its
     * own transaction.
     */
    @Autowired
    @Qualifier("transactionManager")
    private PlatformTransactionManager tm;

	private static final Logger log = LoggerFactory.getLogger(VistaPatientServiceImpl.class);

	// Constant strings used to build the CPRS header text
	private final static String NO_LOCAL_PACT = "No Local PACT";
	/**
	 * The strings starting with a space are appended directly after a team, staff or station name,
	 * so the space separates them from that text.
	 */
	private final static String NO_PACT_ASSIGNED_ANYWHERE = "No PACT assigned at any VA location";
	private final static String NO_MULTI_PACT_NEEDED = "*No MultiPACT Needed*";
	private final static String PENDING_STATUS = "*PENDING*";
	private final static String CLICK_FOR_PENDING_PACT = " *Click for PENDING PACT*";
	private final static String CLICK_FOR_REMOTE_PACT = " *Click for REMOTE PACT*";
	private final static String CLICK_FOR_REMOTE_PENDING_PACT = " *Click for REMOTE PENDING PACT*";
	private final static String CLICK_FOR_NON_VA_PC = " *Click for Non-VA PC*";
	private final static String CLICK_FOR_PENDING_PACT_AND_NON_VA_PC = " *Click for PENDING PACT, Non-VA PC*";
	private final static String CLICK_FOR_REMOTE_PACT_AND_NON_VA_PC = " *Click for REMOTE PACT, Non-VA PC*";
	private final static String CLICK_FOR_REMOTE_PENDING_PACT_AND_NON_VA_PC = " *Click for REMOTE PENDING PACT, Non-VA PC*"; 

	
	@PersistenceContext(unitName = "pcmmEntityManagerFactory")
	private EntityManager em;
	
	/**
	 * Saves each job result item; writeHeaderToVistaAndUpdateDB relies on it to persist the item
	 * outside the sync transaction.
	 */
	@Autowired
    private JobExecutionResultItemService jobExecutionResultItemService;
	
	/**
	 * Orders assignments by last encounter date only. CompareToBuilder ranks a null date before
	 * any real date, so under the reversed comparator used below the most recent date comes first
	 * and null dates come last.
	 */
	static class PatientAssignmentByLastEncounterDate implements Comparator<PatientAssignment>, Serializable {

		private static final long serialVersionUID = 6355273574915854952L;

		@Override
		public int compare(PatientAssignment o1, PatientAssignment o2) {
			return new CompareToBuilder()
			.append(o1.getLastEncounterDate(), o2.getLastEncounterDate())
			.toComparison();
		}
	}

	@Override
	public VistaPatient saveOrUpdateVistaPatient(VistaPatient vp) {
		return vistaPatientDAO.saveOrUpdate(vp);
	}
	
	/**
	 * Callers in this class always pass false for incrementVersion and the entity's current
	 * version as requiredVersion; the int returned is whatever the DAO reports.
	 */
	@Override
	public int updateFields(long vistaPatientId, boolean incrementVersion, Integer requiredVersion, String cprsHeaderLine, Boolean cprsHeaderLineSynchronizationNeeded, ZonedDateTime cprsHeaderLastSynchronizedDate) {
		return vistaPatientDAO.updateFields(vistaPatientId, incrementVersion, requiredVersion, cprsHeaderLine, cprsHeaderLineSynchronizationNeeded, cprsHeaderLastSynchronizedDate);
	}
	
	@Override
	@BeforeCommit
	public void flagLaterForCPRSHeaderSyncByCriteria(Collection<Long> patientIds) {		
		flagNowForCPRSHeaderSyncByCriteria(patientIds);
	}
	
	@Override
	public int flagNowForCPRSHeaderSyncByCriteria(Collection<Long> patientIds) {		
		// Passes null as the DAO's second criterion, so only the patient ids narrow the update.
		return vistaPatientDAO.flagForCPRSHeaderSyncByCriteria(patientIds, null);
	}
	
	@Override
	public int flagForCPRSHeaderSyncByCriteria(Long directCareStaffId, Long directCareStaffAssignmentId, ZonedDateTime staffAssignmentEventAfter, ZonedDateTime staffAssignmentEventBefore, ZonedDateTime directCareStaffAssignmentActiveAsOf, String sta3n) {
		return vistaPatientDAO.flagForCPRSHeaderSyncByCriteria(directCareStaffId, directCareStaffAssignmentId, staffAssignmentEventAfter, staffAssignmentEventBefore, directCareStaffAssignmentActiveAsOf, sta3n);
	}
	
	@Override
	public int flagForCPRSHeaderSyncForStaffAssignment(StaffAssignment directCareStaffAssignment) {							
		// Only the id of the assignment's team reaches the DAO. A staff assignment without a team
		// fails here with a NullPointerException.
		return vistaPatientDAO.flagForCPRSHeaderSync(directCareStaffAssignment.getTeam().getId());
	}
		
	/**
	 * Through the Spring proxy this runs on the cprsHeaderSyncTaskExecutor pool and hands back a
	 * Future at once. The Future's value is null when the call was skipped because of the lock or
	 * ended in an error.
	 */
	@Async("cprsHeaderSyncTaskExecutor")	
	@Override
	public Future<Map<String, Object>> calculateAndSyncCPRSHeader(JobExecutionResult jobExecutionResult, long vistaPatientId, boolean forceSynchronization) {
						
		// The station-type lock is keyed by "VP_" plus the patient id, so two requests for
		// different patients never block each other here.
		String lockName =  ClusterLockType.CPRS_HEADER_SYNC_STATION.getLockName("VP_" + vistaPatientId);
		Lock lock = clusterOpsUnattendedOnly.getLock(lockName);

		// tryLock does not wait, so a concurrent request for the same patient is dropped rather
		// than queued.
		if (!lock.tryLock()) {
			// We're discarding this request -- another execution of this method for this vistaPatientId is in progress
			return new AsyncResult<>(null);
		}  

		// At this point we're the only thread on any instance running the code in this method for this vistaPatient.
		// The per-patient lock acquired in the transaction callback additionally excludes other callers of that callback.
		try {	// try/catch to ensure the lock is released if an error occurs.		
			
			if (forceSynchronization) {

				// Only forced synchronizations collect RPC error details. Resetting first keeps
				// details from an earlier run out of this result.
				RpcInvocationErrorInfoHolder.setEnabled(true);
				RpcInvocationErrorInfoHolder.reset();

			}
						
			// REQUIRES_NEW starts a transaction independent of any caller's, and the timeout of
			// 300 seconds bounds it because it spans the VistA RPC.
			TransactionTemplate transactionTemplate = new TransactionTemplate(tm);
			transactionTemplate.setPropagationBehavior(TransactionTemplate.PROPAGATION_REQUIRES_NEW);
			transactionTemplate.setTimeout(300);
			
			// Calculate/sync within a *new* transaction so the write to the PCMM DB doesn't have to hold a lock for the duration of the VistA RPC calls/etc.

			VistaPatient vistaPatient = transactionTemplate.execute(getTransactionCallbackForCalculateAndSyncCPRSHeader(jobExecutionResult.getId(), vistaPatientId, forceSynchronization));			
			 		 			 				
			// The map carries the patient under "vistaPatient", which is null when the callback
			// skipped or failed. It carries the collected RPC details under "rpcExecutionInfo",
			// which is an empty string unless the sync was forced.
			Map<String, Object> result = new HashMap<>();
			
			result.put("vistaPatient", vistaPatient);
			result.put("rpcExecutionInfo", forceSynchronization ? RpcInvocationErrorInfoHolder.asString() : "");
			
			return new AsyncResult<>(result);
						
		} catch (Throwable t) {
			
			// Errors are logged and turned into a null result so the Future never completes
			// exceptionally; the finally block still releases the lock.
			log.error(StringUtil.sanitizeLogMessage("Cought error while synchronyzing SPRS header for vista patieont id " + vistaPatientId), t);
			
			return new AsyncResult<>(null);
			
		} finally {

			// Without the finally, an uncaught thrown error/exception would prevent this executing thread from unlocking
			// the advisory lock.
			lock.unlock();
			
 		}

	}

	/**
	 * Builds the callback that does the work inside the new transaction. Only ids cross into it,
	 * and entities are reloaded inside so they belong to this transaction's session. It returns
	 * the patient only when a header was actually sent to VistA; every skip or failure returns
	 * null.
	 */
	private TransactionCallback<VistaPatient> getTransactionCallbackForCalculateAndSyncCPRSHeader(long jobExecutionResultId, final long vistaPatientId, boolean forceSynchronization) {
		return new TransactionCallback<VistaPatient>() {
			  @Override
			  public VistaPatient doInTransaction(TransactionStatus status) {	
				  
				  // This second lock uses the patient-type lock name, which is a different key
				  // from the station-type lock taken by calculateAndSyncCPRSHeader.
				  String lockName = ClusterLockType.CPRS_HEADER_SYNC_PATIENT.getLockName(vistaPatientId);
				  Lock lock = clusterOpsUnattendedOnly.getLock(lockName);
				  
				  if (!lock.tryLock()) {

					  /*
						 If we can't obtain the lock, another thread is already synchronizing the header for this patient (which will
						 result in the same final state as if this thread had done the work).  Return null so that the caller doesn't
						 count this patient as synchronized by this thread.
					   */
					  return null;
					  
				  }
			 
				  try {

					  // Reattach to the session so that lazy loading of nested properties works
					  VistaPatient attachedPatient = vistaPatientDAO.findByPrimaryKey(vistaPatientId);

					  // If CPRS header is up to date, don't need to do anything
					  if (!attachedPatient.isCprsHeaderLineSynchronizationNeeded() && !forceSynchronization) {

						  return null;

					  }

					  // We're the only thread on any instance running the method with this input value (other threads on any PCMM instance attempting to run this method
					  // for the same patient will not be allowed to proceed).
					  String newHeader = calculateTextForVistaPatient(attachedPatient);
					  // The station data is looked up by the patient's sta3n, and its searchEHR
					  // flag decides below whether VistA is written at all.
					  VistaStationData stationData = vistaStationDataDAO.findByStationNumber(attachedPatient.getSta3n());

					  // If don't need to write to VistA, don't need to do more checks
					  if ((newHeader.equals(attachedPatient.getCprsHeaderLine()) && !forceSynchronization) ||  stationData.isSearchEHR()) {

						  updateFields(attachedPatient.getId(), false, attachedPatient.getVersion(), newHeader, false, null);

						  return null;

					  } else {

						  // Finds primary care assignments at the patient's own station number,
						  // active or inactive, with no date limit (first criterion null). Whether
						  // any exist is passed on to the VistA call.
						  List<PatientAssignment> pcAssignments = patientAssignmentDAO.findAssignmentsForCriteria(null, null, attachedPatient.getInstitution().getStationNumber(), attachedPatient.getPatient().getId(), null, LookupCriteria.is(CareTypeValue.PRIMARY_CARE), null, null, LookupCriteria.anyOf(PatientAssignmentStatusType.ACTIVE, PatientAssignmentStatusType.INACTIVE), null);
						  boolean hasPCAssignmentAtStation = !pcAssignments.isEmpty();			  

						  // The job result is reloaded by id in this transaction, with its result
						  // items loaded, so the new result item attaches to a managed entity.
						  JobExecutionResult jobExecutionResult = jobExecutionResultDAO.findRequiredByPrimaryKey(jobExecutionResultId, new QueryCustomization(JobExecutionResultAssociationFieldType.RESULT_ITEMS));

						  writeHeaderToVistaAndUpdateDB(jobExecutionResult, attachedPatient, newHeader, hasPCAssignmentAtStation);

						  log.debug("Updated {} (ID {}) with CPRS header {}", VistaPatient.class.getSimpleName(), attachedPatient.getId(), newHeader);  

						  return attachedPatient;
					  
					  }					  

				  } catch (Throwable t) {

					  // Marking rollback-only undoes this transaction's database writes. The
					  // exception is then swallowed, so the outer method sees a null patient
					  // rather than an error.
					  status.setRollbackOnly();

					  log.error(StringUtil.sanitizeLogMessage("Cought error while synchronyzing SPRS header for vista patieont id " + vistaPatientId), t);

					  return null;

				  } finally {

					  // Without the finally, an uncaught thrown error/exception would prevent this executing thread from unlocking
					  // the advisory lock, requiring intervention to unblock
					  lock.unlock();

				  }

			  }
		};
	}
	
	/**
	 * Builds the header text from the current PACT assignments. The patient's associations must
	 * still be loadable, which the callback ensures by reloading the patient first. The
	 * assignments are split into a local active, a local pending, and remote lists. One of four
	 * layouts is then chosen by which local assignments exist, and within it by how many remote
	 * actives and pendings there are. Each layout is filled in by the helper methods.
	 */
	public String calculateTextForVistaPatient(VistaPatient vistaPatient) {

		// One timestamp is shared by every "as of now" check so all lookups agree on the same
		// instant.
		ZonedDateTime now = ZonedDateTime.now();
		Patient patient = vistaPatient.getPatient();

		Institution institution = vistaPatient.getInstitution();
		String sta3n = institution.getSta3n();

		// Get all *current* PACT assignments (active or pending) for the patient.
		List<PatientAssignment> allPACTAssignments = patientAssignmentDAO.findAssignmentsForCriteria(activeAsOfDate(now), null, null, patient.getId(), null, anyOf(CareTypeValue.PRIMARY_CARE, CareTypeValue.PRIMARY_CARE_HBPC), null, null, anyOf(PatientAssignmentStatusType.ACTIVE, PatientAssignmentStatusType.PENDING), null);

		// Sort the list by the assignments' natural order
		SortedSet<PatientAssignment> sortedPACTAssignments = new TreeSet<>(allPACTAssignments);

		// Split the sorted list into the ones for the local institution and the remote ones.
		PatientAssignment localPending = null;
		PatientAssignment localActive = null;
		List<PatientAssignment> remotePACTPendings = new ArrayList<>();
		List<PatientAssignment> remotePACTPendingsByLED = new ArrayList<>();
		List<PatientAssignment> remotePACTActives = new ArrayList<>();
		List<PatientAssignment> remotePACTActivesByLED = new ArrayList<>();

		for (PatientAssignment pa : sortedPACTAssignments) {

			// Local means the assignment's team institution has the same sta3n as the patient's
			// institution, so divisions under one parent station count as local.
			boolean sameSta3n = pa.getTeam().getInstitution().getSta3n().equals(sta3n);
			String statusCode = pa.getAssignmentStatus().getCode();

			if (sameSta3n) {

				if (ACTIVE.getCode().equals(statusCode)) {

					// If several local actives exist, each overwrites the last, so the one latest
					// in natural order wins; the same holds for the local pending.
					localActive = pa;

				} else if (PatientAssignmentStatusType.PENDING.getCode().equals(statusCode)) {

					localPending = pa;

				}

			} else {

				if (ACTIVE.getCode().equals(statusCode)) {

					remotePACTActives.add(pa);
					remotePACTActivesByLED.add(pa);

				} else if (PatientAssignmentStatusType.PENDING.getCode().equals(statusCode)) {

					remotePACTPendings.add(pa);
					// Inserting at the front reverses the natural order. Because the later sort is
					// stable, pendings with equal last encounter dates stay in that reversed
					// order.
					remotePACTPendingsByLED.add(0, pa);
				}

			}

		}
		
		// If there are several remote actives, the remote station name is calculated from the one that has
		// the most recent LED date.  That cannot be calculated from a sort of the assignment dates on the
		// PatientAssignments, so the lists have to be sorted separately.
		PatientAssignmentByLastEncounterDate ledComparator = new PatientAssignmentByLastEncounterDate();
		// Each list is sorted twice in reverse. Once by natural order is used when there is
		// exactly one element, and once by last encounter date is used to pick the most recent of
		// many.
		Collections.sort(remotePACTActives, Collections.reverseOrder());
		Collections.sort(remotePACTActivesByLED, Collections.reverseOrder(ledComparator));
		Collections.sort(remotePACTPendings, Collections.reverseOrder());
		Collections.sort(remotePACTPendingsByLED, Collections.reverseOrder(ledComparator));

		boolean hasLocalActive			= localActive != null;
		boolean hasLocalPending			= localPending != null;			
		boolean hasRemoteActive			= remotePACTActives.size() > 0;
		boolean hasRemotePending		= remotePACTPendings.size() > 0;			
		boolean hasOnlyOneRemoteActive	= remotePACTActives.size() == 1;
		boolean hasOnlyOneRemotePending	= remotePACTPendings.size() == 1;			
		boolean hasManyRemoteActives	= remotePACTActives.size() > 1;
		boolean hasManyRemotePendings	= remotePACTPendings.size() > 1;

		// With exactly one remote active, remoteActive and mostRecentRemoteActiveByLED are the
		// same assignment. With several, remoteActive is null and only the LED pick is used; the
		// pending pair follows the same rule.
		PatientAssignment remoteActive = hasOnlyOneRemoteActive ? remotePACTActives.get(0) : null;
		PatientAssignment mostRecentRemoteActiveByLED = hasRemoteActive ? remotePACTActivesByLED.get(0) : null;

		PatientAssignment remotePending = hasOnlyOneRemotePending ? remotePACTPendings.get(0) : null;
		PatientAssignment mostRecentRemotePending = hasRemotePending ? remotePACTPendingsByLED.get(0) : null;

		// Only non-VA assignments with the primary care specialty that are active now, in any
		// non-VA category, add the Non-VA PC click text.
		List<NonVaProviderPatientAssignment> nonVaProviderAssignments = nonVaProviderPatientAssignmentDAO.findByCriteria(patient.getId(), activeAsOfDate(ZonedDateTime.now()), null, anyOf(NonVaProviderCategoryType.getAllNonVATypes()), LookupCriteria.is(NonVaProviderSpecialty.NonVaProviderSpecialtyType.PRIMARY_CARE), null, null);
		boolean hasNonVaProviderAssignment = !nonVaProviderAssignments.isEmpty();

		// The header is calculated based on the combination of local active, local pending,
		// remote active, remote pending.
		StringBuilder sb = new StringBuilder();

		// Example with no local assignment, one remote active, no remote pending and no non-VA
		// provider: the text is "Home: No Local PACT; V21/123A Remote...: Team A / PCP name". Here
		// Home and Remote are the abbreviated station names built by calculateCommonColumnB.
		if (!hasLocalActive && !hasLocalPending) { // no active and no pending

			// Get canceled local primary care assignments and look for one whose MultiPCP request was denied.
			List<PatientAssignment> canceledLocalMultiPACTAssignments = patientAssignmentDAO.findAssignmentsForCriteria(null, null, sta3n, patient.getId(), null, LookupCriteria.is(CareTypeValue.PRIMARY_CARE), null, null, LookupCriteria.is(PatientAssignmentStatusType.CANCELED), null);

			PatientAssignment canceledMultiPACTAssignment = null;
			for (PatientAssignment pa : canceledLocalMultiPACTAssignments) {
				MultiPCPStatus status = pa.getMultiPCPStatus();
				// Assignments with no MultiPCP status are skipped, and only the first canceled one
				// with a DENIED status is used.
				if (status != null && MultiPCPStatusType.DENIED == status.getLookupType()) {
					canceledMultiPACTAssignment = pa;
					break;
				}
			}

			if (canceledMultiPACTAssignment == null) {

				// Every combination of remote counts is covered in turn, because hasRemoteActive
				// true means exactly one of the one-active or many-actives branches applies.
				if (!hasRemoteActive && !hasRemotePending) {

					sb.append(NO_PACT_ASSIGNED_ANYWHERE);
					if (hasNonVaProviderAssignment) {

						sb.append(CLICK_FOR_NON_VA_PC);

					}

				} else if (!hasRemoteActive && hasOnlyOneRemotePending) {

					calculateCommonColumnB(now, institution, remotePending, sb, true);

					if (hasNonVaProviderAssignment) {

						sb.append(CLICK_FOR_NON_VA_PC);

					}

				} else if (!hasRemoteActive && hasManyRemotePendings) {

					calculateCommonColumnB(now, institution, mostRecentRemotePending, sb, true);								

					if (hasNonVaProviderAssignment) {

						sb.append(CLICK_FOR_NON_VA_PC);

					}

				} else if (hasOnlyOneRemoteActive) {

					calculateCommonColumnB(now, institution, remoteActive, sb, false);

					// In this single-remote-active layout, a remote pending adds the
					// click-for-remote text, otherwise only a non-VA assignment adds click text.
					if (hasRemotePending) {

						sb.append(hasNonVaProviderAssignment ? CLICK_FOR_REMOTE_PACT_AND_NON_VA_PC : CLICK_FOR_REMOTE_PACT);

					} else if (hasNonVaProviderAssignment) {

						sb.append(CLICK_FOR_NON_VA_PC);

					}							

				} else if (hasManyRemoteActives) {

					calculateCommonColumnB(now, institution, mostRecentRemoteActiveByLED, sb, false);

					sb.append(hasNonVaProviderAssignment ? CLICK_FOR_REMOTE_PACT_AND_NON_VA_PC : CLICK_FOR_REMOTE_PACT);

				}

			} else {	// there is a canceled local primary care assignment with a denied MultiPCP request

				// In the denied-MultiPCP case remote pendings are ignored. With no remote active
				// the text is the no-PACT message, even when remote pendings exist.
				if (!hasRemoteActive) {

					sb.append(NO_PACT_ASSIGNED_ANYWHERE);
					if (hasNonVaProviderAssignment) {

						sb.append(CLICK_FOR_NON_VA_PC);

					}

				} else if (hasOnlyOneRemoteActive) {

					calculateCommonColumnF(institution, remoteActive, hasNonVaProviderAssignment, sb);

				} else if (hasManyRemoteActives) {

					calculateCommonColumnF(institution, mostRecentRemoteActiveByLED, hasNonVaProviderAssignment, sb);

				}

			}

		} else if (!hasLocalActive && hasLocalPending) { // no active and has pending

			if (!hasRemoteActive && !hasRemotePending) {

				// Example: "Home: *PENDING* Team A / PCP name", followed by the non-VA click text
				// when such an assignment exists.
				appendStationNameColon(localPending.getTeam().getInstitution(), sb);
				sb.append(PENDING_STATUS).append(" ");
				sb.append(localPending.getTeam().getName());
				appendPCPAndAP(now, localPending, sb);

				if (hasNonVaProviderAssignment) {

					sb.append(CLICK_FOR_NON_VA_PC);

				}

			} else if (!hasRemoteActive && hasOnlyOneRemotePending) {

				calculateCommonColumnC(now, localPending, remotePending, true, hasNonVaProviderAssignment, sb);

			} else if (!hasRemoteActive && hasManyRemotePendings) {

				calculateCommonColumnC(now, localPending, mostRecentRemotePending, true, hasNonVaProviderAssignment, sb);

			} else if (hasOnlyOneRemoteActive) {

				calculateCommonColumnC(now, localPending, remoteActive, false, hasNonVaProviderAssignment, sb);

			} else if (hasManyRemoteActives) {

				calculateCommonColumnC(now, localPending, mostRecentRemoteActiveByLED, false, hasNonVaProviderAssignment, sb);

			}

		} else if (hasLocalActive && !hasLocalPending) { // has active and no pending

			if (!hasRemoteActive && !hasRemotePending) {

				// Local active only: the station name and team, then PCP and associate providers,
				// because appendDCPs is true.
				appendStationTeam(now, institution, localActive, sb, true);
				if (hasNonVaProviderAssignment) {

					sb.append(CLICK_FOR_NON_VA_PC);

				}

			} else if (!hasRemoteActive && hasOnlyOneRemotePending) {

				calculateCommonColumnD(now, institution, localActive, remotePending, true, sb, true, hasNonVaProviderAssignment);

			} else if (!hasRemoteActive && hasManyRemotePendings) {

				calculateCommonColumnD(now, institution, localActive, mostRecentRemotePending, true, sb, true, hasNonVaProviderAssignment);

			} else if (hasOnlyOneRemoteActive) {

				calculateCommonColumnD(now, institution, localActive, remoteActive, false, sb, true, hasNonVaProviderAssignment);

			} else if (hasManyRemoteActives) {

				calculateCommonColumnD(now, institution, localActive, mostRecentRemoteActiveByLED, false, sb, true, hasNonVaProviderAssignment);

			}

		} else if (hasLocalActive && hasLocalPending) { // has active and has pending

			if (!hasRemoteActive && !hasRemotePending) {

				appendStationTeam(now, institution, localActive, sb, true);

				// A local pending next to a local active is shown only as click text, never with
				// its own team name.
				sb.append(hasNonVaProviderAssignment ? CLICK_FOR_PENDING_PACT_AND_NON_VA_PC : CLICK_FOR_PENDING_PACT);

			} else if (!hasRemoteActive && hasOnlyOneRemotePending) {

				calculateCommonColumnE(now, institution, localActive, remotePending, true, sb, true, hasNonVaProviderAssignment);

			} else if (!hasRemoteActive && hasManyRemotePendings) {

				calculateCommonColumnE(now, institution, localActive, mostRecentRemotePending, true, sb, true, hasNonVaProviderAssignment);

			} else if (hasOnlyOneRemoteActive) {

				calculateCommonColumnE(now, institution, localActive, remoteActive, false, sb, true, hasNonVaProviderAssignment);

			} else if (hasManyRemoteActives) {

				calculateCommonColumnE(now, institution, localActive, mostRecentRemoteActiveByLED, false, sb, true, hasNonVaProviderAssignment);

			}

		}

		return sb.toString();

	}

	/**
	 * Returns the top-level institution for an assignment's institution. An institution whose
	 * station number equals its sta3n is already top-level, and null input returns null.
	 */
	private Institution getParentInstitutionForInstitution(Institution institution) {
		if (institution != null) {
			if (institution.getStationNumber().equals(institution.getSta3n())) {
				return institution;
			}
			
			// use parent institution if it has been loaded; otherwise (to avoid LazyInitializationError), look up top-level institution			
			Institution parentInstitution = institution.getParent();
			if (parentInstitution != null) {
				return parentInstitution;	
			}
																		
			// A lookup by sta3n finds the top-level institution whose station number is that
			// sta3n.
			return institutionDAO.findByStationNumber(institution.getSta3n());
					
		}
		return institution;
	}
	
	/**
	 * Writes "Name: " or, for a division, "Parent | Division: ". Each name is cut by abbreviate to
	 * at most 15 characters. For example, "Hillview MC Annex" becomes "Hillview MC ...", and the
	 * regex then drops the space before the dots to give "Hillview MC...".
	 */
	private void appendStationNameColon(Institution assignmentInstitution, StringBuilder sb) {

		Institution pInstitution = getParentInstitutionForInstitution(assignmentInstitution);
		if (!assignmentInstitution.getStationNumber().equals(pInstitution.getStationNumber())) {

			sb.append(StringUtils.abbreviate(pInstitution.getName(), 15).replaceAll("\\s+\\.\\.\\.", "...")).append(" | ");

		}

		sb.append(StringUtils.abbreviate(assignmentInstitution.getName(), 15).replaceAll("\\s+\\.\\.\\.", "...")).append(": ");

	}

	/**
	 * Layout used when the station has no local assignment: the local station name, "No Local
	 * PACT", the remote station, then the remote team with its PCP and associate providers.
	 * appendFuture adds the PENDING marker when the remote assignment is pending.
	 */
	private void calculateCommonColumnB(ZonedDateTime now, Institution institution, PatientAssignment remoteAssignment, StringBuilder sb, boolean appendFuture) {

		appendStationNameColon(institution, sb);
		sb.append(NO_LOCAL_PACT);
		appendRemoteStationName(sb, remoteAssignment);
		sb.append(": ");		

		if (appendFuture) {		// remote pending assignments are shown with the PENDING status

			sb.append(PENDING_STATUS).append(" ");

		}

		sb.append(remoteAssignment.getTeam().getName());
		appendPCPAndAP(now, remoteAssignment, sb);

	}

	/**
	 * Layout for a local pending alongside a remote assignment: the pending team line comes first,
	 * then the remote station. The click text names a remote pending or a remote active, with
	 * Non-VA PC added when such an assignment exists.
	 */
	private void calculateCommonColumnC(ZonedDateTime now, PatientAssignment localPA, PatientAssignment remotePA, boolean remoteIsPending, boolean hasNonVaProviderAssignment, StringBuilder sb) {

		appendStationNameColon(localPA.getTeam().getInstitution(), sb);
		sb.append(PENDING_STATUS).append(" ");
		sb.append(localPA.getTeam().getName());
		appendPCPAndAP(now, localPA, sb);

		appendRemoteStationName(sb, remotePA);
		remotePA.getAssignmentStatus();

		if (remoteIsPending) {

			sb.append(hasNonVaProviderAssignment ? CLICK_FOR_REMOTE_PENDING_PACT_AND_NON_VA_PC : CLICK_FOR_REMOTE_PENDING_PACT);

		} else {

			sb.append(hasNonVaProviderAssignment ? CLICK_FOR_REMOTE_PACT_AND_NON_VA_PC : CLICK_FOR_REMOTE_PACT);

		}

	}

	/**
	 * Layout for a local active alongside a remote assignment. It matches column C except that the
	 * local team is shown without the PENDING marker, through appendStationTeam.
	 */
	private void calculateCommonColumnD(ZonedDateTime now, Institution institution, PatientAssignment localPA, PatientAssignment remotePA, boolean remoteIsPending, StringBuilder sb, boolean appendDCPs, boolean hasNonVaProviderAssignment) {

		appendStationTeam(now, institution, localPA, sb, appendDCPs);
		appendRemoteStationName(sb, remotePA);

		if (remoteIsPending) {

			sb.append(hasNonVaProviderAssignment ? CLICK_FOR_REMOTE_PENDING_PACT_AND_NON_VA_PC : CLICK_FOR_REMOTE_PENDING_PACT);

		} else {

			sb.append(hasNonVaProviderAssignment ? CLICK_FOR_REMOTE_PACT_AND_NON_VA_PC : CLICK_FOR_REMOTE_PACT);

		}

	}

	/**
	 * Like column D but with the click-for-pending text right after the local team. That text
	 * never mentions non-VA care; the non-VA mention is carried by the remote click text at the
	 * end.
	 */
	private void calculateCommonColumnE(ZonedDateTime now, Institution institution, PatientAssignment localPA, PatientAssignment remotePA, boolean remoteIsPending, StringBuilder sb, boolean appendDCPs, boolean hasNonVaProviderAssignment) {

		appendStationTeam(now, institution, localPA, sb, appendDCPs);
		sb.append(CLICK_FOR_PENDING_PACT);
		appendRemoteStationName(sb, remotePA);				

		if (remoteIsPending) {

			sb.append(hasNonVaProviderAssignment ? CLICK_FOR_REMOTE_PENDING_PACT_AND_NON_VA_PC : CLICK_FOR_REMOTE_PENDING_PACT);

		} else {

			sb.append(hasNonVaProviderAssignment ? CLICK_FOR_REMOTE_PACT_AND_NON_VA_PC : CLICK_FOR_REMOTE_PACT);

		}

	}

	/**
	 * Layout for a denied MultiPCP request with a remote active. No team or provider is shown, and
	 * the ": " plus the leading space of the click text yields two spaces, as in "Home: *No
	 * MultiPACT Needed*; V21/123A Remote:  *Click for REMOTE PACT*".
	 */
	private void calculateCommonColumnF(Institution institution, PatientAssignment remoteAssignment, boolean hasNonVaProviderAssignment, StringBuilder sb) {

		appendStationNameColon(institution, sb);
		sb.append(NO_MULTI_PACT_NEEDED);
		appendRemoteStationName(sb, remoteAssignment);
		sb.append(": ").append(hasNonVaProviderAssignment ? CLICK_FOR_REMOTE_PACT_AND_NON_VA_PC : CLICK_FOR_REMOTE_PACT);

	}

	/**
	 * The station name comes from the assignment's team institution, not from the institution
	 * parameter.
	 */
	private void appendStationTeam(ZonedDateTime now, Institution institution, PatientAssignment pa, StringBuilder sb, boolean appendDCPs) {

		Team team = pa.getTeam();		
		Institution i = team.getInstitution();

		appendStationNameColon(i, sb);
		sb.append(pa.getTeam().getName());

		if (appendDCPs) {
			
			appendPCPAndAP(now, pa, sb);
				

		}	

	}

	/**
	 * Appends "; V<visn>/<station number> <abbreviated name>" for the assignment's team
	 * institution. The VISN comes from the institution-and-VISN view looked up by the institution
	 * id.
	 */
	private void appendRemoteStationName(StringBuilder sb, PatientAssignment pa) {
		
		Team team = pa.getTeam();		
		Institution i = team.getInstitution();						
		InstitutionAndVisn iAndV = institutionAndVisnDAO.getForStationId(i.getId());		
				
		// Get rid of the non number text of the VISN name
		String visnNumber = iAndV.getVisnName().replaceAll("[^\\d.]", "");

		sb.append("; V").append(visnNumber).append("/").append(i.getStationNumber()).append(" ")
		.append(StringUtils.abbreviate(i.getName(), 15).replaceAll("\\s+\\.\\.\\.", "..."));

	}
	
	/**
	 * Appends the PCP and any associate providers as " / PCP x / AP y / NPAP z / PAAP w", in that
	 * fixed order, omitting absent ones. Names use the staff's short CPRS format.
	 */
	private void appendPCPAndAP(ZonedDateTime now, PatientAssignment assignment, StringBuilder sb) {
		
		Team team = assignment.getTeam();
				
		SortedSet<PatientPositionAssignment> positionAssignments = assignment.getAssociatedPositions();
		
		// The first element of the team's staff assignments as of now, with the fourth criterion
		// set to true, is taken as the PCP; an empty set means no PCP is shown.
		SortedSet<StaffAssignment> primarySAs = team.getStaffAssignmentsForCriteria(null, now, null, true, null, null);
		StaffAssignment pcpStaffAssignment = primarySAs.isEmpty() ? null : primarySAs.first();
		Staff pcp = pcpStaffAssignment == null ? null : pcpStaffAssignment.getStaff();
		
		Staff ap = null;
		Staff npap = null;
		Staff paap = null;		
				
		SortedSet<StaffAssignment> allSAs = team.getStaffAssignmentsForCriteria(null, now, null, null, null, null);
		List<PatientPositionAssignment> activeAssignments = TimelineUtil.getActiveAssignments(positionAssignments, now);
		
		// For each position assignment active now, the team's staff assignments on that same
		// position are scanned. A later active position can overwrite an associate provider found
		// for an earlier one.
		for (PatientPositionAssignment activeAssignment : activeAssignments) {			
			
			for (StaffAssignment sa : allSAs) {

				// Skip SAs that don't connect to the active position
				if (!sa.getPosition().getId().equals(activeAssignment.getPosition().getId())) {

					continue;

				}

				// HBPC teams yield only an AP. Plain primary care teams yield an AP, NPAP or PAAP
				// by the position's team role, and other care types yield none.
				if (team.getCareType().getCode().equals(CareTypeValue.PRIMARY_CARE_HBPC.getCode())) {

					if (TeamRoleType.ASSOCIATE_PROVIDER == sa.getPosition().getTeamRole().getLookupType()) {

						ap = sa.getStaff();
						// break leaves the scan of this position after the first matching staff
						// assignment; the outer loop continues with the next active position.
						break;

					}

				} else if (team.getCareType().getCode().equals(CareTypeValue.PRIMARY_CARE.getCode())) {

					if (TeamRoleType.ASSOCIATE_PROVIDER == sa.getPosition().getTeamRole().getLookupType()) {

						ap = sa.getStaff();
						break;

					} else if (TeamRoleType.NURSE_PRACTITIONER_ASSOCIATE_PROVIDER == sa.getPosition().getTeamRole().getLookupType()) {

						npap = sa.getStaff();
						break;

					} else if (TeamRoleType.PHYSICIAN_ASSISTANT_ASSOCIATE_PROVIDER == sa.getPosition().getTeamRole().getLookupType()) {

						paap = sa.getStaff();
						break;

					}

				}

			}

		}
				
		if (pcp != null) {

			sb.append(" / PCP ").append(pcp.getDisplayNameCPRSFormatShort());

		}

		if (ap != null) {

			sb.append(" / AP ").append(ap.getDisplayNameCPRSFormatShort());

		}

		if (npap != null) {

			sb.append(" / NPAP ").append(npap.getDisplayNameCPRSFormatShort());

		}

		if (paap != null) {

			sb.append(" / PAAP ").append(paap.getDisplayNameCPRSFormatShort());

		}	
		
	}


	/**
	 * Update the CPRS Header Text in VistA and then update PCMM on success. A job execution result item
	 * is saved regardless of outcome.
	 * 
	 * @param jobExecutionResult the {@link JobExecutionResult} the result item is recorded for
	 * @param vistaPatient the {@link VistaPatient} to update the CPRS Header Text for
	 * @param header the CPRS Header Text to be saved
	 * @param hasPCAssignmentAtStation whether the patient has a primary care assignment at the station
	 */
	private void writeHeaderToVistaAndUpdateDB(JobExecutionResult jobExecutionResult, VistaPatient vistaPatient, String header, boolean hasPCAssignmentAtStation) {
		String stationNumber = vistaPatient.getInstitution().getStationNumber();
		String patientName = vistaPatient.getPatient().getDisplayName();

		log.info("{} updating header of VistaPatient ID {} (patient {}) at station {} to \"{}\"", CPRSHeaderSyncJobAsyncHelper.class.getSimpleName(), vistaPatient.getId(), patientName, stationNumber, header);

		// The same start time stamps the result item and becomes the last-synchronized date stored
		// on success.
		ZonedDateTime startTime = ZonedDateTime.now();
		JobExecutionResultItem resultItem = new JobExecutionResultItem(startTime);
		resultItem.setJobExecutionResult(jobExecutionResult);
		resultItem.setReferencePatient(vistaPatient.getPatient());

		try {

			// If the VistA call throws, updateFields is never reached, so the stored header and
			// sync flag keep their old values. The exception is caught here and does not mark the
			// transaction for rollback.
			pcmmService.setCPRSHeaderText(stationNumber, null, vistaPatient.getDfn(), header, hasPCAssignmentAtStation);

			// Store the new header, clear the sync flag and record the synchronization date in one step.
			updateFields(vistaPatient.getId(), false, vistaPatient.getVersion(), header, false, startTime);

			resultItem.setItemSuccessful(true);
			resultItem.setItemStatusMessageStr("Header text for " + patientName + " at station " + stationNumber + " updated to \"" + header + "\"");

		} catch (Exception e) {

			log.error("Encountered an exception while trying to update header text for station " + stationNumber, e);	
			resultItem.setItemSuccessful(false);
			resultItem.setStatusException(e);
			resultItem.setItemStatusMessageStr("Error updating header text for patient " + patientName + " at station " + stationNumber);

		}

		// The resultItem should always be committed regardless of whether the rest of the transaction is rolled back or not
		resultItem = jobExecutionResultItemService.saveOrUpdateInNewTransaction(resultItem);
	}	
}
