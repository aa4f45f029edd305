package gov.va.med.pcmm.service.scheduledJobs;

import gov.va.med.ciss.model.security.CISSUser;
import gov.va.med.ciss.persistent.SecurityDAO;
import gov.va.med.ciss.service.PcmmEncounterService;
import gov.va.med.ciss.service.PcmmService;
import gov.va.med.ehr.persistence.EhrEncounterDAO;
import gov.va.med.ehr.persistence.EhrPatientDAO;
import gov.va.med.fw.security.LoginManager;
import gov.va.med.pcmm.persistence.dao.PatientAssignmentDAO;
import gov.va.med.pcmm.persistence.dao.VistaStationDataDAO;
import gov.va.med.pcmm.persistence.dao.jobExecution.JobExecutionResultDAO;
import gov.va.med.pcmm.persistence.dao.jobExecution.JobExecutionResultItemDAO;
import gov.va.med.pcmm.persistence.dao.lookup.JobExecutionTypeDAO;
import gov.va.med.pcmm.persistence.dao.lookup.sds.InstitutionDAO;
import gov.va.med.pcmm.persistence.dao.patient.VistaPatientDAO;
import gov.va.med.pcmm.service.PatientAutoInactivationService;
import gov.va.med.pcmm.service.VistaPatientService;
import gov.va.med.pcmm.service.VistaStationDataService;
import gov.va.med.pcmm.service.batch.JobExecutionResultItemService;
import gov.va.med.pcmm.service.batch.JobExecutionResultService;
import gov.va.med.pcmm.service.messaging.listeners.CommonEventsJMSService;
import gov.va.med.pcmm.util.SecurityUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

import com.hazelcast.core.HazelcastInstance;

/**
 * Base of the background jobs: signs the job's thread in as the job's user, and holds the DAOs,
 * services and cluster (its locks) the jobs use.
 */
public abstract class AbstractPCMMScheduledJob
{
	@Autowired
	protected LoginManager loginManager;

	/**
	 * Used by queryCISSUser to find the job's user by name.
	 */
	@Autowired
	protected SecurityDAO securityDAO;

	@Autowired
	protected InstitutionDAO institutionDAO;

	@Autowired
	protected JobExecutionTypeDAO jobExecutionTypeDAO;

	@Autowired
	protected VistaPatientDAO vistaPatientDAO;

	@Autowired
	protected VistaStationDataDAO vistaStationDataDAO;

	@Autowired
	protected PatientAssignmentDAO patientAssignmentDAO;

	@Autowired
	protected JobExecutionResultDAO jobExecutionResultDAO;

	@Autowired
	protected JobExecutionResultItemDAO jobExecutionResultItemDAO;

	@Autowired
	protected EhrEncounterDAO ehrEncounterDAO;

	@Autowired
	protected EhrPatientDAO ehrPatientDAO;

	@Autowired
	protected PcmmService pcmmService;

	@Autowired
	protected PcmmEncounterService pcmmEncounterService;

	@Autowired
	protected CommonEventsJMSService commonEventsJMSService;

	@Autowired
	protected PatientAutoInactivationService patientAutoInactivationService;

	@Autowired
	protected JobExecutionResultService jobExecutionResultService;

	@Autowired
	protected JobExecutionResultItemService jobExecutionResultItemService;

	@Autowired
	protected VistaPatientService vistaPatientService;

	@Autowired
	protected VistaStationDataService vistaStationDataService;

	/** the cluster whose locks the jobs take; only the unattended (job) profile has it */
	@Autowired(required = false)
	@Qualifier("pcmmHazelcastInstanceUnattendedOnly")
	protected HazelcastInstance clusterOpsUnattendedOnly;

	/**
	 * Signs the current thread in as the job's user (a CISSUser of that name).
	 */
	protected void login(String jobUserName)
	{
		// The sign-in belongs to the calling thread: code running on another thread, such as an
		// @Async method, must sign in there itself.
		loginManager.loginAnonymous(jobUserName);
	}

	/**
	 * @return the CISSUser the current thread is signed in as
	 */
	protected CISSUser queryCISSUser()
	{
		// Needs a sign-in on this thread first; it looks the user up in the database by name on
		// every call.
		return securityDAO.getUserByName(SecurityUtil.getCurrentUser().getName());
	}
}
