/*
 * Holds the collaborators that the service implementations below inherit instead of declaring.
 * Spring injects every protected field into each subclass bean, so a subclass such as the alert or
 * model position service reaches its DAOs through these names and adds only the few DAOs of its
 * own. The class-level transaction setting reaches each subclass's public methods, and a subclass
 * can still override it on a method, as the job execution result service does to save in a
 * transaction of its own. The cluster field is optional, so it is null in any context that has no
 * bean of that name.
 */
package gov.va.med.pcmm.service.impl;

import gov.va.med.ciss.service.PcmmEncounterService;
import gov.va.med.ciss.service.PcmmService;
import gov.va.med.ehr.persistence.EhrEncounterDAO;
import gov.va.med.ehr.persistence.EhrImportLogDAO;
import gov.va.med.ehr.persistence.EhrPatientDAO;
import gov.va.med.ehr.persistence.EhrStaffDAO;
import gov.va.med.pcmm.persistence.dao.PanelPlacementRequestAssignmentDAO;
import gov.va.med.pcmm.persistence.dao.PatientAssignmentDAO;
import gov.va.med.pcmm.persistence.dao.PreceptorAssignmentDAO;
import gov.va.med.pcmm.persistence.dao.StaffDAO;
import gov.va.med.pcmm.persistence.dao.VistaStationDataDAO;
import gov.va.med.pcmm.persistence.dao.alert.AlertDAO;
import gov.va.med.pcmm.persistence.dao.jobExecution.JobExecutionResultDAO;
import gov.va.med.pcmm.persistence.dao.jobExecution.JobExecutionResultItemDAO;
import gov.va.med.pcmm.persistence.dao.lookup.AutoInactivateExtendReasonDAO;
import gov.va.med.pcmm.persistence.dao.lookup.MultiPCPStatusDAO;
import gov.va.med.pcmm.persistence.dao.lookup.MultiPCPStatusReasonDAO;
import gov.va.med.pcmm.persistence.dao.lookup.PatientUnassignmentStatusReasonDAO;
import gov.va.med.pcmm.persistence.dao.lookup.sds.GenderDAO;
import gov.va.med.pcmm.persistence.dao.lookup.sds.InstitutionDAO;
import gov.va.med.pcmm.persistence.dao.lookup.sds.PersonClassDAO;
import gov.va.med.pcmm.persistence.dao.multiPCP.MultiPCPApprovalDAO;
import gov.va.med.pcmm.persistence.dao.multiPCP.MultiPCPDAO;
import gov.va.med.pcmm.persistence.dao.nonvaprovider.NonVaProviderPatientAssignmentDAO;
import gov.va.med.pcmm.persistence.dao.patient.PatientDAO;
import gov.va.med.pcmm.persistence.dao.patient.VistaPatientDAO;
import gov.va.med.pcmm.persistence.dao.patientAssignment.PatientPositionAssignmentDAO;
import gov.va.med.pcmm.persistence.dao.position.PositionDAO;
import gov.va.med.pcmm.persistence.dao.staffAssignment.StaffAssignmentDAO;
import gov.va.med.pcmm.persistence.dao.team.TeamDAO;
import gov.va.med.pcmm.persistence.dao.views.InstitutionAndVisnDAO;
import gov.va.med.pcmm.service.validation.ValidationService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.transaction.annotation.Transactional;

import com.hazelcast.core.HazelcastInstance;

/**
 * Base of the PCMM services: the DAOs, the VistA services, the validation service, the message texts and the cluster
 * (its locks) that they share.
 * <p>
 * Each public method of a service runs in a transaction (joining the caller's, if any) unless it says
 * otherwise; a failure, a refused validation included, rolls back what the method saved.
 */
@Transactional(rollbackFor = Exception.class)
public abstract class AbstractPCMMServiceImpl
{
	/**
	 * Used by the alert service for every lookup, save and delete of alerts, including the
	 * criteria search behind its duplicate check and its bulk delete.
	 */
	@Autowired
	protected AlertDAO alertDAO;

	@Autowired
	protected AutoInactivateExtendReasonDAO autoInactivateExtendReasonDAO;

	@Autowired
	protected EhrEncounterDAO ehrEncounterDAO;

	@Autowired
	protected EhrImportLogDAO ehrImportLogDAO;

	@Autowired
	protected EhrPatientDAO ehrPatientDAO;

	@Autowired
	protected EhrStaffDAO ehrStaffDAO;

	@Autowired
	protected GenderDAO genderDAO;

	@Autowired
	protected InstitutionAndVisnDAO institutionAndVisnDAO;

	/**
	 * Used by the model panel size calculation to load the parent station, by its sta3n, when the
	 * team's own station has no panel size adjustment.
	 */
	@Autowired
	protected InstitutionDAO institutionDAO;

	/**
	 * The job execution result service saves through this inside its own new transaction, so a
	 * job's result outlives a rollback of the job's work.
	 */
	@Autowired
	protected JobExecutionResultDAO jobExecutionResultDAO;

	@Autowired
	protected JobExecutionResultItemDAO jobExecutionResultItemDAO;

	@Autowired
	protected MultiPCPApprovalDAO multiPCPApprovalDAO;

	/**
	 * Loads the multi-PCP that a new alert references; the alert service calls it only when a
	 * multi-PCP id is given.
	 */
	@Autowired
	protected MultiPCPDAO multiPCPDAO;

	@Autowired
	protected MultiPCPStatusDAO multiPCPStatusDAO;

	@Autowired
	protected MultiPCPStatusReasonDAO multiPCPStatusReasonDAO;

	@Autowired
	protected NonVaProviderPatientAssignmentDAO nonVaProviderPatientAssignmentDAO;

	@Autowired
	protected PanelPlacementRequestAssignmentDAO panelPlacementRequestAssignmentDAO;

	@Autowired
	protected PatientAssignmentDAO patientAssignmentDAO;

	@Autowired
	protected PatientDAO patientDAO;

	@Autowired
	protected PatientPositionAssignmentDAO patientPositionAssignmentDAO;

	@Autowired
	protected PatientUnassignmentStatusReasonDAO patientUnassignmentStatusReasonDAO;

	@Autowired
	protected PersonClassDAO personClassDAO;

	/**
	 * Saves the positions that model reconciliation creates, before their first status event is
	 * attached.
	 */
	@Autowired
	protected PositionDAO positionDAO;

	@Autowired
	protected PreceptorAssignmentDAO preceptorAssignmentDAO;

	@Autowired
	protected StaffAssignmentDAO staffAssignmentDAO;

	@Autowired
	protected StaffDAO staffDAO;

	/**
	 * Shared by most services here: alerts load the team they reference, the capacity calculation
	 * loads and saves a team's modeled capacity, and model reconciliation finds the teams of a
	 * model's care type.
	 */
	@Autowired
	protected TeamDAO teamDAO;

	@Autowired
	protected VistaPatientDAO vistaPatientDAO;

	@Autowired
	protected VistaStationDataDAO vistaStationDataDAO;

	@Autowired
	protected PcmmService pcmmService;

	@Autowired
	protected PcmmEncounterService pcmmEncounterService;

	@Autowired
	protected ValidationService validationService;

	@Autowired
	protected MessageSource messageSource;

	/** the cluster whose locks the jobs take; only the unattended (job) profile has it */
	@Autowired(required = false)
	@Qualifier("pcmmHazelcastInstanceUnattendedOnly")
	protected HazelcastInstance clusterOpsUnattendedOnly;
}
