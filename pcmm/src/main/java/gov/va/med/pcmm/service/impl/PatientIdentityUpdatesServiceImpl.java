/*
 * Applies MVI patient identity messages to PCMM patients: demographic updates, patient moves,
 * link/unlink merges, treating-facility list updates and plain acknowledgements. Each public entry
 * point parses its XML payload into flat tag-to-text maps with MVIPayloadHandler and finds Patient
 * and VistaPatient rows through the inherited DAOs. It then re-points or merges station records
 * and moves their dependent assignments, placement requests, alerts and non-VA assignments.
 * Helpers return whether they already sent an Ack or Nack, and the entry point sends a default Ack
 * only when none was sent. Any Throwable goes to processException, which reschedules the message
 * six hours ahead.
 */
package gov.va.med.pcmm.service.impl;

import gov.va.med.ciss.model.rpc.VistaDate;
import gov.va.med.ciss.model.rpc.VistaDuplicateRecord;
import gov.va.med.ciss.model.terminology.VAFacility;
import gov.va.med.ciss.service.mvi.hl7v3.client.transferObjects.PatientTraitsAndCorrIDsContainer;
import gov.va.med.ciss.util.VistaUtil;
import gov.va.med.fw.util.StringUtils;
import gov.va.med.pcmm.model.FutureLocalVistaMerge;
import gov.va.med.pcmm.model.PanelPlacementRequestAssignment;
import gov.va.med.pcmm.model.VistaStationData;
import gov.va.med.pcmm.model.alert.Alert;
import gov.va.med.pcmm.model.alert.template.AlertTemplate;
import gov.va.med.pcmm.model.lookup.PatientUnassignmentStatusReason;
import gov.va.med.pcmm.model.lookup.sds.Gender;
import gov.va.med.pcmm.model.lookup.sds.Institution;
import gov.va.med.pcmm.model.mvi.transfer.MVIMessageContainer;
import gov.va.med.pcmm.model.nonvaprovider.NonVaProviderPatientAssignment;
import gov.va.med.pcmm.model.patient.Patient;
import gov.va.med.pcmm.model.patient.VistaPatient;
import gov.va.med.pcmm.model.patientAssignment.PatientAssignment;
import gov.va.med.pcmm.model.team.Team;
import gov.va.med.pcmm.persistence.dao.FutureLocalVistaMergeDAO;
import gov.va.med.pcmm.persistence.dao.lookup.sds.SSNVerificationStatusDAO;
import gov.va.med.pcmm.service.MultiPCPService;
import gov.va.med.pcmm.service.PatientAssignmentService;
import gov.va.med.pcmm.service.PatientIdentityUpdatesService;
import gov.va.med.pcmm.service.PatientService;
import gov.va.med.pcmm.service.VistaPatientService;
import gov.va.med.pcmm.service.alert.AlertService;
import gov.va.med.pcmm.service.email.EmailService;
import gov.va.med.pcmm.service.mvi.HL7v2OutboundService;
import gov.va.med.pcmm.service.mvi.PatientStationMapService;
import gov.va.med.pcmm.service.mvi.builders.MVIIncomingExtractor;
import gov.va.med.pcmm.service.validation.ServiceValidationException;
import gov.va.med.pcmm.util.IcnUtil;
import gov.va.med.pcmm.util.SecurityUtil;
import gov.va.med.pcmm.util.StationsUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.lang3.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handling assignments between Patients and VistaPatients 
 */

