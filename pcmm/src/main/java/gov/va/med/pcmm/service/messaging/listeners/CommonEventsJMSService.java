/*
 * Carries work through one JMS destination: this same bean both posts and consumes the messages.
 * Each public send method fills an event object, serializes it to bytes with SerializationUtil and
 * sends a MapMessage through the common-events JmsTemplate, with a CommonEventsType code under the
 * type key and the bytes under the event key; a few also add a job execution result id or a
 * station number. On the consuming side, handleMessage gets a map of those fields, resolves the
 * code back to a CommonEventsType, deserializes the bytes and switches to one branch per type. The
 * branches save or update job item results, process a Vista patient event under a per-station task
 * limit, flag teams, or create alerts. Sender and receiver agree only through the key constants
 * and the enum codes, so both sides must change together.
 */
package gov.va.med.pcmm.service.messaging.listeners;

import gov.va.med.ciss.model.rpc.PcmmPatientEvent;
import gov.va.med.ciss.model.security.CISSUser;
import gov.va.med.ciss.persistent.SecurityDAO;
import gov.va.med.fw.security.LoginManager;
import gov.va.med.fw.security.UserPrincipal;
import gov.va.med.fw.service.jms.MessageProducerException;
import gov.va.med.fw.util.StringUtils;
import gov.va.med.pcmm.model.VistaStationData;
import gov.va.med.pcmm.model.alert.template.AlertTemplate.AlertTemplateType;
import gov.va.med.pcmm.model.jobExecution.JobExecutionResult;
import gov.va.med.pcmm.model.jobExecution.JobExecutionResultItem;
import gov.va.med.pcmm.model.lookup.CareType;
import gov.va.med.pcmm.model.lookup.LookupType;
import gov.va.med.pcmm.model.lookup.sds.Institution;
import gov.va.med.pcmm.model.multiPCP.MultiPCP;
import gov.va.med.pcmm.model.patient.Patient;
import gov.va.med.pcmm.model.position.Position;
import gov.va.med.pcmm.model.team.Team;
import gov.va.med.pcmm.persistence.criteria.DateCriteria;
import gov.va.med.pcmm.persistence.criteria.LookupCriteria;
import gov.va.med.pcmm.persistence.dao.PatientAssignmentDAO;
import gov.va.med.pcmm.persistence.dao.VistaStationDataDAO;
import gov.va.med.pcmm.persistence.dao.jobExecution.JobExecutionResultDAO;
import gov.va.med.pcmm.persistence.dao.jobExecution.JobExecutionResultItemDAO;
import gov.va.med.pcmm.persistence.dao.lookup.sds.InstitutionDAO;
import gov.va.med.pcmm.persistence.dao.multiPCP.MultiPCPDAO;
import gov.va.med.pcmm.persistence.dao.patient.PatientDAO;
import gov.va.med.pcmm.persistence.dao.patient.VistaPatientDAO;
import gov.va.med.pcmm.persistence.dao.position.PositionDAO;
import gov.va.med.pcmm.persistence.dao.team.TeamDAO;
import gov.va.med.pcmm.persistence.queryCustomization.QueryCustomization;
import gov.va.med.pcmm.persistence.queryCustomization.fieldTypes.PatientAssignmentAssociationFieldType;
import gov.va.med.pcmm.service.PatientAutoInactivationService;
import gov.va.med.pcmm.service.alert.AlertService;
import gov.va.med.pcmm.service.batch.JobExecutionResultItemService;
import gov.va.med.pcmm.service.messaging.events.CreateJobItemEvent;
import gov.va.med.pcmm.service.messaging.events.MarkForCprsHeaderUpdateEvent;
import gov.va.med.pcmm.service.messaging.events.MarkTeamForValidationEvent;
import gov.va.med.pcmm.service.messaging.events.MultiPCPEvent;
import gov.va.med.pcmm.service.messaging.events.PatientAssignmentEncountersUpdateEvent;
import gov.va.med.pcmm.service.messaging.events.TVCRoleRemovedEvent;
import gov.va.med.pcmm.service.messaging.events.TeamReconciliationEvent;
import gov.va.med.pcmm.service.messaging.events.UpdateBatchJobItemEvent;
import gov.va.med.pcmm.service.validation.ServiceValidationException;
import gov.va.med.pcmm.service.vistaUpdate.RetryRequestedException;
import gov.va.med.pcmm.service.vistaUpdate.StationTaskLimiter;
import gov.va.med.pcmm.util.LookupUtil;
import gov.va.med.pcmm.util.SecurityUtil;
import gov.va.med.pcmm.util.SerializationUtil;