@Service
public class PatientIdentityUpdatesServiceImpl extends
AbstractPCMMServiceImpl implements PatientIdentityUpdatesService {
	private static final Logger log = LoggerFactory
			.getLogger(PatientIdentityUpdatesServiceImpl.class);

	@Autowired
	private AlertService alertService;
	@Autowired
	private EmailService emailService;
	@Autowired
	private HL7v2OutboundService hl7OutboundService;
	@Autowired
	private MultiPCPService multiPCPService;
	@Autowired
	private PatientAssignmentService patientAssignmentService;
	@Autowired
	private PatientService patientService;
	/**
	 * Resolves the status code cut from the ssnvs field in populatePrimaryViewAttributes.
	 */
	@Autowired
	private SSNVerificationStatusDAO sSNVerificationStatusDAO;
	/**
	 * Holds merges whose state at the station could not yet be confirmed; rows are written by the
	 * link/unlink path, read back for reverse merges and removed once
	 * processMergeThatIsMergedInVista runs for the same ICN/DFN/station keys.
	 */
	@Autowired
	private FutureLocalVistaMergeDAO futureLocalVistaMergeDAO;
	@Autowired
	private VistaPatientService vistaPatientService;
	/**
	 * Keeps a per-ICN list of "station^DFN" strings that processPatientMTFListUpdate compares
	 * incoming ids against before touching the database, and rewrites after a successful update.
	 */
	@Autowired
	private PatientStationMapService patientStationMapService;

	/**
	 * Used directly to flush pending inserts, deletes and ICN changes so that later queries in the
	 * same unit of work see them.
	 */
	@PersistenceContext(unitName = "pcmmEntityManagerFactory")
	private EntityManager em;

	/**
	 * Comma-separated addresses, split in processMergeThatIsProcessingInVista to address the email
	 * sent when a station merge never completes.
	 */
	@Value("${pcmmMviEmailRecipientsCSV}")
	private String pcmmMviEmailRecipientsCSV;

	/**
	 * Thrown by processTFLAddRecord when no Institution exists for an id's station; the message is
	 * the station number. processPatientMTFListUpdate collects these, and any collected one keeps
	 * the station cache unchanged and sends the message to processException instead of an Ack.
	 */
	private class UnknownStationException extends IllegalArgumentException {
		private static final long serialVersionUID = -8600417545584687389L;

		public UnknownStationException(String message) {
			super(message);
		}
	}

	/**
	 * Thrown by processTFLAddRecord when the DFN at that station already belongs to another
	 * patient that is not a quasi copy of this one; the message has the form "dfn/station". These
	 * are only gathered for a log entry and do not by themselves stop the Ack.
	 */
	private class ForeignDfnStationException extends IllegalArgumentException {
		private static final long serialVersionUID = 1184583051922014495L;

		public ForeignDfnStationException(String message) {
			super(message);
		}
	}

	/**
	 * Returns the station's searchEHR flag; a station with no VistaStationData row counts as
	 * false. The 200CRNR paths use it to pick which of a patient's VistaPatient records they act
	 * on.
	 */
	private boolean isEhr(String stationNumber) {
		VistaStationData vsd = vistaStationDataDAO.findByStationNumber(stationNumber);
		return vsd == null ? false : vsd.isSearchEHR();
	}

	/**
	 * Shared failure handler for all entry points: it formats the full stack trace, reschedules
	 * the message and decides whether to Nack. The caller is expected to persist the changed
	 * MVIMessageContainer fields.
	 */
	private void processException(MVIMessageContainer msg, Throwable e) {
		// Log the error and retry
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		pw.flush();

		String stacktrace = sw.toString();
		// Angle brackets in the trace are replaced by their entities before the trace is placed
		// between the %%% separators of the Nack text.
		stacktrace = stacktrace.replaceAll("<", "&lt;");
		stacktrace = stacktrace.replaceAll(">", "&gt;");

		ZonedDateTime now = ZonedDateTime.now();
		// The next attempt is set six hours out on every failure, whatever the count.
		msg.setNextProcess(now.plusHours(6));
		// Only a first failure sends a Nack: at processCount 0 the Nack goes out and the count
		// becomes 1; a second failure at count 1 only logs and reschedules.
		if (msg.getProcessCount() == 0)
			hl7OutboundService.sendNack(msg, true,
					"%%%" + e.getClass().getName() + "%%%" + e.getMessage() + "%%%" + stacktrace + "%%%");

		msg.setProcessCount(msg.getProcessCount() + 1);
		log.error(StringUtils.sanitizeLogMessage(msg.toString(), true), e);
	}

	/**
	 * Returns the trimmed value, or null when the key is missing, mapped to null or only
	 * whitespace; for example "  123 " gives "123" and "   " gives null.
	 */
	private String getField(Map<String, String> fields, String field) {
		if (fields.containsKey(field)) {
			String result = fields.get(field);
			if (result == null) {
				return null;
			}
			if (result.trim().length() == 0) {
				return null;
			}
			return result.trim();
		}
		return null;
	}

	/**
	 * A value made of exactly two double-quote characters is treated as an explicit null; any
	 * other value, null included, is returned unchanged.
	 */
	private String checkValue(String value) {
		if ("\"\"".equalsIgnoreCase(value)) {
			return null;
		}

		return value;
	}

	/**
	 * Overlays message fields onto a Patient without saving it; the caller persists the result.
	 * Fields are read by the short tag names produced by MVIPayloadHandler.
	 */
	private void populatePrimaryViewAttributes(Patient pt, Map<String, String> fields)
			throws Exception {
		// fn
		if (!VistaUtil.isHL7FieldEmpty(getField(fields, "fn"))) {
			pt.setFirstName(checkValue(getField(fields, "fn")));
		}
		// ln
		if (!VistaUtil.isHL7FieldEmpty(getField(fields, "ln"))) {
			pt.setLastName(checkValue(getField(fields, "ln")));
		}
		// mi
		if (!VistaUtil.isHL7FieldEmpty(getField(fields, "mi"))) {
			pt.setMiddleName(checkValue(getField(fields, "mi")));
		} else {
			pt.setMiddleName(null);
		}
		// sfx
		if (!VistaUtil.isHL7FieldEmpty(getField(fields, "sfx"))) {
			pt.setSuffix(checkValue(getField(fields, "sfx")));
		} else {
			pt.setSuffix(null);
		}
		// pfx
		if (!VistaUtil.isHL7FieldEmpty(getField(fields, "pfx"))) {
			pt.setPrefix(checkValue(getField(fields, "pfx")));
		} else {
			pt.setPrefix(null);
		}
		// cmor
		if (!VistaUtil.isHL7FieldEmpty(getField(fields, "cmor"))) {
			pt.setHomeStationNumber(checkValue(getField(fields, "cmor")));
		}
		// dob
		if (!VistaUtil.isHL7FieldEmpty(getField(fields, "dob"))) {
			// A present dob is either the null marker recognized by VistaUtil.isHL7FieldNull,
			// which clears the date, or text parsed into a VistaDate.
			if (VistaUtil.isHL7FieldNull(getField(fields, "dob"))) {
				pt.setVistaBirthDate(null);
			} else {
				String dob = checkValue(getField(fields, "dob"));
				pt.setVistaBirthDate(new VistaDate(dob));
			}
		}
		// dod
		if (!VistaUtil.isHL7FieldEmpty(getField(fields, "dod"))) {
			if (VistaUtil.isHL7FieldNull(getField(fields, "dod"))) {
				pt.setVistaDeathDate(null);
			} else {
				String dod = checkValue(getField(fields, "dod"));
				pt.setVistaDeathDate(new VistaDate(dod));
			}
		}
		// gndr
		if (!VistaUtil.isHL7FieldEmpty(getField(fields, "gndr"))) {
			String gndr = checkValue(getField(fields, "gndr"));
			// An unknown gender code, for which genderDAO finds no Gender, leaves the current
			// gender in place.
			Gender gender = gndr == null ? null : genderDAO.findByCode(gndr);
			if (gender != null) {
				pt.setGender(gender);
			}
		}

		// ssnvs ssn
		String ssnVerifiedStatus = checkValue(fields.get("ssnvs"));
		// Unlike most fields, ssn is assigned unconditionally, so a message without ssn sets the
		// patient's SSN to null.
		pt.setSsn(getField(fields, "ssn"));
		if (VistaUtil.isHL7FieldNotNullOrEmpty(ssnVerifiedStatus)) {
			// Only the part before the first '^' is used as the status code; for example "A^B"
			// gives "A", which is checked again before the lookup.
			ssnVerifiedStatus = ssnVerifiedStatus.substring(0,
					ssnVerifiedStatus.indexOf("^"));
			if (VistaUtil.isHL7FieldNotNullOrEmpty(ssnVerifiedStatus)) {
				pt.setSsnVerificationStatus(sSNVerificationStatusDAO
						.findByCode(ssnVerifiedStatus));
			}
		}
		if (!VistaUtil.isHL7FieldEmpty(getField(fields, "city"))) {
			pt.setAddressCity(checkValue(getField(fields, "city")));
		}
		if (!VistaUtil.isHL7FieldEmpty(getField(fields, "state"))) {
			pt.setAddressState(checkValue(getField(fields, "state")));
		}
		if (!VistaUtil.isHL7FieldEmpty(getField(fields, "phone"))) {
			pt.setPhone(checkValue(getField(fields, "phone")));
		}
	}

	/**
	 * Resolves the VistaPatient by DFN or EDIPI at the station and returns its owning Patient, or
	 * null when no such record exists.
	 */
	private Patient findPatientByDfnAndStationNumber(String dfn,
			String stationNumber) {
		VistaPatient vp = vistaPatientDAO.findByDfnOrEdipiAndStationNumber(dfn, stationNumber);
		return vp == null ? null : vp.getPatient();
	}

	private Patient findPatientByEdipi(String edipi) {
		// The EDIPI search is limited to stations that vistaStationDataDAO lists as EHR stations;
		// an empty or null result returns null.
		List<String> ehrStations = vistaStationDataDAO.findEhrStations();
		List<VistaPatient> vpl = vistaPatientDAO.findByEdipi(edipi, ehrStations);
		if (vpl == null || vpl.isEmpty()) {
			return null;
		}
		Patient result = vpl.get(0).getPatient();
		// the patient of the first record found is returned
		for (VistaPatient vpt : vpl) {
			String baseIcn = vpt.getPatient().getBaseICN();
			if (baseIcn != null && !baseIcn.startsWith("Q")) {
			}
			return vpt.getPatient();
		}
		return result;
	}

	private Map<String, String> parseMessageNode(String node)
			throws IOException, SAXException, ParserConfigurationException {
		// Each call builds a fresh map and handler, so no state is shared between parses.
		Map<String, String> fields = new HashMap<String, String>();
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Any DOCTYPE declaration in the payload makes the parse throw a SAXException, which the
		// entry points route to processException.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl",
				true);
		SAXParser saxParser = factory.newSAXParser();
		XMLReader xmlReader = saxParser.getXMLReader();
		xmlReader.setContentHandler(new MVIPayloadHandler(fields));
		// The handler fills the map in place; it is returned only after the whole fragment has
		// been read.
		xmlReader.parse(new InputSource(new StringReader(node)));
		return fields;
	}

	@Override
	public void processDemographicUpdates(MVIMessageContainer msg) {
		// Finds the patient either by station record (when dfn and sn are both present) or by the
		// message ICN, overlays the demographics, saves the patient and Acks.
		log.debug("processDemographicUpdates called with msg " + msg);
		String icn = msg.getIcn();
		try {
			Map<String, String> fields = parseMessageNode(msg.getPayload());

			String dfn = getField(fields, "dfn");
			String station = getField(fields, "sn");

			Patient pt = null;
			// Station identifiers take precedence over the ICN: a message with dfn, sn and an ICN
			// is resolved by station only.
			if (dfn != null && station != null) {
				// Here the station literal is matched case-insensitively; the move and link/unlink
				// paths compare it with equals. For this station the dfn value is searched as an
				// EDIPI.
				if ("200CRNR".equalsIgnoreCase(station))
					pt = findPatientByEdipi(dfn);
				else
					pt = findPatientByDfnAndStationNumber(dfn, station);
				if (pt == null) {
					log.error("Patient was not found.");
					// This Nack passes false as its flag, unlike the other Nacks in this class,
					// which pass true.
					hl7OutboundService.sendNack(msg, false,
							"Patient with DFN=" + dfn + " Station#=" + station
							+ " was not found.");
					return;
				}
			} else if (icn != null) {
				// Used only when dfn or sn is missing.
				pt = patientDAO.findByICN(icn);
				if (pt == null) {
					log.error("Patient was not found.");
					hl7OutboundService.sendNack(msg, false,
							"Patient with ICN=" + icn + " was not found.");
					return;
				}
			}

			// Overlay, save and Ack run in that order, so the Ack is sent only after saveOrUpdate
			// returns without throwing.
			populatePrimaryViewAttributes(pt, fields);
			pt = patientDAO.saveOrUpdate(pt);
			hl7OutboundService.sendAck(msg);
		} catch (Throwable e) {
			log.error("Error while processing patient : " + e.getMessage(), e);
			processException(msg, e);
		}
	}

	/**
	 * Finds patient assignments associated with the passed in criteria and changes the patient. 
	 * PCMM triggers a validation.
	 * 
	 * @param stationNumber
	 * @param fromPatient
	 * @param toPatient
	 * @throws ServiceValidationException
	 */
	private void movePatientAssignmentsAtStationBetweenDfns(String stationNumber, Patient fromPatient, Patient toPatient) throws ServiceValidationException
	{
		// Only the patient id is given to the criteria search, so every assignment of fromPatient
		// at any station is loaded and the station filter below is applied in memory.
		Collection<PatientAssignment> patientAssignmentsToMerge = patientAssignmentDAO.findAssignmentsForCriteria(null, null, null, 
				fromPatient.getId(), null, null, null, null, null, null);
		for (PatientAssignment pa : patientAssignmentsToMerge)
		{
			// Matching is by prefix of the team's institution code: station "123" matches codes
			// "123" and "123AB" but not "12".
			if (pa.getTeam().getInstitution().getCode().startsWith(stationNumber))
			{
				// If patient functional category assignment is current then unassign patient from team
				Team team = pa.getTeam();

				Serializable authToken = null;
				// Only an assignment with no end date is unassigned first, with reason
				// INVALID_PATIENT_IDENTITY, the current user and a null auth token; ended
				// assignments are moved as they are. The unassign uses pa.getPatient() and so must
				// run before setPatient below.
				if (pa.getEndDate() == null) {
					patientAssignmentService.unassignPatientFromTeam(team.getId(), pa.getPatient().getId(), ZonedDateTime.now(),
							PatientUnassignmentStatusReason.PatientUnassignmentStatusReasonType.INVALID_PATIENT_IDENTITY.getId(), SecurityUtil.getCurrentUser(),
							true, authToken);
				}
				
				// update the patient assignment
				pa.setPatient(toPatient);
				// save the PatientAssignment
				pa = patientAssignmentDAO.saveOrUpdate(pa);
				
				// Each team that receives a moved assignment is marked for validation and saved.
				team.setValidationNeeded(true);
				// save the team
				team = teamDAO.saveOrUpdate(team);
			}
		}
	}

	/**
	 * Moves one station record to another patient by re-pointing the same VistaPatient row, so its
	 * id and DFN are kept. Dependent data at the station follows it, and the old patient is either
	 * deleted (quasi ICN) or flagged with the deprecated alert.
	 */
	private void moveVistaPatientAndRelatedData(String stationNumber, VistaPatient fromVistaPatient, 
			Patient toPatient, Institution institution, 
			AlertTemplate.AlertTemplateType deprecatedAlertType, 
			AlertTemplate.AlertTemplateType survivingAlertType) throws ServiceValidationException {
		Patient fromPatient = fromVistaPatient.getPatient();
		// The id and institution are captured before the record is re-pointed;
		// multiPCPService.patientDeprecated is given these values.
		long deprecatedPatientId = fromPatient.getId();
		Institution stationOfDeprecation = fromVistaPatient.getInstitution();

		// Move fromVistaPatient to toPatient
		VistaPatient toVistaPatient = fromVistaPatient;
		// A record moved onto a patient with no station records gets TRIED_FAILED when that
		// patient has a quasi ICN and NOT_TRIED otherwise; on a patient that already has records
		// its status is left unchanged.
		if (toPatient.getVistaPatients().isEmpty()){
			toVistaPatient.setRegistrationStatus(IcnUtil.isQuasiIcn(toPatient.getICN()) ? 
					PatientTraitsAndCorrIDsContainer.RegistrationStatusType.TRIED_FAILED : PatientTraitsAndCorrIDsContainer.RegistrationStatusType.NOT_TRIED);
		}

		// Remove VistaPatient from fromPatient.vistaPatients
		fromPatient.getVistaPatients().remove(toVistaPatient);
		// fromPatient is saved without the record before the record's owner is changed and saved.
		fromPatient = patientDAO.saveOrUpdate(fromPatient);
		// add vistaPatient to toPatient.vistaPatient
		toVistaPatient.setPatient(toPatient);
		toVistaPatient = vistaPatientDAO.saveOrUpdate(toVistaPatient);
		
		// Deprecate the fromPatient MultiPCP
		multiPCPService.patientDeprecated(deprecatedPatientId, stationOfDeprecation);
		
		//  Reassign fromPatient's patient assignments at the same station to toPatient
		movePatientAssignmentsAtStationBetweenDfns(stationNumber, fromPatient, toPatient);		

		// Reassign fromPatient's pending placement requests at the same station to toPatient
		Collection<PanelPlacementRequestAssignment> panelPlacementRequestAssignments = panelPlacementRequestAssignmentDAO.findPanelPlacementRequest(fromPatient.getId());
		// Each pending placement request of fromPatient at the station follows the record.
		for (PanelPlacementRequestAssignment ppra : panelPlacementRequestAssignments)
		{
			// Placement requests need an exact institution code match, unlike the prefix match
			// used for assignments and alerts: with station "123", a request at "123AB" stays with
			// fromPatient.
			if (ppra.getInstitution().getCode().equals(stationNumber))
			{
				ppra.setPatient(toPatient);
				ppra = panelPlacementRequestAssignmentDAO.saveOrUpdate(ppra);
			}
		}

		// Reassign the from patient's alerts at this station to toPatient
		SortedMap<VAFacility,SortedSet<Alert>> patientAlertFacilities = 
				alertDAO.findAlertsForCriteria(null, null, null, true, null, null, fromPatient.getId(), null, null);
		// Alerts are returned grouped by facility; only groups whose facility code starts with the
		// station number are re-pointed.
		for (VAFacility vf : patientAlertFacilities.keySet())
		{
			if (vf.getCode().startsWith(stationNumber))
			{
				for (Alert alert : patientAlertFacilities.get(vf))
				{
					// Only reassign alerts where reference is not multiPCP (duplicate records deprecation alerts)
					if (alert.getReferenceMultiPCP() == null) 
					{
						alert.setReferencePatient(toPatient);
						alert = alertDAO.saveOrUpdate(alert);
					}
				}
			}
		}

		// Reassign Non-VA Assignments
		if (IcnUtil.isQuasiIcn(fromPatient.getICN()) && fromPatient.getVistaPatients().isEmpty())
		{
			// Non-VA provider assignments move only when fromPatient has a quasi ICN and no
			// station records remain after the move.
			SortedSet<NonVaProviderPatientAssignment> nonVaProviders = new TreeSet<NonVaProviderPatientAssignment>(
					nonVaProviderPatientAssignmentDAO.findByCriteria(fromPatient.getId(), null, null, null, null, null, null));
			for (NonVaProviderPatientAssignment nvappa : nonVaProviders) 
			{
				nvappa.setPatient(toPatient);

				nonVaProviderPatientAssignmentDAO.saveOrUpdate(nvappa);
			}
		}

		//  if fromPatient ICN is quasi ICN, delete patient
		if (IcnUtil.isQuasiIcn(fromPatient.getICN()))
		{
			// The variable is nulled so the final flushAndRefresh skips the deleted patient.
			patientService.delete(fromPatient.getId());
			fromPatient = null;
		}
		else
		{// Create Vista Patient Alert
			// A patient that is kept receives the deprecated alert at the given institution, and
			// toPatient receives the surviving alert in either case.
			alertService.createAlerts(deprecatedAlertType,
					institution.getId(), null, null, fromPatient.getId(), null,
					false, null, null, null, null);
		}
		//  create patient MVI transfer alert @toPatient
		alertService.createAlerts(survivingAlertType,
				institution.getId(), null, null, toPatient.getId(), null,
				false, null, null, null, null);

		// Both patients are flushed and refreshed last so their collections reflect all the
		// re-pointing above.
		if (fromPatient != null) {
			patientDAO.flushAndRefresh(fromPatient);
		}
		patientDAO.flushAndRefresh(toPatient);
	}

	/**
	 * Merges two station records: the from-side VistaPatient row is deleted and toVistaPatient
	 * survives. Dependent data of fromPatient at the station is moved to the patient that owns
	 * toVistaPatient, which must already be set.
	 */
	private void mergeVistaPatientAndRelatedData(String stationNumber,
			VistaPatient fromVistaPatient, VistaPatient toVistaPatient,
			Institution institution,
			AlertTemplate.AlertTemplateType deprecatedAlertType,
			AlertTemplate.AlertTemplateType survivingAlertType) throws ServiceValidationException {
		Patient fromPatient = fromVistaPatient.getPatient();
		long deprecatedPatientId = fromPatient.getId();
		Institution stationOfDeprecation = fromVistaPatient.getInstitution();

		// Remove fromVistaPatient from fromPatient.vistaPatients
		fromPatient.getVistaPatients().remove(fromVistaPatient);
		// delete the fromVistaPatient
		vistaPatientDAO.delete(fromVistaPatient.getId());
		// The flush pushes the delete to the database before the queries below run.
		em.flush();
		fromVistaPatient = null;
		// Unlike the move, the target patient is taken from the surviving record rather than
		// passed in.
		Patient toPatient = toVistaPatient.getPatient();

		// Reassign fromPatient's pending placement requests at the same station to toPatient
		Collection<PanelPlacementRequestAssignment> panelPlacementRequestAssignments = panelPlacementRequestAssignmentDAO.findPanelPlacementRequest(fromPatient.getId());
		for (PanelPlacementRequestAssignment ppra : panelPlacementRequestAssignments)
		{
			// Placement requests again need an exact institution code match to move.
			if (ppra.getInstitution().getCode().equals(stationNumber))
			{
				ppra.setPatient(toPatient);
				ppra = panelPlacementRequestAssignmentDAO.saveOrUpdate(ppra);
			}
		}

		// Deprecate the fromPatient MultiPCP
		multiPCPService.patientDeprecated(deprecatedPatientId, stationOfDeprecation);
		//  Reassign fromPatient's patient assignments at the same station to toPatient
		movePatientAssignmentsAtStationBetweenDfns(stationNumber, fromPatient, toPatient);		

		// Reassign the from patient's alerts at this station to toPatient
		SortedMap<VAFacility,SortedSet<Alert>> patientAlertFacilities = 
				alertDAO.findAlertsForCriteria(null, null, null, true, null, null, fromPatient.getId(), null, null);
		// Alerts use the same prefix match and MultiPCP exclusion as in
		// moveVistaPatientAndRelatedData.
		for (VAFacility vf : patientAlertFacilities.keySet())
		{
			if (vf.getCode().startsWith(stationNumber))
			{
				for (Alert alert : patientAlertFacilities.get(vf))
				{
					// Only reassign alerts where reference is not multiPCP (duplicate records deprecation alerts)
					if (alert.getReferenceMultiPCP() == null)
					{
						alert.setReferencePatient(toPatient);
						alert = alertDAO.saveOrUpdate(alert);
					}
				}
			}
		}

		// Reassign Non-VA Assignments
		if ((IcnUtil.isQuasiIcn(fromPatient.getICN())|| fromPatient.getVistaPatients().isEmpty())
				&& fromPatient.getVistaPatients().isEmpty())
		{
			// The condition reduces to fromPatient having no station records left, whatever its
			// ICN: a quasi patient that still holds another record keeps its non-VA assignments.
			SortedSet<NonVaProviderPatientAssignment> nonVaProviders = new TreeSet<NonVaProviderPatientAssignment>(
					nonVaProviderPatientAssignmentDAO.findByCriteria(fromPatient.getId(), null, null, null, null, null, null));
			for (NonVaProviderPatientAssignment nvappa : nonVaProviders) 
			{
				nvappa.setPatient(toPatient);

				nonVaProviderPatientAssignmentDAO.saveOrUpdate(nvappa);
			}
		}

		//  if fromPatient ICN is quasi ICN, delete patient
		if (IcnUtil.isQuasiIcn(fromPatient.getICN()))
		{
			// As in the move, a quasi fromPatient is deleted, while any other fromPatient receives
			// the deprecated alert.
			patientService.delete(fromPatient.getId());
			fromPatient = null;
		}
		else
		{// Create Vista Patient Alert
			alertService.createAlerts(deprecatedAlertType,
					institution.getId(), null, null, fromPatient.getId(), null,
					false, null, null, null, null);
		}
		//  create patient MVI transfer alert @toPatient
		alertService.createAlerts(survivingAlertType,
				institution.getId(), null, null, toPatient.getId(), null,
				false, null, null, null, null);

		// The nulled reference skips the refresh of a deleted patient.
		if (fromPatient != null) {
			patientDAO.flushAndRefresh(fromPatient);
		}
		patientDAO.flushAndRefresh(toPatient);
	}

	/**
	 * Generates a Patient record to be used as a destination for a ICN change from a VistA site. 
	 * @param toIcn
	 * @param fromPatient
	 * @param toFields
	 * @return Patient - Generated patient will be saved to DB
	 * @throws Exception
	 */
	private Patient generateToPatient(String toIcn, Patient fromPatient,
			Map<String, String> toFields) throws Exception {
		// Delegates with saveGeneratedToDB true, so callers of this form get a persisted Patient
		// whose id can be used in later DAO calls.
		return generateToPatient(toIcn, fromPatient, toFields, true);
	}

	/**
	 * NOTE: The generated Patient *WILL NOT* have a VistaPatient record; it is saved
	 * 	only if saveGeneratedToDB is true
	 * 
	 * @param toIcn
	 * @param fromPatient
	 * @param toFields
	 * @param saveGeneratedToDB
	 * @return the generated Patient
	 * @throws Exception
	 */
	private Patient generateToPatient(String toIcn, Patient fromPatient, 
			Map<String, String> toFields, boolean saveGeneratedToDB) throws Exception {
		// The new patient starts from the message fields; absent mi, sfx and pfx stay null and
		// gender stays unset when gndr is unknown.
		Patient toPatient = new Patient();
		populatePrimaryViewAttributes(toPatient, toFields);
		toPatient.setICN(toIcn);
		// Last name, first name, birth date and SSN are filled from fromPatient when the message
		// left them null; other fields are not.
		if (toPatient.getLastName() == null) {
			toPatient.setLastName(fromPatient.getLastName());
		}
		if (toPatient.getFirstName() == null) {
			toPatient.setFirstName(fromPatient.getFirstName());
		}
		if (toPatient.getVistaBirthDate() == null) {
			toPatient.setVistaBirthDate(fromPatient.getVistaBirthDate());
		}
		if (toPatient.getSsn() == null) {
			toPatient.setSsn(fromPatient.getSsn());
		}
		// ROI and sensitive flags are copied from fromPatient whatever the message holds.
		toPatient.setRoiSigned(fromPatient.isRoiSigned());
		toPatient.setSensitivePatient(fromPatient.isSensitivePatient());
		// With false the patient stays transient, and the caller must save it.
		if (saveGeneratedToDB) {
			toPatient = patientDAO.saveOrUpdate(toPatient);
		}

		return toPatient;
	}

	@Override
	public void processPatientMove(MVIMessageContainer msg) {
		log.debug("processPatientMove called with msg " + msg);
		try {
			// The payload carries "from" and "to" nodes, each parsed separately into its own field
			// map.
			String from = MVIIncomingExtractor.ParseHelper.find(msg.getPayload(), "from", false);
			String to = MVIIncomingExtractor.ParseHelper.find(msg.getPayload(), "to", false);

			Map<String, String> fromFields = parseMessageNode(from);

			String fromDfn = getField(fromFields, "dfn");
			String fromIcn = getField(fromFields, "icn");
			String fromStationNumber = getField(fromFields, "sn");

			Map<String, String> toFields = parseMessageNode(to);
			String toDfn = getField(toFields, "dfn");
			String toIcn = getField(toFields, "icn");
			String toStationNumber = getField(toFields, "sn");
			// Both station paths look up the record by the to-side DFN; fromDfn and
			// fromStationNumber are only logged.
			String dfn = toDfn;

			log.debug(
					"ADT^A43 received, moving from ICN={},DFN={},Site#={} to ICN={},DFN={},Station#={}",
					new Object[] { fromIcn, fromDfn, fromStationNumber,
									toIcn, toDfn, toStationNumber });

			/** 
			 * sendAckNack indicates to the caller whether this method has properly sent an Ack/Nack
			 * 	for the passed in MVIMessageContainer msg.  This method has several paths for success,
			 * 	failure and none-of-the-above. Check all paths and set sendAckNack appripriately.
			 */
			boolean sentAckNack = false;
			// The to-side station decides the path; any other station is reduced to its
			// three-digit number by StationsUtil first.
			if ("200CRNR".equals(toStationNumber)) {
				sentAckNack = processPatientMoveForCernerStation(msg, dfn, 
						fromIcn, toIcn, toFields);
			} else {
				String stationNumber = StationsUtil.getThreeDigitStationNumber(toStationNumber);
				sentAckNack = processPatientMoveForVistAStation(msg, dfn, 
						fromIcn, toIcn, stationNumber, 
						toFields);
			}

			//  {@link sentAckNack} provides caller a way to track whether we've processed this MVIMessageContainer
			if (!sentAckNack) {
				// Reached when neither helper sent a response, including a successful move.
				hl7OutboundService.sendAck(msg);
			}
		} catch (Throwable e) {
			log.error("Error while processing patient : " + e.getMessage(), e);
			processException(msg, e);
		}
	}

	/**
	 * Moves the VistaPatient identified by dfn and stationNumber to the patient with toIcn.
	 * 1. if the VistaPatient does not exist, an Ack is sent when toPatient exists, otherwise a Nack
	 * 2. if the VistaPatient's patient does not have fromIcn, a Nack is sent
	 * 3. if toPatient exists and already has a VistaPatient at the station, a new toPatient
	 * 	is generated from fromPatient with a quasi ICN built from toIcn
	 * 4. if toPatient does not exist, it is generated from fromPatient with toIcn
	 * 5. moveVistaPatientAndRelatedData moves the VistaPatient to toPatient
	 * 
	 * @param msg
	 * @param dfn
	 * @param fromIcn
	 * @param toIcn
	 * @param stationNumber
	 * @param toFields
	 * @return boolean true if this method sent an Ack or Nack message for MVIMessageContainer @param msg
	 * @throws Exception
	 */
	private boolean processPatientMoveForVistAStation(MVIMessageContainer msg,
			String dfn, String fromIcn, String toIcn, String stationNumber, 
			Map<String, String> toFields) throws Exception {
		// false means no response was sent, so processPatientMove sends the Ack.
		boolean result = false;
		VistaPatient fromVistaPatient = vistaPatientDAO.findByDfnOrEdipiAndStationNumber(dfn, stationNumber);
		// This is the same object as fromVistaPatient; after the move its getPatient() returns the
		// new owner, which the CPRS header sync below relies on.
		VistaPatient toVistaPatient = fromVistaPatient;
		Patient toPatient = patientDAO.findByICN(toIcn);
		if (fromVistaPatient == null) {
			if (toPatient == null) {
				hl7OutboundService.sendNack(msg, true,
						"Record with DFN=" + dfn +" and Station#= "+stationNumber+" was not found.");
				result = true;
			} else {
				hl7OutboundService.sendAck(msg);
				result = true;
			}

		} else if (!fromVistaPatient.getPatient().getICN().equals(fromIcn) 
				&& !IcnUtil.getOriginalIcn(fromVistaPatient.getPatient().getICN()).equals(fromIcn)) {
			// Reached when the record's patient has fromIcn neither as its ICN nor as the original
			// ICN behind a quasi ICN.
			hl7OutboundService.sendNack(msg, true,
					"Record with DFN=" + dfn +", Station#= "+stationNumber+" and ICN="+fromIcn+" was not found.");
			result = true;
		}else {
			if (toPatient != null) {
				// If toPatient already holds a record at this station, a new quasi patient derived
				// from toIcn receives the moved record instead.
				for (VistaPatient vp : toPatient.getVistaPatients()) {
					if (vp.getInstitution().getStationNumber().equals(stationNumber)) {
						String quaziIcn = IcnUtil.generateQuasiIcn(toIcn);

						toPatient = generateToPatient(quaziIcn, fromVistaPatient.getPatient(), toFields);
						break;
					}
				}
			} else {
				toPatient = generateToPatient(toIcn, fromVistaPatient.getPatient(), toFields);
			}

			Institution institution = institutionDAO.findByStationNumber(stationNumber);
			AlertTemplate.AlertTemplateType deprecatedAlertType = AlertTemplate.AlertTemplateType.DEPRECATED_PATIENT_MVI_MOVE_PROCESSED;
			AlertTemplate.AlertTemplateType survivingAlertType = AlertTemplate.AlertTemplateType.SURVIVING_PATIENT_MVI_MOVE_PROCESSED;
			// The id is read before the move, because afterwards fromVistaPatient.getPatient()
			// returns toPatient.
			Long fromPatientId = fromVistaPatient.getPatient().getId();
			moveVistaPatientAndRelatedData(stationNumber, fromVistaPatient, 
					toPatient, institution, deprecatedAlertType, survivingAlertType);

			// Both the old and the new owner are flagged for a later CPRS header sync.
			vistaPatientService.flagLaterForCPRSHeaderSyncByCriteria(
					Arrays.asList(new Long[] {
							fromPatientId,toVistaPatient.getPatient().getId()}));
		}

		return result;
	}

	/**
	 * 
	 * @param msg
	 * @param dfn
	 * @param fromIcn
	 * @param toIcn
	 * @param toFields
	 * @return boolean true if this method sent an Ack or Nack message for MVIMessageContainer @param msg
	 *
	 * @throws Exception
	 */
	private boolean processPatientMoveForCernerStation(MVIMessageContainer msg, String dfn,
			String fromIcn, String toIcn, Map<String, String> toFields)
					throws Exception {
		// From MVI to Cerner is from ICN to ICN
		Patient fromPatient = patientDAO.findByICN(fromIcn);
		// The message ICN alone identifies the from-side patient here, and the message DFN is not
		// used for lookup.
		if (fromPatient == null) {
			hl7OutboundService.sendNack(msg, true,
					"Record with ICN=" + fromIcn +" was not found.");
			return true;

		} else {
			Patient toPatient = null;
			// The loop runs over a copy because the merge below removes records from fromPatient's
			// collection.
			for (VistaPatient fromVistaPatient : new ArrayList<VistaPatient>(fromPatient
					.getVistaPatients())) {
				// Only records at stations with the EHR flag are processed; other records of
				// fromPatient are left as they are.
				if (isEhr(fromVistaPatient.getInstitution().getSta3n())) {
					// If toPatient is null then look for patient in PCMM
					// based upon toICN
					if (toPatient == null) {
						// toPatient is looked up at most once and reused for later records.
						toPatient = patientDAO.findByICN(toIcn);
					}
					// If toPatient is still null then create a new patient
					if (toPatient == null) {
						// The generated patient is saved and then flushed and refreshed before its
						// records are scanned.
						toPatient = generateToPatient(toIcn, fromVistaPatient.getPatient(), toFields);
						patientDAO.flushAndRefresh(toPatient);
					}

					// Find the VistA Patient in the toPatient associated
					//  that matches the institution of VistA Patient that is being moved
					for (VistaPatient toVistaPatient : toPatient.getVistaPatients()) {
						// Records are paired by sta3n, and only the first match is merged.
						if (toVistaPatient.getSta3n()
								.equals(fromVistaPatient.getSta3n())) {

							// Null field maps mean processMergeThatIsMergedInVista never generates
							// a patient on this path; a true result (a Nack was sent) ends the
							// whole move.
							if (processMergeThatIsMergedInVista(fromIcn, toIcn, fromVistaPatient.getDfn(), toVistaPatient.getDfn(), 
									fromVistaPatient.getSta3n(), null, null, msg, false))
								return true;
							break;
						}
					}

				}
			}
		}
		return false;
	}

	private boolean processMergeThatIsProcessingInVista(MVIMessageContainer msg) {
		// minutes to wait before each further check of the VistA merge state
		int checkIintervals[] = {5, 5, 5, 5, 5, 5, 10, 10, 10, 30, 30, 60, 60, 120, 360, 720, 720, 720, 720, 720, 1140, 1440};
		// nextCheckInterval indexes the delay table and is incremented before the lookup, so the
		// delays used start at index 1. If it starts at 0, the 21 waits total 6895 minutes before
		// the timeout branch is reached.
		if (msg.getNextCheckInterval() < checkIintervals.length -1) {
			msg.setNextCheckInterval(msg.getNextCheckInterval() + 1);
			// For example, index 13 becomes 14 and the next check runs 360 minutes from now.
			msg.setNextProcess(ZonedDateTime.now().plusMinutes(checkIintervals[msg.getNextCheckInterval()]));
			msg.setProcessCount(msg.getProcessCount() +1);
			return true;
		} else if (msg.getNextCheckInterval() >= checkIintervals.length -1){
			// Once the last index is reached, the configured recipients are emailed and the
			// message is Nacked; true is returned so the caller sends nothing further.
			String recipients[] = pcmmMviEmailRecipientsCSV.split(",");
			// The message text is HTML-escaped first and only then are newlines turned into <br>,
			// so the inserted tags are not escaped.
			String text = StringEscapeUtils.escapeHtml4(
					"Processing message\nMessage->"+
							msg.toString()).replaceAll("\n", "<br>")+
							" failed to complete in alotted time because VistA local merge "
							+ "failed to complete.";
			emailService.sendEmail(
					"Processing message ADT-A24 failed "
					+ "to complete in alotted time.", text, recipients, null);
			hl7OutboundService.sendNack(msg, true, "Local merge failed to complete in alotted time.");
			return true;
		}
		return false;
	}
	
	/**
	 * @param fromIcn
	 * @param toIcn
	 * @param fromDfn  
	 * @param toDfn 
	 * @param stationNumber
	 * @param fromFields
	 * @param toFields
	 * @param msg
	 * @param flipDfn
	 * @return boolean true if this method attempted to Nack the passed in MVIMessageContainer
	 * @throws Exception
	 */
	private boolean processMergeThatIsMergedInVista(String fromIcn, String toIcn, 
			String fromDfn, String toDfn, String stationNumber, 
			Map<String, String> fromFields, Map<String, String> toFields, 
			MVIMessageContainer msg, boolean flipDfn) throws Exception {
		// Merges the from-side record into the to-side record at one station once the merge is
		// known to be done there. It returns true only when it sent a Nack for an ICN mismatch.
		boolean result = false;
		VistaPatient fromVistaPatient = vistaPatientDAO.findByDfnOrEdipiAndStationNumber(fromDfn, stationNumber);
		VistaPatient toVistaPatient = vistaPatientDAO.findByDfnOrEdipiAndStationNumber(toDfn, stationNumber);
		Patient fromPatient = null;
		Patient toPatient = null;

		// If the from-side record does not exist, nothing is merged, but the pending
		// FutureLocalVistaMerge cleanup below still runs.
		if (fromVistaPatient != null) {
			fromPatient = fromVistaPatient.getPatient();

			Institution institution = institutionDAO.findByStationNumber(stationNumber);

			toVistaPatient = vistaPatientDAO.findByDfnOrEdipiAndStationNumber(toDfn, stationNumber);
			// A to-side record whose patient has toIcn neither as its ICN nor as its original ICN
			// belongs to someone else, so the merge is refused.
			if (toVistaPatient != null && !toVistaPatient.getPatient().getICN().equals(toIcn) 
					&& !IcnUtil.getOriginalIcn(toVistaPatient.getPatient().getICN()).equals(toIcn)) {
				hl7OutboundService.sendNack(msg, true,
						"Record with DFN=" + toDfn +" and Station#= "+stationNumber+" in PCMM has ICN "+toVistaPatient.getPatient().getICN()+".");
				result = true;

			} else {


				if (toVistaPatient != null) {
					toPatient = toVistaPatient.getPatient();
				} else {
					// A missing to-side record is created in memory with the to DFN, the station's
					// institution and NOT_TRIED status; it is saved only once a patient is
					// attached.
					toVistaPatient = new VistaPatient();
					toVistaPatient.setDfn(toDfn);
					toVistaPatient.setInstitutionAndSta3n(institution);
					toVistaPatient.setRegistrationStatus(PatientTraitsAndCorrIDsContainer.RegistrationStatusType.NOT_TRIED);
					toPatient = patientDAO.findByICN(toIcn);
				}
				if (toPatient == null) {
					// A patient is generated only when both field maps were supplied; the 200CRNR
					// callers pass null maps and never reach this.
					if (fromFields!=null && toFields != null) {
						toPatient = generateToPatient(toIcn, fromPatient, toFields);
						patientDAO.flushAndRefresh(toPatient);
					}
				}	
				// A new record is saved with its patient, and toPatient is refreshed so its
				// collection contains the record before the merge.
				if (toVistaPatient.getPatient() == null) {
					toVistaPatient.setPatient(toPatient);
					toVistaPatient = vistaPatientDAO.saveOrUpdate(toVistaPatient);
					// add the new patient to the toPatient
					patientDAO.flushAndRefresh(toPatient);
				}

				AlertTemplate.AlertTemplateType deprecatedAlertType = AlertTemplate.AlertTemplateType.DEPRECATED_PATIENT_MVI_MOVE_PROCESSED;
				AlertTemplate.AlertTemplateType survivingAlertType = AlertTemplate.AlertTemplateType.SURVIVING_PATIENT_MVI_MOVE_PROCESSED;

				// Both merge paths use the MVI move alert types, not the merge ones.
				mergeVistaPatientAndRelatedData(stationNumber, fromVistaPatient, toVistaPatient, 
						institution, deprecatedAlertType, survivingAlertType);
				
				// With flipDfn the surviving record takes the from-side DFN; it is refreshed first
				// so the change applies to the state the merge left.
				if (flipDfn) {
					vistaPatientDAO.refresh(toVistaPatient);
					toVistaPatient.setDfn(fromDfn);
					toVistaPatient = vistaPatientDAO.saveOrUpdate(toVistaPatient);
				}

				// The local fromVistaPatient still refers to the removed entity object, so its
				// getPatient() gives the deprecated patient's id.
				vistaPatientService.flagLaterForCPRSHeaderSyncByCriteria(
						Arrays.asList(new Long[] {
								fromVistaPatient.getPatient().getId(),toVistaPatient.getPatient().getId()}));
			}
		}
		// A stored pending merge with the same six keys is no longer needed; only the first match
		// is deleted.
		List<FutureLocalVistaMerge> lst = futureLocalVistaMergeDAO.findFutureLocalVistaMerge(
				fromIcn, fromDfn, stationNumber, toIcn, toDfn, stationNumber);
		if (!lst.isEmpty()) {
			futureLocalVistaMergeDAO.delete(lst.get(0).getId());
		}

		return result;
	}

	@Override
	/**
	 * @see PatientIdentityUpdatesService#processPatientLinkUnlink(MVIMessageContainer)
	 */
	public void processPatientLinkUnlink(MVIMessageContainer msg)
	{
		log.debug("processPatientLinkUnlink called with msg {}",msg);
		try
		{
			// The "to" node alone supplies the station; the from-side station is not read.
			String from = MVIIncomingExtractor.ParseHelper.find(msg.getPayload(), "from", false);
			String to = MVIIncomingExtractor.ParseHelper.find(msg.getPayload(), "to", false);
			Map<String, String> fromFields = parseMessageNode(from);
			String fromDfn = getField(fromFields, "dfn");
			String fromIcn = getField(fromFields, "icn");
			Map<String, String> toFields = parseMessageNode(to);
			String toDfn = getField(toFields, "dfn");
			String toIcn = getField(toFields, "icn");
			String toStationNumber = getField(toFields, "sn");

			/**
			 * sendAckNack indicates to the caller whether this method has properly sent an Ack/Nack
			 * 	for the passed in MVIMessageContainer msg.  This method has several paths for success,
			 * 	failure and none-of-the-above. Check all paths and set sendAckNack appropriately.
			 */
			boolean sentAckNack = false;

			// The same station split as processPatientMove: the 200CRNR literal versus a
			// three-digit VistA station number.
			if ("200CRNR".equals(toStationNumber))
				sentAckNack = processPatientLinkUnlinkForCerner(msg, fromDfn, fromIcn, fromFields, toDfn, 
						toIcn, toFields);
			else
				sentAckNack = processPatientLinkUnlinkForVistAStation(msg, fromDfn, fromIcn, fromFields, toDfn, 
						toIcn, toFields, StationsUtil.getThreeDigitStationNumber(toStationNumber));

			//  {@link sentAckNack} provides caller a way to track whether we've processed this MVIMessageContainer
			if (!sentAckNack)
				hl7OutboundService.sendAck(msg);
		}
		catch (Throwable e)
		{
			log.error("Error while processing patient : " + e.getMessage(), e);
			processException(msg, e);
		}

	}

	/**
	 * @param msg
	 * @param fromDfn
	 * @param fromIcn
	 * @param fromFields
	 * @param toDfn
	 * @param toIcn
	 * @param toFields
	 * @param stationNumber
	 * @return boolean true if this method sent an Ack or Nack message for MVIMessageContainer @param msg
	 * @throws Exception
	 */
	private boolean processPatientLinkUnlinkForVistAStation(
			MVIMessageContainer msg, String fromDfn, String fromIcn,
			Map<String, String> fromFields, String toDfn, String toIcn,
			Map<String, String> toFields, String stationNumber) throws Exception{

		// Cases by equality: same DFN and ICN refreshes registration; both different checks for a
		// full merge; only DFN different handles a DFN merge; only ICN different checks for a
		// reverse merge or moves the record. Each returns true only when it sent a response.
		if (fromDfn.equals(toDfn) && fromIcn.equals(toIcn)) {
			VistaPatient toVistaPatient = vistaPatientDAO.findByDfnOrEdipiAndStationNumber(toDfn, stationNumber);
			if (toVistaPatient == null) {
				hl7OutboundService.sendNack(msg, true,
						"Record with DFN=" + toDfn +" and Station#="+stationNumber
										+ " and ICN="+fromIcn+" was not found.");
				return true;
			} else {
				Patient toPatient = toVistaPatient.getPatient();
				// A record on a quasi patient is marked TRIED_FAILED and the patient's ICN is
				// rebuilt from toIcn with generateQuasiIcn; any other record is marked NOT_TRIED
				// and its ICN is kept.
				if (IcnUtil.isQuasiIcn(toPatient.getICN()) ) {
					toVistaPatient.setRegistrationStatus(PatientTraitsAndCorrIDsContainer.RegistrationStatusType.TRIED_FAILED);
					
					String newIcn = IcnUtil.isQuasiIcn(toPatient.getICN()) ? 
							IcnUtil.generateQuasiIcn(toIcn) : toIcn;
					toPatient.setICN(newIcn);
				} else {
					toVistaPatient.setRegistrationStatus(PatientTraitsAndCorrIDsContainer.RegistrationStatusType.NOT_TRIED);
				}
				
				toVistaPatient = vistaPatientDAO.saveOrUpdate(toVistaPatient);
				toPatient = patientDAO.saveOrUpdate(toVistaPatient.getPatient());
				// flush all changes here so when we re-select the patient later it will
				// contain the new ICN
				em.flush();
			}
		} else if (!fromDfn.equals(toDfn) && !fromIcn.equals(toIcn)) {
			// check for full merge
			Collection<VistaDuplicateRecord> dups = pcmmService.findDuplicateRecords(stationNumber, null, fromDfn, toDfn, false);
			boolean merged = false;
			boolean processing = false;
			// The scan stops at the first merged ("2") status; a "3" status only sets processing.
			// For example, statuses "3" then "2" set both flags, and because processing is tested
			// first, the message is rescheduled.
			for (VistaDuplicateRecord dup : dups) {
				if ("2".equals(dup.getMergeStatus())) {
					merged = true;
					break;
				} else if ("3".equals(dup.getMergeStatus())) {
					processing = true;
				}
			}
			// While the merge is processing, the message is rescheduled or finally Nacked, and
			// true is returned in both cases.
			if (processing) {
				if (processMergeThatIsProcessingInVista(msg)) 
					return true;
				else
					return false;
			} else if (merged) {
				if (processMergeThatIsMergedInVista(fromIcn, toIcn, fromDfn, toDfn, stationNumber, 
						fromFields, toFields, msg, false)) 
					return true;
				else
					return false;
			} else {
				// cannot confirm merge state in VistA, so store
				// the from and to DFN and try later
				List<FutureLocalVistaMerge> lst = futureLocalVistaMergeDAO.findFutureLocalVistaMerge(
						fromIcn, fromDfn, stationNumber, toIcn, toDfn, stationNumber);
				// The pending merge is stored only once; a repeated message finds the row and adds
				// nothing. false lets the caller Ack.
				if (lst.isEmpty()) {
					FutureLocalVistaMerge flm = new FutureLocalVistaMerge();
					flm.setFromDfn(fromDfn);
					flm.setFromIcn(fromIcn);
					flm.setFromStation(stationNumber);
					flm.setToDfn(toDfn);
					flm.setToIcn(toIcn);
					flm.setToStation(stationNumber);
					flm = futureLocalVistaMergeDAO.saveOrUpdate(flm);
				}

				return false;
			}
		} else if (!fromDfn.equals(toDfn) && fromIcn.equals(toIcn)) {
			// handle DFN merge in VistA
			Collection<VistaDuplicateRecord> dups = pcmmService.findDuplicateRecords(stationNumber, null, fromDfn, toDfn, false);
			boolean merged = false;
			boolean processing = false;
			for (VistaDuplicateRecord dup : dups) {
				if ("2".equals(dup.getMergeStatus())) {
					merged = true;
					break;
				} else if ("3".equals(dup.getMergeStatus())) {
					processing = true;
				}
			}
			if (processing) {
				if (processMergeThatIsProcessingInVista(msg)) 
					return true;
				else
					return false;
			} else if (merged) {
				// When the to-side record belongs to a quasi patient, the merge runs in reverse
				// with flipDfn: the to-side record is merged into the from-side record, which then
				// takes the to-side DFN, so that DFN ends up on the non-quasi patient.
				VistaPatient vpTo = vistaPatientDAO.findByDfnOrEdipiAndStationNumber(toDfn, stationNumber);
				boolean mergeResult = false;
				if (vpTo != null && IcnUtil.isQuasiIcn(vpTo.getPatient().getICN()))
					mergeResult = processMergeThatIsMergedInVista(toIcn, fromIcn, toDfn, fromDfn, stationNumber, 
							toFields, fromFields, msg, true);
				else
					mergeResult = processMergeThatIsMergedInVista(fromIcn, toIcn, fromDfn, toDfn, stationNumber, 
							fromFields, toFields, msg, false);
				// When neither merged nor processing, this case stores nothing and falls through
				// to the Ack.
				if (mergeResult) 
					return true;
			}
		} else {
			// check for reverse merge
			List<FutureLocalVistaMerge> lst = futureLocalVistaMergeDAO.findFutureLocalVistaMergeForReverse(
					fromIcn, fromDfn, stationNumber, toIcn, stationNumber);
			// A stored pending merge matching the reverse lookup decides the outcome using its own
			// DFN pair rather than the message DFNs.
			if (!lst.isEmpty()) {
				FutureLocalVistaMerge flvm = lst.get(0);
				Collection<VistaDuplicateRecord> dups = pcmmService.findDuplicateRecords(stationNumber, null, flvm.getFromDfn(), flvm.getToDfn(), false);
				boolean merged = false;
				boolean processing = false;
				for (VistaDuplicateRecord dup : dups) {
					if ("2".equals(dup.getMergeStatus())) {
						merged = true;
						break;
					} else if ("3".equals(dup.getMergeStatus())) {
						processing = true;
					}
				}
				if (processing) {
					if (processMergeThatIsProcessingInVista(msg)) 
						return true;
					else
						return false;
				} else if (merged) {
					// The stored ICNs and DFNs drive the merge, with flipDfn set so the surviving
					// record takes the stored from-side DFN.
					if (processMergeThatIsMergedInVista(flvm.getFromIcn(), flvm.getToIcn(), 
							flvm.getFromDfn(), flvm.getToDfn(), stationNumber, 
							fromFields, toFields, msg, true)) 
						return true;
					else
						return false;
				} else {
					// A stored merge whose state is still unknown is kept and the message is Acked
					// by the caller.
					return false;
				}
			}

			// With no stored merge, the from-side record is moved like an MVI move; a missing
			// record gets a Nack that names both DFNs.
			VistaPatient fromVistaPatient = vistaPatientDAO.findByDfnOrEdipiAndStationNumber(fromDfn, stationNumber);
			if (fromVistaPatient == null) {
				hl7OutboundService.sendNack(msg, true,
						"Record with DFN=" + fromDfn +" and Station#= "+stationNumber+" was not found (ICN="+fromIcn+")."
						+ " Record with DFN=" + toDfn +" and Station#= "+stationNumber+" was not found (ICN="+toIcn+").");
				return true;
			} else {
				// As in processPatientMoveForVistAStation, an existing toPatient that already has
				// a record at this station is replaced by a generated quasi patient.
				Patient toPatient = patientDAO.findByICN(toIcn);
				if (toPatient != null) {
					for (VistaPatient vp : toPatient.getVistaPatients()) {
						if (vp.getInstitution().getStationNumber().equals(stationNumber)) {
							String quaziIcn = IcnUtil.generateQuasiIcn(toIcn);

							toPatient = generateToPatient(quaziIcn, fromVistaPatient.getPatient(), toFields);
							break;
						}
					}
				} else {
					toPatient = generateToPatient(toIcn, fromVistaPatient.getPatient(), toFields);
				}

				// This move uses the MVI merge alert types, unlike
				// processPatientMoveForVistAStation.
				AlertTemplate.AlertTemplateType deprecatedAlertType = AlertTemplate.AlertTemplateType.DEPRECATED_PATIENT_MVI_MERGE_PROCESSED;
				AlertTemplate.AlertTemplateType survivingAlertType = AlertTemplate.AlertTemplateType.SURVIVING_PATIENT_MVI_MERGE_PROCESSED;
				Institution institution = institutionDAO.findByStationNumber(stationNumber);
				moveVistaPatientAndRelatedData(stationNumber, fromVistaPatient, 
						toPatient, institution, deprecatedAlertType, survivingAlertType);
			}
		}

		return false;
	}

	/**
	 * @param msg
	 * @param fromDfn
	 * @param fromIcn
	 * @param fromFields
	 * @param toDfn
	 * @param toIcn
	 * @param toFields
	 * @return boolean true if this method sent an Ack or Nack message for MVIMessageContainer @param msg
	 * @throws Exception
	 */
	private boolean processPatientLinkUnlinkForCerner(MVIMessageContainer msg, String fromDfn,
			String fromIcn, Map<String, String> fromFields, String toDfn, String toIcn, Map<String, String> toFields)
					throws Exception {

		// Both patients are resolved by ICN only, and a missing from-side patient is Nacked before
		// any case is checked.
		Patient fromPatient = patientDAO.findByICN(fromIcn);
		if (fromPatient == null) {
			hl7OutboundService.sendNack(msg, true,
					"Record with ICN=" + fromIcn +" was not found.");
			return true;
		} else {

			Patient toPatient = patientDAO.findByICN(toIcn);

			// From MVI to Cerner is from ICN to ICN
			if (fromDfn.equals(toDfn) && fromIcn.equals(toIcn)) {
				// The same-DFN, same-ICN case needs the to-side patient to exist.
				if (toPatient == null) {
					hl7OutboundService.sendNack(msg, true,
							"Record with ICN=" + toIcn +" was not found.");
					return true;
				}
				for (VistaPatient toVistaPatient : toPatient.getVistaPatients()) {
					// Every record of the to-side patient at an EHR station is reset to NOT_TRIED
					// and saved, and its patient is saved and flushed after each one.
					if (isEhr(toVistaPatient.getInstitution().getSta3n())) {
						toVistaPatient.setRegistrationStatus(PatientTraitsAndCorrIDsContainer.RegistrationStatusType.NOT_TRIED);
						toVistaPatient = vistaPatientDAO.saveOrUpdate(toVistaPatient);
						// save toPatient
						toPatient = patientDAO.saveOrUpdate(toVistaPatient.getPatient() );
						// flush all changes here
						em.flush();
					}
				}
			} else if (fromDfn.equals(toDfn) || fromIcn.equals(toIcn)) {
				// Cannot process because either FromDFN = ToDFN or ICN's match but not both
				hl7OutboundService.sendNack(msg, true,
						"Can't process merge with from ICN=" + fromIcn +", to ICN " + toIcn 
						+ ", from DFN=" + fromDfn+ ", to DFN " + toDfn + ".");
				// Exactly one of the DFN and ICN pairs matching is not handled on this path and
				// gets a Nack.
				return true;
			} else {
				// A copy is iterated because each merge removes a record from fromPatient's
				// collection.
				for (VistaPatient fromVistaPatient : new ArrayList<VistaPatient>(fromPatient.getVistaPatients())) {
					if (isEhr(fromVistaPatient.getInstitution().getSta3n())) {

						// The message DFNs are passed with each EHR record's sta3n, and the first
						// Nack ends the loop.
						if (processMergeThatIsMergedInVista(fromIcn, toIcn, fromDfn, toDfn, fromVistaPatient.getSta3n(), 
								fromFields, toFields, msg, false))
							return true;
					}
				}
			}
		}

		return false;

	}

	/**
	 * @param msg 
	 * @param patient
	 * @param mfeId
	 * @return boolean true if a VistaPatient was added to the patient
	 * @throws IllegalArgumentException 
	 */
	private boolean processTFLAddRecord(MVIMessageContainer msg, Patient patient, MfeIdRecord mfeId) throws IllegalArgumentException {
		// A blank id value adds nothing.
		if (org.apache.commons.lang3.StringUtils.isEmpty(mfeId.getIdValue())) {
			return false;
		}
		boolean matchFound = false;
		// The station match is by suffix: an id station "23" would also match a record at "123".
		for (VistaPatient vp : patient.getVistaPatients()) {
			// check if the patient already has a record at this station
			if (vp.getInstitution().getStationNumber().endsWith(mfeId.getIdStation())) {
				matchFound = true;
				break;
			}
		}

		if (!matchFound) {
			// The DFN is looked up at the id's station across all patients, not only this one.
			VistaPatient vp = vistaPatientDAO.findByDfnOrEdipiAndStationNumber(
					mfeId.getIdValue(), mfeId.getIdStation());
			if (vp != null){
				// Check if external merge in process
				String icn = vp.getPatient().getICN();
				// A record held by a quasi patient derived from this patient's ICN is skipped
				// quietly rather than reported.
				if (IcnUtil.isQuasiIcn(icn) && IcnUtil.getOriginalIcn(icn).equals(patient.getICN())) {
					return false;
				}
				// Any other owner makes the id a foreign correlation.
				throw new ForeignDfnStationException(mfeId.getIdValue()+"/"+mfeId.getIdStation());
			}
			// The new record is attached to the patient before its institution is resolved.
			vp = new VistaPatient();
			vp.setPatient(patient);				
			vp.setDfn(mfeId.getIdValue());

			// The station must first exist as an Institution; then the treating-facility lookup
			// replaces it, and a station with no treating facility is skipped with false rather
			// than raising an error.
			Institution institution = institutionDAO.findByStationNumber(mfeId.getIdStation());
			if (institution != null){
				institution = institutionDAO.findTreatingFacilityByStationNumber(mfeId.getIdStation());

				if (institution == null) {
					return false;
				}
				
				vp.setInstitutionAndSta3n(institution);
				vp.setRegistrationStatus(PatientTraitsAndCorrIDsContainer.RegistrationStatusType.NOT_TRIED);
				// VistaPatients of quasi patients are not saved here
				if (!IcnUtil.isQuasiIcn(patient.getICN())) {
					vp = vistaPatientDAO.saveOrUpdate(vp);
				}
				// The record is added to the in-memory collection in either case; for a quasi
				// patient, saving is left to the caller.
				patient.getVistaPatients().add(vp);
				return true;
			}else{
				// No Institution for the station at all is reported through
				// UnknownStationException.
				throw new UnknownStationException(mfeId.getIdStation());
			}
		}

		return false;
	}

	private boolean checkMfeIdRecord(MfeIdRecord mfeId) {
		// An id is processed only with authority "USVHA", type "PI", a station not starting with
		// "200", a non-blank value, and station data whose MVI registration flag is set; a station
		// with no data is rejected.
		if ("USVHA".equals(mfeId.getIdAuthority()) && "PI".equals(mfeId.getIdType()) &&
				!mfeId.getIdStation().startsWith("200") && org.apache.commons.lang3.StringUtils.isNotBlank(mfeId.getIdValue())) {
			VistaStationData vsd = vistaStationDataDAO.findByStationNumber(mfeId.getIdStation());
			return vsd == null ? false : vsd.isMviRegistrationEnabled();
		}
		return false;
	}

	/**
	 * @param msg
	 */
	@Override
	public void processPatientMTFListUpdate(MVIMessageContainer msg) {
		// Parses the file event and the rec/id nodes, compares the ids with the cached station
		// list, and only on a change loads the patient and adds new station records. It then
		// rebuilds the cache and Acks, or sends the message to processException when stations are
		// unknown.
		log.debug("processPatientMTFListUpdate called with msg " + msg);
		// The lists gather per-id errors so one bad id does not stop the remaining ids from being
		// processed.
		List<String> unknownStations = new LinkedList<String>();
		List<String> foreignDfnStations = new LinkedList<String>();

		try {
			// The flag passed as true is used for every lookup in this method.
			String fileEvent = MVIIncomingExtractor.ParseHelper.find(
					msg.getPayload(), "fevt", true);
			List<MfeRecord> mfeRecords = new ArrayList<MfeRecord>();
			List<String> recs = MVIIncomingExtractor.ParseHelper.findMultiple(
					msg.getPayload(), "rec", true);

			// Every rec node becomes an MfeRecord holding its event, id, effective date, ROI flag
			// and id list; the dates and ROI are carried but not used below.
			for (String recNode : recs) {
				String recordEvent = MVIIncomingExtractor.ParseHelper.find(recNode, "revt", true);
				String rts = MVIIncomingExtractor.ParseHelper.find(recNode, "ets", true);
				ZonedDateTime recordEffectiveDate = MVIIncomingExtractor.ParseHelper
						.hl7Timestamp2DateTime(rts);
				String recordId = MVIIncomingExtractor.ParseHelper.find(recNode, "rid", true);

				String roi = MVIIncomingExtractor.ParseHelper.find(recNode, "roi", true);

				List<String> idNodes = MVIIncomingExtractor.ParseHelper.findMultiple(recNode, "id",
						true);
				List<MfeIdRecord> ids = new ArrayList<MfeIdRecord>(idNodes.size());
				for (String idNode : idNodes) {
					String idValue = MVIIncomingExtractor.ParseHelper.find(idNode, "val", true);
					String idType = MVIIncomingExtractor.ParseHelper.find(idNode, "typ", true);
					String idAuthority = MVIIncomingExtractor.ParseHelper.find(idNode, "auth", true);
					String idStation = MVIIncomingExtractor.ParseHelper
							.find(idNode, "sid", true);

					String ied = MVIIncomingExtractor.ParseHelper.find(idNode, "eff", true);
					ZonedDateTime idEffectiveDate = MVIIncomingExtractor.ParseHelper
							.hl7Timestamp2DateTime(ied);
					String ixd = MVIIncomingExtractor.ParseHelper.find(idNode, "exp", true);
					ZonedDateTime idExpirationDate = MVIIncomingExtractor.ParseHelper
							.hl7Timestamp2DateTime(ixd);

					MfeIdRecord mfeIdRecord = new MfeIdRecord(idValue, idType,
							idAuthority, idStation, idEffectiveDate,
							idExpirationDate);
					ids.add(mfeIdRecord);
				}
				MfeRecord mfeRecord = new MfeRecord(recordEvent, recordId,
						recordEffectiveDate, roi, ids);
				mfeRecords.add(mfeRecord);
			}

			// check if message content which is of interest PCMM
			boolean stationsChanged = false;
			// Cache entries have the form "station^DFN", the same form built in the check below.
			List<String> cachedPatientStations = patientStationMapService.getPatientStations(msg.getIcn());
			for (MfeRecord mfe : mfeRecords) {
				for (MfeIdRecord mfeId : mfe.getIds()) {
					if (checkMfeIdRecord(mfeId)) {
						String stationAndDFN = mfeId.getIdStation() + "^" + mfeId.getIdValue();
						// Because && binds tighter than ||, each event is paired with its own
						// test: MAD or MUP counts as a change when the pair is not cached, MDL or
						// MDC when it is. With "123^45" cached, MAD 123/45 is no change and MAD
						// 123/46 is one.
						if ("MAD".equals(mfe.getRecordEvent()) && !cachedPatientStations.contains(stationAndDFN) || 
								"MUP".equals(mfe.getRecordEvent()) && !cachedPatientStations.contains(stationAndDFN) ||
								"MDL".equals(mfe.getRecordEvent()) && cachedPatientStations.contains(stationAndDFN) ||
								"MDC".equals(mfe.getRecordEvent()) && cachedPatientStations.contains(stationAndDFN)) {
							stationsChanged = true;
							break;
						}
					}
				}
			}
			// An unchanged message is Acked without loading the patient.
			if (!stationsChanged) {
				hl7OutboundService.sendAck(msg);
				return;
			}

			Patient patient = patientDAO.findByICN(msg.getIcn());
			if (patient == null) {
				hl7OutboundService.sendNack(msg, true,
						"Patient with ICN=" + msg.getIcn() + " was not found.");
				return;
			}

			boolean patientChanged = false;
			// Only UPD and REP file events are applied, and both are handled the same way.
			if ("UPD".equals(fileEvent) || "REP".equals(fileEvent)) {
				// Maps station number to DFN for the patient's current records; with two records
				// at one station, the later one in iteration wins.
				Map<String, String> existingPatientcorrelations = new HashMap<String, String>();
				for (VistaPatient existingVistaPatient : patient.getVistaPatients()) {
					existingPatientcorrelations.put(existingVistaPatient.getInstitution()
							.getStationNumber(), existingVistaPatient.getDfn());
				}
				for (MfeRecord mfe : mfeRecords){
					for (MfeIdRecord mfeId : mfe.getIds()) {
						if (checkMfeIdRecord(mfeId)) {

							if ("MAD".equals(mfe.getRecordEvent())) {
								try {
									String idStation = mfeId.getIdStation();
									// A station the patient already has with a different DFN does
									// not replace the existing record: the new DFN goes to a quasi
									// patient.
									if (existingPatientcorrelations.containsKey(idStation)) {
										// if the new correlation has different DFN, then
										//	move it to a peer/quasi patient
										if (!existingPatientcorrelations.get(idStation).
												equals(mfeId.getIdValue())) {
											// An id whose DFN already exists at the station is
											// skipped entirely, so repeated messages add nothing.
											VistaPatient vpt = vistaPatientDAO.findByDfnOrEdipiAndStationNumber(
													mfeId.getIdValue(), idStation);
											// if the new correlation already exists don't process it
											if (vpt != null) continue;
											// generate quasi patient
											Patient quaziPatient = generateToPatient(IcnUtil.generateQuasiIcn(patient.getICN()), 
													patient, new HashMap<String, String>(), false);
											
											// The quasi patient is saved only when a record was
											// actually added to it.
											boolean idProcessingResult = processTFLAddRecord(msg, quaziPatient, mfeId);
											if (idProcessingResult){
												patientChanged = true;
												quaziPatient = patientDAO.saveOrUpdate(quaziPatient);
											}
										}
									} else {
										// A station the patient does not yet have gets a new
										// record on the patient itself.
										boolean idProcessingResult = processTFLAddRecord(msg, patient, mfeId);
										if (idProcessingResult){
											patientChanged = true;
											// Recording the station lets a second id for the same
											// station in this message take the quasi branch.
											existingPatientcorrelations.put(idStation, mfeId.getIdValue());
										}
									}
								} catch (UnknownStationException unknownEx) {
									// Only this id is abandoned, and processing continues with the
									// next one.
									unknownStations.add(unknownEx.getMessage());
								} catch (ForeignDfnStationException foreignEx) {
									foreignDfnStations.add(foreignEx.getMessage());
								}
							} else if ("MDC".equals(mfe.getRecordEvent())) {
								// not currently implemented
							} else if ("MDL".equals(mfe.getRecordEvent())) {
								// not currently implemented
							}
						}
					}
				}
				// if there are no registration errors then update the cache
				if (unknownStations.isEmpty()) {
					// The cache is rebuilt from the patient's own records, so records given to
					// quasi patients are not included.
					List<String> patientStations = new ArrayList<String>();
					for (VistaPatient vp : patient.getVistaPatients()) {
						String stationAndDFN = vp.getInstitution().getStationNumber() + "^" + vp.getDfn(); 
						patientStations.add(stationAndDFN);
					}
					// The cache is replaced before the CPRS header sync is flagged and the Ack is
					// sent.
					patientStationMapService.setPatientStations(patient.getICN(), patientStations);
					// The following must only be run if the cache has also been updated
					if (patientChanged) {
						vistaPatientService.flagLaterForCPRSHeaderSyncByCriteria(
								Arrays.asList(new Long[] {
										patient.getId()}));
					}
					hl7OutboundService.sendAck(msg);
					return;
				}
			} else {
				// Any other file event is logged and Nacked, and nothing is changed.
				log.error(StringUtils.sanitizeLogMessage("\n*********\nReceived unknown file level event " + fileEvent +
						" in message "+msg.getOriginalMessage()+"\n*********\n",true));
				hl7OutboundService.sendNack(msg, true,
						"Did not recognize file event\"" + fileEvent + "\".");
				return;
			}
		} catch (Throwable e) {
			log.error("Error while processing patient : " + e.getMessage(), e);
			processException(msg, e);
			return;
		}

		// Unknown Stations to send the nack
		StringBuilder sb = new StringBuilder("(");
		// Reached only when unknown stations were collected; for example ["123","456"] becomes
		// "(123,456)".
		for (String unknownStation : unknownStations) {
			sb.append(unknownStation).append(",");
		}
		// The trailing comma is overwritten with the closing parenthesis.
		sb.replace(sb.length() - 1, sb.length(), ")");

		Exception e = new IllegalArgumentException(sb.toString());
		// The unknown stations go through the usual retry: the message is rescheduled six hours
		// ahead and Nacked only on its first failure.
		processException(msg, e);
		// Foreign correlations are logged only here, alongside unknown stations; on the Ack path
		// they are not reported.
		if (!foreignDfnStations.isEmpty()) {
			sb.setLength(0);
			sb.append("Foreign correlations in MFN^M05 for  ICN ").append(msg.getIcn()).append(" (");
			for (String foreignDfnStation : foreignDfnStations) {
				sb.append(foreignDfnStation).append(",");
			}
			// As above, the trailing comma becomes the closing parenthesis, followed by the raw
			// message.
			sb.replace(sb.length() - 1, sb.length(), ")\n\r")
			.append(msg.getOriginalMessage())
			.append("\n\r");
			log.error(StringUtils.sanitizeLogMessage(sb.toString(), true));

		}
	}

	@Override
	public void processAckOnly(MVIMessageContainer msg) {
		//no processing of the message, just send the ACK
		hl7OutboundService.sendAck(msg);
	}

	/**
	 * SAX handler that flattens an XML fragment into tag-name-to-text pairs in the caller's map;
	 * it holds state for one parse only and is created anew by each parseMessageNode call.
	 */
	private class MVIPayloadHandler extends DefaultHandler {
		/**
		 * curElem is the tag whose text is being collected, firstElem the root tag's name and
		 * curValue the text buffer; the buffer is emptied at each end tag.
		 */
		String curElem = null;
		String firstElem = null;
		StringBuilder curValue = new StringBuilder();
		private Map<String, String> fields = null;

		/**
		 * @param fields
		 */
		public MVIPayloadHandler(Map<String, String> fields) {
			this.fields = fields;
		}

		@Override
		public void startDocument() throws SAXException {
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			// The first tag seen is recorded as the root and never becomes curElem, so text
			// directly inside the root is not collected.
			if (firstElem == null) {
				firstElem = qName;
			} else {
				curElem = qName;
			}
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// SAX may deliver one element's text in several chunks, so the chunks are appended
			// until the end tag.
			if (curElem != null)
				curValue.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			if (qName != firstElem) {
				String strCurValue = curValue.toString();
				strCurValue=strCurValue.trim();
				fields.put(curElem, curValue.toString().trim());
			}
			// Clearing after each end tag keeps text that follows a closed element from being
			// added to the next field.
			curElem = null;
			curValue.setLength(0);
		}

		@Override
		public void endDocument() throws SAXException {
		}
	}

	/**
	 * One rec node from a facility list message: its event code, which processPatientMTFListUpdate
	 * uses to classify changes, its ids, and fields that are carried but not read.
	 */
	private class MfeRecord {
		String recordEvent;

		ZonedDateTime recordEffectiveDate;
		String recordId;
		List<MfeIdRecord> ids;
		boolean roi;

		public MfeRecord(String recordEvent, String recordId,
				ZonedDateTime recordEffectieDate, String roi,
				List<MfeIdRecord> ids) {
			this.recordEvent = recordEvent;
			this.recordEffectiveDate = recordEffectieDate;
			this.recordId = recordId;
			// ROI is true only for text that trims to "1"; null or any other value gives false.
			this.roi = roi != null && roi.trim().equals("1");
			this.ids = ids;
		}

		public String getRecordEvent() {
			return recordEvent;
		}

		public ZonedDateTime getRecordEffectiveDate() {
			return recordEffectiveDate;
		}

		public List<MfeIdRecord> getIds() {
			return ids;
		}

		public String getRecordId() {
			return recordId;
		}

		public boolean isRoi() {
			return roi;
		}

		public void setRoi(boolean roi) {
			this.roi = roi;
		}
	}

	/**
	 * One id node of a rec: the value (a DFN), type, authority and station that checkMfeIdRecord
	 * and processTFLAddRecord test, plus effective and expiration dates that are carried but not
	 * read.
	 */
	private class MfeIdRecord {
		String idValue;
		String idType;
		String idAuthority;
		String idStation;
		ZonedDateTime idEffectiveDate;
		ZonedDateTime idExpirationDate;

		public MfeIdRecord(String idValue, String idType, String idAuthority,
				String idStation, ZonedDateTime idEffectiveDate,
				ZonedDateTime idExpirationDate) {
			this.idValue = idValue;
			this.idType = idType;
			this.idAuthority = idAuthority;
			this.idStation = idStation;
			this.idEffectiveDate = idEffectiveDate;
			this.idExpirationDate = idExpirationDate;
		}

		public String getIdValue() {
			return idValue;
		}

		public String getIdType() {
			return idType;
		}

		public String getIdAuthority() {
			return idAuthority;
		}

		public String getIdStation() {
			return idStation;
		}

		public ZonedDateTime getIdEffectiveDate() {
			return idEffectiveDate;
		}

		public ZonedDateTime getIdExpirationDate() {
			return idExpirationDate;
		}
	}
}