import java.io.IOException;
import java.io.Serializable;
import java.time.ZonedDateTime;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Resource;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.MessageSource;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.MessageCreator;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class CommonEventsJMSService {
	private static final Logger log = LoggerFactory.getLogger(CommonEventsJMSService.class);

	/**
	 * Map keys shared by the senders and handleMessage. Renaming a value on one side only means
	 * the other side reads null for that key.
	 */
	private static final String PARAM_COMMON_EVENTS_TYPE = "commonEventsType";
	private static final String PARAM_JOB_EXECUTION_RESULT_ID = "jobExecutionResultId";
	private static final String PARAM_EVENT = "event";
	private static final String PARAM_STATION_NUMBER = "stationNumber";
	private static final String BATCH_JOB_ITEM_ID = "batchJobItemId";
	private static final String BATCH_JOB_ITEM_END = "batchJobItemEnd";

	/**
	 * Every send method posts through this template with send(MessageCreator), so messages go to
	 * the template's default destination.
	 */
	@Resource(name = "jmsTemplate.commonEvents")
	private JmsTemplate commonEventsJmsTemplate;

	/**
	 * Used only in the encounter-update branch, which logs in anonymously before doing its work.
	 */
	@Autowired
	protected LoginManager loginManager;

	@Autowired
	private PatientAutoInactivationService patientAutoInactivationService;

	@Autowired
	private JobExecutionResultDAO jobExecutionResultDAO;

	@Autowired
	protected JobExecutionResultItemDAO jobExecutionResultItemDAO;

	@Autowired
	private JobExecutionResultItemService jobExecutionResultItemService;

	@Autowired
	private VistaStationDataDAO vistaStationDataDAO;

	/**
	 * Limits how many Vista patient events run at once per station. A null task from startTask
	 * means no slot was granted.
	 */
	@Autowired
	private StationTaskLimiter stationTaskLimiter;

	@Autowired
	protected SecurityDAO securityDAO;

	@Autowired
	protected AlertService alertService;

	@Autowired
	protected TeamDAO teamDAO;

	@Autowired
	protected PositionDAO positionDAO;

	@Autowired
	protected PatientDAO patientDAO;
	
	@Autowired
	MultiPCPDAO multiPCPDAO;

	@Autowired
	private PatientAssignmentDAO patientAssignmentDAO;

	@Autowired
	InstitutionDAO institutionDAO;

	@Autowired
	private MessageSource messageSource;

	@Autowired
	VistaPatientDAO vistaPatientDAO;

	/**
	 * When false, sendCreateJobItemEvent and sendUpdateBatchJobItemEvent return without sending
	 * anything. No other sender reads this flag. The property must resolve to a boolean or the
	 * bean cannot be built.
	 */
	@Value("${retryJobItemOperations}")
	private boolean retryJobItemOperations;

	/**
	 * Query the CISS Client object of the user of session
	 */
	private CISSUser queryCISSUser() {
		// get the current user first
		UserPrincipal<?> userPrincipal = SecurityUtil.getCurrentUser();
		// Looks the user up by principal name. handleMessage calls this only after loginAnonymous
		// has run in the encounter branch.
		return securityDAO.getUserByName(userPrincipal.getName());
	}

	/**
	 * This one generates a event data that will be eventually saved as a job execution item result
	 * @param executionResultId
	 * @param start
	 * @param end
	 * @param itemSuccessful
	 * @param referencePatientId
	 * @param referenceTeamId
	 * @param referencePositionId
	 * @param msg
	 * @param ex
	 */
	@Transactional(propagation = Propagation.REQUIRED, readOnly = false)
	public void sendCreateJobItemEvent(Long executionResultId, ZonedDateTime start, ZonedDateTime end, boolean itemSuccessful,
			Long referencePatientId, Long referenceTeamId, Long referencePositionId, String msg, Exception ex) {
		// With retries off, nothing is built or queued, so this path records no item result at
		// all.
		if(!this.retryJobItemOperations)
			return;

		// The event holds ids, not entities. The consuming branch reloads each one with its DAO,
		// and any null id stays a null reference there.
		final CreateJobItemEvent event = new CreateJobItemEvent(executionResultId, start, end, itemSuccessful, referencePatientId,
				referenceTeamId, referencePositionId, msg, ex);

		byte[] serializedEvent = null;
		// If serialization fails, the error is logged and the method returns quietly. No message
		// is sent and the caller is not told. Every send method below follows this same rule.
		try {
			serializedEvent = SerializationUtil.serializeObject(event);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			return;
		}
		// The anonymous MessageCreator can capture only effectively final locals, and
		// serializedEvent is assigned twice, so its value is copied here.
		final byte[] se = serializedEvent;
		this.commonEventsJmsTemplate.send(new MessageCreator() {
			@Override
			public Message createMessage(Session session) throws JMSException {
				MapMessage message = session.createMapMessage();
				// handleMessage switches on this code. The code string must match a
				// CommonEventsType code or the receiver cannot resolve the type.
				message.setString(PARAM_COMMON_EVENTS_TYPE, CommonEventsType.CREATE_JOB_ITEM.getCode());
				// The serialized event goes in as a byte array, which MapMessage accepts as an
				// object value. handleMessage reads it back with a (byte[]) cast.
				message.setObject(PARAM_EVENT, se);
				return message;
			}
		});
	}

	/**
	 * Sends an event that updates the end time and outcome of a batch job item
	 * @param itemId
	 * @param endDateTime
	 * @param exception
	 * @param success
	 */
	@Transactional(propagation = Propagation.REQUIRED, readOnly = false)
	public void sendUpdateBatchJobItemEvent(Long itemId, ZonedDateTime endDateTime, Boolean success, Exception exception) {
		// Uses the same retry flag gate as sendCreateJobItemEvent. With it off, the item's end
		// time and outcome are not updated through this path.
		if(!this.retryJobItemOperations)
			return;

		// Only these four fields are set. The UPDATE_BATCH_JOB_ITEM branch passes them unchanged
		// to updateEndTimeOfItemResultInNewTransaction.
		final UpdateBatchJobItemEvent event = new UpdateBatchJobItemEvent();
		event.setItemId(itemId);
		event.setEndDateTime(endDateTime);
		event.setSuccess(success);
		event.setException(exception);
		byte[] serializedEvent = null;
		try {
			serializedEvent = SerializationUtil.serializeObject(event);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			return;
		}
		final byte[] se = serializedEvent;
		this.commonEventsJmsTemplate.send(new MessageCreator() {
			@Override
			public Message createMessage(Session session) throws JMSException {
				MapMessage message = session.createMapMessage();
				message.setString(PARAM_COMMON_EVENTS_TYPE, CommonEventsType.UPDATE_BATCH_JOB_ITEM.getCode());
				message.setObject(PARAM_EVENT, se);
				return message;
			}
		});
	}

	/**
	 * Queues a patient event flagged by Vista for processing in a new transaction
	 */
	@Transactional(propagation = Propagation.REQUIRES_NEW, readOnly = false)
	public void requestProcessVistaEvent(final long jobExecutionResultId, PcmmPatientEvent event, final String stationNumber) {
		// Runs in a new transaction that suspends any transaction the caller holds. Serialization
		// failure logs the error and drops the event.
		byte[] serializedEvent = null;
		try {
			serializedEvent = SerializationUtil.serializeObject(event);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			return;
		}
		final byte[] se = serializedEvent;
		this.commonEventsJmsTemplate.send(new MessageCreator() {
			@Override
			public Message createMessage(Session session) throws JMSException {
				MapMessage message = session.createMapMessage();
				message.setString(PARAM_COMMON_EVENTS_TYPE, CommonEventsType.PROCESS_PATIENT_EVENT.getCode());
				// Written as a primitive long. The PROCESS_PATIENT_EVENT branch reads it back as a
				// Long and unboxes it to look up the job execution result.
				message.setLong(PARAM_JOB_EXECUTION_RESULT_ID, jobExecutionResultId);
				// The receiving branch uses this station number for both the task limiter and the
				// VistaStationData lookup.
				message.setString(PARAM_STATION_NUMBER, stationNumber);
				message.setObject(PARAM_EVENT, se);
				return message;
			}
		});
	}

	/**
	 * This is just for encounter dates (indicated by the patient assignment change)
	 */
	@Transactional(propagation = Propagation.REQUIRES_NEW, readOnly = false)
	public void requestProcessPatientAssignmentEncounterUpdate(PatientAssignmentEncountersUpdateEvent event) {
		// The job result and item ids travel inside the event itself, not in the message fields,
		// so the consuming branch reads them from the deserialized object.
		byte[] serializedEvent = null;
		try {
			serializedEvent = SerializationUtil.serializeObject(event);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			return;
		}
		final byte[] se = serializedEvent;
		this.commonEventsJmsTemplate.send(new MessageCreator() {
			@Override
			public Message createMessage(Session session) throws JMSException {
				MapMessage message = session.createMapMessage();
				message.setString(PARAM_COMMON_EVENTS_TYPE,
						CommonEventsType.PROCESS_PATIENT_ASSIGNMENT_UPDATE_ENCOUNTERS_EVENT.getCode());
				// Neither the job result id field nor the station field is read by the
				// encounter-update branch. They are filled only so the message has the same fields
				// as a patient-event message.
				message.setLong(PARAM_JOB_EXECUTION_RESULT_ID, -1L); // no job execution result (-1L == null)
				message.setString(PARAM_STATION_NUMBER, null); // not needed
				message.setObject(PARAM_EVENT, se);
				return message;
			}
		});
	}

	/**
	 * Sets the CPRS header update flag for patient teams
	 * @param teamId
	 */
	@Transactional(propagation = Propagation.REQUIRED, readOnly = false)
	public void flagForCprsHeaderUpdate(Long teamId) {
		// The team id may be null. In that case the receiving branch deserializes the event but
		// flags nothing.
		final MarkForCprsHeaderUpdateEvent event = new MarkForCprsHeaderUpdateEvent();
		event.setTeamId(teamId);
		byte[] serializedEvent = null;
		try {
			serializedEvent = SerializationUtil.serializeObject(event);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			return;
		}
		final byte[] se = serializedEvent;
		this.commonEventsJmsTemplate.send(new MessageCreator() {
			@Override
			public Message createMessage(Session session) throws JMSException {
				MapMessage message = session.createMapMessage();
				message.setString(PARAM_COMMON_EVENTS_TYPE,
						CommonEventsType.MARK_FOR_CPRS_HEADER_UPDATE_EVENT.getCode());
				message.setObject(PARAM_EVENT, se);
				return message;
			}
		});
	}

	/**
	 * Queues a TVC role-removed event. The station number is written to the message, but the
	 * receiving branch reads only the institution id and override message from the event and
	 * creates a TVC_ROLE_REMOVED alert.
	 */
	@Transactional(propagation = Propagation.REQUIRED, readOnly = false)
	public void requestProcessTVCRoleRemoved(TVCRoleRemovedEvent event, final String stationNumber) {
		byte[] serializedEvent = null;
		try {
			serializedEvent = SerializationUtil.serializeObject(event);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			return;
		}
		final byte[] se = serializedEvent;
		this.commonEventsJmsTemplate.send(new MessageCreator() {
			@Override
			public Message createMessage(Session session) throws JMSException {
				MapMessage message = session.createMapMessage();
				message.setString(PARAM_COMMON_EVENTS_TYPE, CommonEventsType.PROCESS_TVC_ROLE_REMOVED_EVENT.getCode());
				message.setString(PARAM_STATION_NUMBER, stationNumber);
				message.setObject(PARAM_EVENT, se);
				return message;
			}
		});
	}

	/**
	 * Queues a team reconciliation event. On receipt, a POSITIONS_CREATED_BASED_ON_MODEL alert is
	 * created for the team's institution and team id.
	 */
	@Transactional(propagation = Propagation.REQUIRED, readOnly = false)
	public void requestProcessTeamReconciled(TeamReconciliationEvent event) {
		byte[] serializedEvent = null;
		try {
			serializedEvent = SerializationUtil.serializeObject(event);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			return;
		}
		final byte[] se = serializedEvent;
		this.commonEventsJmsTemplate.send(new MessageCreator() {
			@Override
			public Message createMessage(Session session) throws JMSException {
				MapMessage message = session.createMapMessage();
				message.setString(PARAM_COMMON_EVENTS_TYPE, CommonEventsType.PROCESS_TEAM_RECONCILIATION_EVENT.getCode());
				message.setObject(PARAM_EVENT, se);
				return message;
			}
		});
	}

	/**
	 * Queues a request that the consumer load the team, call its flagForValidationAndVistaUpdate
	 * with these two values and save it. Because the auth token is serialized with the event, a
	 * token whose contents cannot be serialized drops the whole event after logging.
	 */
	@Transactional(propagation = Propagation.REQUIRED, readOnly = false)
	public void flagForValidationAndVistaUpdate(Long teamId, boolean updateVistaAfterValidation, Serializable vistaAuthToken) {

		final MarkTeamForValidationEvent event = new MarkTeamForValidationEvent();
		event.setTeamId(teamId);
		event.setUpdateVistaAfterValidation(updateVistaAfterValidation);
		event.setVistaAuthToken(vistaAuthToken);

		byte[] serializedEvent = null;
		try {
			serializedEvent = SerializationUtil.serializeObject(event);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			return;
		}
		final byte[] se = serializedEvent;
		this.commonEventsJmsTemplate.send(new MessageCreator() {
			@Override
			public Message createMessage(Session session) throws JMSException {
				MapMessage message = session.createMapMessage();
				message.setString(PARAM_COMMON_EVENTS_TYPE, CommonEventsType.MARK_TEAM_FOR_VALIDATION_EVENT.getCode());
				message.setObject(PARAM_EVENT, se);
				return message;
			}
		});
	}

	/**
	 * Only the MultiPCP id and patient id are set. The MULTIPACT_REQUEST_CHANGE_EVENT branch loads
	 * both entities and builds the alert text itself, so both ids must exist when the message is
	 * consumed.
	 */
	@Transactional(propagation = Propagation.REQUIRED, readOnly = false)
	public void sendMultiPACTCreationInformationalAlert(Long multiPcpId, Long patientId) {
		final MultiPCPEvent event = new MultiPCPEvent();
		event.setMultiPcpId(multiPcpId);
		event.setPatientId(patientId);
		byte[] serializedEvent = null;
		try {
			serializedEvent = SerializationUtil.serializeObject(event);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			return;
		}
		final byte[] se = serializedEvent;
		this.commonEventsJmsTemplate.send(new MessageCreator() {
			@Override
			public Message createMessage(Session session) throws JMSException {
				MapMessage message = session.createMapMessage();
				message.setString(PARAM_COMMON_EVENTS_TYPE, CommonEventsType.MULTIPACT_REQUEST_CHANGE_EVENT.getCode());
				message.setObject(PARAM_EVENT, se);
				return message;
			}
		});
	}

	/**
	 * On receipt, the event's overall-approval flag picks between the overall-approved and
	 * approved alert templates.
	 */
	@Transactional(propagation = Propagation.REQUIRED, readOnly = false)
	public void requestProcessMultiPCPApproved(MultiPCPEvent event) {
		byte[] serializedEvent = null;
		try {
			serializedEvent = SerializationUtil.serializeObject(event);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			return;
		}
		final byte[] se = serializedEvent;
		this.commonEventsJmsTemplate.send(new MessageCreator() {
			@Override
			public Message createMessage(Session session) throws JMSException {
				MapMessage message = session.createMapMessage();
				message.setString(PARAM_COMMON_EVENTS_TYPE,
						CommonEventsType.PROCESS_MULTI_PCP_REQUEST_APPROVED_EVENT.getCode());
				message.setObject(PARAM_EVENT, se);
				return message;
			}
		});
	}

	/**
	 * Any IOException from serialization is caught and logged here, so it never reaches the
	 * caller. On receipt, a MULTIPCP_REQUEST_DENIED alert is created.
	 */
	@Transactional(propagation = Propagation.REQUIRED, readOnly = false)
	public void requestProcessMultiPCPDenied(MultiPCPEvent event) throws MessageProducerException, IOException {
		byte[] serializedEvent = null;
		try {
			serializedEvent = SerializationUtil.serializeObject(event);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			return;
		}
		final byte[] se = serializedEvent;
		this.commonEventsJmsTemplate.send(new MessageCreator() {
			@Override
			public Message createMessage(Session session) throws JMSException {
				MapMessage message = session.createMapMessage();
				message.setString(PARAM_COMMON_EVENTS_TYPE,
						CommonEventsType.PROCESS_MULTI_PCP_REQUEST_DENIED_EVENT.getCode());
				message.setObject(PARAM_EVENT, se);
				return message;
			}
		});
	}

	/**
	 * On receipt, the MultiPCP is reloaded and an action-needed alert is created for the approving
	 * institution.
	 */
	@Transactional(propagation = Propagation.REQUIRED, readOnly = false)
	public void requestCreateApprovalActionNeededActionableAlert(MultiPCPEvent event)
			throws MessageProducerException, IOException {
		byte[] serializedEvent = null;
		try {
			serializedEvent = SerializationUtil.serializeObject(event);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			return;
		}
		final byte[] se = serializedEvent;
		this.commonEventsJmsTemplate.send(new MessageCreator() {
			@Override
			public Message createMessage(Session session) throws JMSException {
				MapMessage message = session.createMapMessage();
				message.setString(PARAM_COMMON_EVENTS_TYPE,
						CommonEventsType.CREATE_APPROVAL_ACTION_NEEDED_ACTIONABLE_ALERT_EVENT.getCode());
				message.setObject(PARAM_EVENT, se);
				return message;
			}
		});
	}

	/**
	 * The receiving branch creates the alert only when the MultiPCP's patient has an active
	 * primary care assignment at the approving institution's station.
	 */
	@Transactional(propagation = Propagation.REQUIRED, readOnly = false)
	public void requestCreateRelocationCompleteActionableAlert(MultiPCPEvent event)
			throws MessageProducerException, IOException {
		byte[] serializedEvent = null;
		try {
			serializedEvent = SerializationUtil.serializeObject(event);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			return;
		}
		final byte[] se = serializedEvent;
		this.commonEventsJmsTemplate.send(new MessageCreator() {
			@Override
			public Message createMessage(Session session) throws JMSException {
				MapMessage message = session.createMapMessage();
				message.setString(PARAM_COMMON_EVENTS_TYPE,
						CommonEventsType.CREATE_RELOCATION_COMPLETED_ACTIONABLE_ALERT_EVENT.getCode());
				message.setObject(PARAM_EVENT, se);
				return message;
			}
		});
	}

	/**
	 * Same gate as the actionable variant, but with the informational relocation template.
	 */
	@Transactional(propagation = Propagation.REQUIRED, readOnly = false)
	public void requestCreateRelocationCompleteInformationalAlert(MultiPCPEvent event)
			throws MessageProducerException, IOException {
		byte[] serializedEvent = null;
		try {
			serializedEvent = SerializationUtil.serializeObject(event);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			return;
		}
		final byte[] se = serializedEvent;
		this.commonEventsJmsTemplate.send(new MessageCreator() {
			@Override
			public Message createMessage(Session session) throws JMSException {
				MapMessage message = session.createMapMessage();
				message.setString(PARAM_COMMON_EVENTS_TYPE,
						CommonEventsType.CREATE_RELOCATION_COMPLETED_INFORMATIONAL_ALERT_EVENT.getCode());
				message.setObject(PARAM_EVENT, se);
				return message;
			}
		});
	}

	/**
	 * Handles the incoming JMS Message directly from the JMS listener.
	 * @param messageData
	 * @throws Exception
	 */
	@Transactional(propagation = Propagation.REQUIRED, readOnly = false)
	public void handleMessage(final Map<String, Object> messageData) throws Exception {

		// get the type of event
		CommonEventsType type = LookupUtil.getByCode(CommonEventsType.class, (String)messageData.get(PARAM_COMMON_EVENTS_TYPE));

		// Shared by every branch. Each branch fills it from the event key before deserializing.
		byte[] eventBytes = null;
		// If the code lookup ever yields null, the switch itself throws a NullPointerException
		// before any branch runs.
		switch (type) {

			case CREATE_JOB_ITEM: {
				eventBytes = (byte[])messageData.get(PARAM_EVENT);
				CreateJobItemEvent event = (CreateJobItemEvent) SerializationUtil.deserializeObjectSafe(eventBytes);
				// A null result from deserializeObjectSafe ends handling with a normal return. The
				// message then counts as processed, and nothing is logged here. Every branch below
				// follows this rule. A payload of the wrong class fails at the cast instead.
				if (event == null) {
					return;
				}
				// Each reference is loaded only when its id is present. For example, an event with
				// a team id but no patient or position id saves an item that references the team
				// alone.
				JobExecutionResult jobExecutionResult = (event.getExecutionResultId() == null) ? null
						: this.jobExecutionResultDAO.findByPrimaryKey(event.getExecutionResultId());
				Patient referencePatient = (event.getReferencePatientId() == null) ? null
						: this.patientDAO.findByPrimaryKey(event.getReferencePatientId());
				Team referenceTeam = (event.getReferenceTeamId() == null) ? null
						: this.teamDAO.findByPrimaryKey(event.getReferenceTeamId());
				Position referencePosition = (event.getReferencePositionId() == null) ? null
						: this.positionDAO.findByPrimaryKey(event.getReferencePositionId());
				this.jobExecutionResultItemService.saveItemResultInNewTransaction(jobExecutionResult, event.getStart(),
						event.getEnd(), event.isItemSuccessful(), referencePatient, referenceTeam,
						referencePosition, event.getMsg(), event.getEx());
				break;
			}

			case UPDATE_BATCH_JOB_ITEM:
				eventBytes = (byte[])messageData.get(PARAM_EVENT);
				UpdateBatchJobItemEvent updateEvent = (UpdateBatchJobItemEvent) SerializationUtil.deserializeObjectSafe(eventBytes);
				if (updateEvent == null) {
					return;
				}
				// The final argument is always false from this branch.
				this.jobExecutionResultItemService.updateEndTimeOfItemResultInNewTransaction(updateEvent.getItemId(),
						updateEvent.getEndDateTime(), updateEvent.getSuccess(), updateEvent.getException(), false);
				break;

			// The job result is looked up before the event is deserialized. So a missing result id
			// field fails on unboxing even when the payload is valid.
			case PROCESS_PATIENT_EVENT:
				// get station task data
				String stationNumber = (String) messageData.get(PARAM_STATION_NUMBER);
				// get job execution result
				JobExecutionResult jobExecutionResult =  this.jobExecutionResultDAO.findByPrimaryKey(
						((Long)messageData.get(PARAM_JOB_EXECUTION_RESULT_ID)).longValue());
				// get the event
				eventBytes = (byte[])messageData.get(PARAM_EVENT);
				PcmmPatientEvent pcmmEvent = (PcmmPatientEvent) SerializationUtil.deserializeObjectSafe(eventBytes);
				if (pcmmEvent == null) {
					return;
				}
				// Taken before the limiter call, so a failure item's start time covers both
				// waiting for a slot and the processing itself.
				ZonedDateTime start = ZonedDateTime.now();
				// Starts as null so the finally block releases a slot only when one was actually
				// granted.
				StationTaskLimiter.StationTask task = null;
				try {
					// check the task limit. If limiter returns null, the task wasn't qualified, throw exception to retry later.
					task = this.stationTaskLimiter.startTask(stationNumber, null,
							StationTaskLimiter.LimitedTaskType.PROCESS_VISTA_PATIENT_EVENT);
					// No slot for this station means the event must run later. The exception is
					// thrown before any work, and the catch below rethrows it without saving a
					// failure item.
					if (task == null) {
						throw new RetryRequestedException();
					}

					// fetch vista station data
					VistaStationData vsd = this.vistaStationDataDAO.findByStationNumber(stationNumber);

					// here we process the vista patient event
					this.patientAutoInactivationService.processPatientEventFlaggedByVista(
							pcmmEvent, jobExecutionResult, vsd);

				} catch (RetryRequestedException e) {
					// retry requests are rethrown as is, without logging or saving an item result
					throw e;
				} catch (Exception e) {
		            // The message includes the event's toString. The same text is logged and saved
		            // as the item result message.
		            final String msg = "Encountered a " + e.getClass().getSimpleName() + " when processing the "
		            		+ PcmmPatientEvent.class.getSimpleName() + "=" + pcmmEvent.toString();
		            // The message is passed through sanitizeLogMessage before it reaches the error
		            // log. The full stack trace appears only at DEBUG.
		            log.error(StringUtils.sanitizeLogMessage(msg
		                    + " (set log to DEBUG to see full stack trace - continuing with other events...)", true));
		            log.debug("Full error: ", e);
		            // Also writes the trace to standard error, whatever the log level.
		            e.printStackTrace();
		            // A failure item is saved only when the job result was found. Without one, the
		            // failure is only logged and rethrown.
		            if (jobExecutionResult != null) {
		                this.jobExecutionResultItemService.saveItemResultInNewTransaction(
		                        jobExecutionResult, start, ZonedDateTime.now(), false, null, null, null, msg, e);
		            }
		            // Rethrown after recording, so the listener sees the failure of this message.
		            throw e;
				} finally {
					// Runs on success and on failure alike, so a granted slot is always returned
					// to the limiter.
					if (task != null) {
						this.stationTaskLimiter.taskCompleted(task);
					}
				}
				break;

			// The login runs before deserialization, so it happens even when the payload turns out
			// to be null.
			case PROCESS_PATIENT_ASSIGNMENT_UPDATE_ENCOUNTERS_EVENT:
				// need login
				this.loginManager.loginAnonymous("PCMM_AIUser");
		
				// get the serialized event
				eventBytes = (byte[]) messageData.get(PARAM_EVENT);
				try {
					// get the event
					PatientAssignmentEncountersUpdateEvent patientAssignmentEvent = (PatientAssignmentEncountersUpdateEvent) SerializationUtil
							.deserializeObjectSafe(eventBytes);
					if (patientAssignmentEvent == null) {
						return;
					}
		
					// Both ids come from the event. The -1 result id written by the sender into
					// the message is not used here.
					JobExecutionResult result = this.jobExecutionResultDAO
							.findByPrimaryKey(patientAssignmentEvent.getJobExecutionResultId());
					JobExecutionResultItem item = this.jobExecutionResultItemDAO
							.findByPrimaryKey(patientAssignmentEvent.getJobExecutionItemId());
					this.patientAutoInactivationService.processNewEncounterDatesForPatientAssignmentImpl(
							patientAssignmentEvent.getPatientAssignmentId(),
							patientAssignmentEvent.getPatientDatesWithAnyProvider(), result, item,
							queryCISSUser(), true);
				} catch (ServiceValidationException sve) {
					// Validation failures are logged and swallowed, so the branch completes
					// normally. Any other exception is logged and rethrown.
					log.error("Error processing encounter dates", sve);
				} catch (Exception ex) {
					log.error("Error processing encounter dates", ex);
					throw ex;
				}
				break;
			// Creates a TVC_ROLE_REMOVED alert scoped only to the institution, with the event's
			// override message. Errors are logged and rethrown.
			case PROCESS_TVC_ROLE_REMOVED_EVENT:
				eventBytes = (byte[]) messageData.get(PARAM_EVENT);
				try {
					TVCRoleRemovedEvent roleRemovedEvent = (TVCRoleRemovedEvent) SerializationUtil
						.deserializeObjectSafe(eventBytes);
					if (roleRemovedEvent == null) {
						return;
					}
					this.alertService.createAlerts(AlertTemplateType.TVC_ROLE_REMOVED,
							roleRemovedEvent.getInstitutionId(), null, null, null, null, true, null, null,
							roleRemovedEvent.getOverrideMessage(), null);
				} catch (Exception ex) {
					log.error("Error processing TVC Role Removed event", ex);
					throw ex;
				}
				break;
			// The alert is scoped to the team's institution and the team id. No override message
			// is passed.
			case PROCESS_TEAM_RECONCILIATION_EVENT:
				eventBytes = (byte[]) messageData.get(PARAM_EVENT);
				try {
					TeamReconciliationEvent teamReconciliationEvent = (TeamReconciliationEvent) SerializationUtil.deserializeObjectSafe(eventBytes);
					if (teamReconciliationEvent == null) {
						return;
					}
					this.alertService.createAlerts(AlertTemplateType.POSITIONS_CREATED_BASED_ON_MODEL,
							teamReconciliationEvent.getTeamIstitutionId(), teamReconciliationEvent.getTeamId(), null, null,
							null, true, null, null, null, null);
				} catch (Exception ex) {
					log.error("Error processing Team Reconciliation event", ex);
					throw ex;
				}
				break;
			case MARK_TEAM_FOR_VALIDATION_EVENT:
				eventBytes = (byte[]) messageData.get(PARAM_EVENT);
				try {
					MarkTeamForValidationEvent markTeamForValidationEvent = (MarkTeamForValidationEvent) SerializationUtil.deserializeObjectSafe(eventBytes);
					if (markTeamForValidationEvent == null) {
						return;
					}
					// The team is loaded, flagged and saved in this transaction. If no team has
					// the id, the resulting exception is logged and rethrown.
					Team team = this.teamDAO.findByPrimaryKey(markTeamForValidationEvent.getTeamId());
					team.flagForValidationAndVistaUpdate(markTeamForValidationEvent.isUpdateVistaAfterValidation(),
							markTeamForValidationEvent.getVistaAuthToken());
					this.teamDAO.saveOrUpdate(team);
				} catch (Exception ex) {
					log.error("Error processing Team Reconciliation event", ex);
					throw ex;
				}
				break;
			case PROCESS_MULTI_PCP_REQUEST_APPROVED_EVENT:
				eventBytes = (byte[]) messageData.get(PARAM_EVENT);
				try {
					MultiPCPEvent multiPcpEvent = (MultiPCPEvent) SerializationUtil.deserializeObjectSafe(eventBytes);
					if (multiPcpEvent == null) {
						return;
					}
					// For example, an event with isOverallApproval true produces a
					// MULTIPCP_REQUEST_OVERALL_APPROVED alert, and false produces
					// MULTIPCP_REQUEST_APPROVED. Both are sent to the approving institution.
					AlertTemplateType templateType = multiPcpEvent.isOverallApproval()
							? AlertTemplateType.MULTIPCP_REQUEST_OVERALL_APPROVED
							: AlertTemplateType.MULTIPCP_REQUEST_APPROVED;
					this.alertService.createAlerts(templateType,
							multiPcpEvent.getApprovingInstitutionId(), null, null, multiPcpEvent.getPatientId(),
							multiPcpEvent.getMultiPcpId(), true, null, null,
							multiPcpEvent.getOverrideMessage(), null);
				} catch (Exception ex) {
					log.error("Error processing MultiPACT Approved event", ex);
					throw ex;
				}
				break;
			case PROCESS_MULTI_PCP_REQUEST_DENIED_EVENT:
				eventBytes = (byte[]) messageData.get(PARAM_EVENT);
				try {
					MultiPCPEvent multiPcpEvent = (MultiPCPEvent) SerializationUtil.deserializeObjectSafe(eventBytes);
					if (multiPcpEvent == null) {
						return;
					}
					// Denied alerts use the event's approving institution, patient, MultiPCP id
					// and override message.
					this.alertService.createAlerts(AlertTemplateType.MULTIPCP_REQUEST_DENIED,
							multiPcpEvent.getApprovingInstitutionId(), null, null, multiPcpEvent.getPatientId(),
							multiPcpEvent.getMultiPcpId(), true, null, null,
							multiPcpEvent.getOverrideMessage(), null);
				} catch (Exception ex) {
					log.error("Error processing MultiPACT Denied event", ex);
					throw ex;
				}
				break;
			case MULTIPACT_REQUEST_CHANGE_EVENT:
				eventBytes = (byte[]) messageData.get(PARAM_EVENT);
				try {
					MultiPCPEvent multiPcpEvent = (MultiPCPEvent) SerializationUtil.deserializeObjectSafe(eventBytes);
					if (multiPcpEvent == null) {
						return;
					}
					// Both entities must exist, since their display names feed the message text
					// below.
					Patient patient = patientDAO.findByPrimaryKey(multiPcpEvent.getPatientId());
					MultiPCP m = multiPCPDAO.findByPrimaryKey(multiPcpEvent.getMultiPcpId());

					// The alert text comes from the message source with the default locale. It is
					// filled with the patient's display name and the destination institution's
					// display name.
					String msgOverride = messageSource.getMessage("multipcp.created.informational.alert",
							new Object[]{patient.getDisplayName(), m.getDestinationInstitution().getDisplayName()},
							Locale.getDefault());

					// The alert is addressed to the MultiPCP's destination institution, not to an
					// approving institution from the event.
					this.alertService.createAlerts(AlertTemplateType.MULTIPCP_REQUEST_CHANGE,
							m.getDestinationInstitution().getId(), null, null, patient.getId(),
							m.getId(), true, null, null,
							msgOverride, null);
				} catch (Exception ex) {
					log.error("Error processing MultiPACT Changed event", ex);
					throw ex;
				}
				break;
			case CREATE_APPROVAL_ACTION_NEEDED_ACTIONABLE_ALERT_EVENT:
				eventBytes = (byte[]) messageData.get(PARAM_EVENT);
				try {
					MultiPCPEvent multiPcpEvent = (MultiPCPEvent) SerializationUtil.deserializeObjectSafe(eventBytes);
					if (multiPcpEvent == null) {
						return;
					}

					// The MultiPCP is loaded only for its id. A missing record fails here, and the
					// error is logged and rethrown.
					MultiPCP m = multiPCPDAO.findByPrimaryKey(multiPcpEvent.getMultiPcpId());

					// Passes false in the position where the approval, denial, change, TVC and
					// reconciliation branches pass true.
					this.alertService.createAlerts(AlertTemplateType.MULTIPCP_REQUEST_ACTION_NEEDED,
							multiPcpEvent.getApprovingInstitutionId(), null, null, multiPcpEvent.getPatientId(),
							m.getId(), false, null, null,
							multiPcpEvent.getOverrideMessage(), null);
				} catch (Exception ex) {
					log.error("Error processing MultiPACT Needs Approval actionable alert event", ex);
					throw ex;
				}
				break;
			case CREATE_RELOCATION_COMPLETED_ACTIONABLE_ALERT_EVENT:
				eventBytes = (byte[]) messageData.get(PARAM_EVENT);
				try {
					MultiPCPEvent multiPcpEvent = (MultiPCPEvent) SerializationUtil.deserializeObjectSafe(eventBytes);
					if (multiPcpEvent == null) {
						return;
					}

					MultiPCP m = multiPCPDAO.findByPrimaryKey(multiPcpEvent.getMultiPcpId());

					// Only assignments active on or after this moment count.
					ZonedDateTime now = ZonedDateTime.now();
					DateCriteria dc = DateCriteria.activeOnOrAfterDate(now);
					// The approving institution supplies the station (sta3n) used to filter
					// assignments.
					Institution institution = institutionDAO
							.findByPrimaryKey(multiPcpEvent.getApprovingInstitutionId());
					// Checks for a primary care assignment of the MultiPCP's patient at that
					// station, with the team association loaded. If none exists, no alert is
					// created and the message still counts as handled.
					boolean alertsNeeded = patientAssignmentDAO.existAsignmentsForCriteria(dc, null,
							institution.getSta3n(), m.getPatient().getId(), null,
							LookupCriteria.is(CareType.CareTypeValue.PRIMARY_CARE), null, null, null, null,
							new QueryCustomization(PatientAssignmentAssociationFieldType.TEAM));
					if (alertsNeeded) {
						// The alert uses the event's patient id, while the check above used the
						// MultiPCP's patient.
						this.alertService.createAlerts(AlertTemplateType.MULTIPCP_REQUEST_RELOCATION_COMPLETED,
								multiPcpEvent.getApprovingInstitutionId(), null, null, multiPcpEvent.getPatientId(),
								m.getId(), false, null, null,
								multiPcpEvent.getOverrideMessage(), null);
					}
				} catch (Exception ex) {
					log.error("Error processing relocation complete actionable alert event", ex);
					throw ex;
				}
				break;
			case CREATE_RELOCATION_COMPLETED_INFORMATIONAL_ALERT_EVENT:
				eventBytes = (byte[]) messageData.get(PARAM_EVENT);
				try {
					MultiPCPEvent multiPcpEvent = (MultiPCPEvent) SerializationUtil.deserializeObjectSafe(eventBytes);
					if (multiPcpEvent == null) {
						return;
					}

					MultiPCP m = multiPCPDAO.findByPrimaryKey(multiPcpEvent.getMultiPcpId());

					ZonedDateTime now = ZonedDateTime.now();
					DateCriteria dc = DateCriteria.activeOnOrAfterDate(now);
					Institution institution = institutionDAO
							.findByPrimaryKey(multiPcpEvent.getApprovingInstitutionId());
					// Same assignment check as the actionable branch: an active primary care
					// assignment at the approving institution's station.
					boolean alertsNeeded = patientAssignmentDAO.existAsignmentsForCriteria(dc, null,
							institution.getSta3n(), m.getPatient().getId(), null,
							LookupCriteria.is(CareType.CareTypeValue.PRIMARY_CARE), null, null, null, null,
							new QueryCustomization(PatientAssignmentAssociationFieldType.TEAM));
					// Only the template differs from the actionable branch.
					if (alertsNeeded) {
						this.alertService.createAlerts(
								AlertTemplateType.MULTIPCP_REQUEST_RELOCATION_COMPLETED_INFORMATIONAL,
								multiPcpEvent.getApprovingInstitutionId(), null, null, multiPcpEvent.getPatientId(),
								m.getId(), false, null, null,
								multiPcpEvent.getOverrideMessage(), null);
					}
				} catch (Exception ex) {
					log.error("Error processing relocation complete actionable alert event", ex);
					throw ex;
				}
				break;
			case MARK_FOR_CPRS_HEADER_UPDATE_EVENT:
				eventBytes = (byte[]) messageData.get(PARAM_EVENT);
				try {
					MarkForCprsHeaderUpdateEvent cprsEvent = (MarkForCprsHeaderUpdateEvent) SerializationUtil
							.deserializeObjectSafe(eventBytes);
					if (cprsEvent == null) {
						return;
					}
					// A null team id ends the branch without flagging anything. Otherwise the
					// team's patients are flagged for CPRS header sync.
					Long teamId = cprsEvent.getTeamId();
					if (teamId != null) {
						vistaPatientDAO.flagForCPRSHeaderSync(teamId);
					}
				} catch (Exception ex) {
					log.error("Error processing mark for CPRS header update event", ex);
					throw ex;
				}
				break;
			// Every CommonEventsType constant has its own case above. This is reached only if a
			// constant is added without adding a case for it.
			default:
				throw new AssertionError("Unexpected value of CommonEventsType " + type);
		}

	}

	/**
	 * Each constant's code is the string carried on the wire. Changing a code means messages
	 * already queued with the old string no longer resolve to a type.
	 */
	public enum CommonEventsType implements LookupType {
		PROCESS_PATIENT_EVENT("processPatientEvent"), PROCESS_PATIENT_ASSIGNMENT_UPDATE_ENCOUNTERS_EVENT(
				"processPatientAssignmentUpdateEncountersEvent"), PROCESS_TVC_ROLE_REMOVED_EVENT(
						"processTVCRoleRemovedEvent"), PROCESS_MULTI_PCP_REQUEST_APPROVED_EVENT(
								"processMultiPCPRequestApprovedEvent"), PROCESS_MULTI_PCP_REQUEST_DENIED_EVENT(
										"processMultiPCPRequestDeniedEvent"), PROCESS_TEAM_RECONCILIATION_EVENT(
												"processTeamReconciliationEvent"), MARK_TEAM_FOR_VALIDATION_EVENT(
														"markTeamForValidation"), MULTIPACT_REQUEST_CHANGE_EVENT(
																"multiPactRequestChangeEvent"), CREATE_APPROVAL_ACTION_NEEDED_ACTIONABLE_ALERT_EVENT(
																		"createApprovalActionNeededActionableAlertEvent"), CREATE_RELOCATION_COMPLETED_ACTIONABLE_ALERT_EVENT(
																				"createRelocationCompletedActionableAlertEvent"), CREATE_RELOCATION_COMPLETED_INFORMATIONAL_ALERT_EVENT(
																						"createRelocationCompletedInformationalAlertEvent"), UPDATE_BATCH_JOB_ITEM(
																								"updateBatchJobItem"), CREATE_JOB_ITEM(
																										"createJobItem"), MARK_FOR_CPRS_HEADER_UPDATE_EVENT(
																												"markForCprsHeaderUpdateEvent");

		/**
		 * Set once by the constructor and never changed.
		 */
		private String code;

		private CommonEventsType(String code) {
			this.code = code;
		}

		@Override
		public String getCode() {
			return this.code;
		}

	}

}
