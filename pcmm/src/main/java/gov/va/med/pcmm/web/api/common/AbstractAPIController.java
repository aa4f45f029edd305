package gov.va.med.pcmm.web.api.common;

import gov.va.med.ciss.model.security.CISSUser;
import gov.va.med.ciss.model.terminology.VAFacility;
import gov.va.med.ciss.persistent.SecurityDAO;
import gov.va.med.ciss.service.security.SecurityService;
import gov.va.med.fw.service.ServiceException;
import gov.va.med.pcmm.model.VistaStationData;
import gov.va.med.pcmm.model.lookup.sds.Institution;
import gov.va.med.pcmm.persistence.dao.PatientAssignmentDAO;
import gov.va.med.pcmm.persistence.dao.StaffDAO;
import gov.va.med.pcmm.persistence.dao.VistaStationDataDAO;
import gov.va.med.pcmm.persistence.dao.alert.AlertDAO;
import gov.va.med.pcmm.persistence.dao.lookup.MultiPCPStatusDAO;
import gov.va.med.pcmm.persistence.dao.lookup.sds.InstitutionDAO;
import gov.va.med.pcmm.persistence.dao.multiPCP.MultiPCPApprovalDAO;
import gov.va.med.pcmm.persistence.dao.multiPCP.MultiPCPDAO;
import gov.va.med.pcmm.persistence.dao.staffAssignment.StaffAssignmentDAO;
import gov.va.med.pcmm.service.MultiPCPService;
import gov.va.med.pcmm.service.PcmmTerminologyService;
import gov.va.med.pcmm.service.alert.AlertService;
import gov.va.med.pcmm.service.validation.ServiceValidationException;
import gov.va.med.pcmm.util.SecurityUtil;
import gov.va.med.pcmm.util.StationsUtil;
import gov.va.med.pcmm.web.CISSSession;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.persistence.EntityNotFoundException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.hibernate.Hibernate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.validation.ObjectError;
import org.springframework.web.bind.annotation.ExceptionHandler;

/**
 * Base of the REST controllers. Each answer is a map: "success" (true or false) with "data", and
 * "messages" (message key or field name to text). The station the user works at is the site context of the
 * session (cissSession).
 */
public abstract class AbstractAPIController
{
	protected static final String SUCCESS = "success";
	protected static final String DATA = "data";
	protected static final String MESSAGES = "messages";

	@Autowired
	protected CISSSession cissSession;

	@Autowired
	protected MessageSource messageSource;

	@Autowired
	protected PlatformTransactionManager tm;

	@Autowired
	protected SecurityDAO securityDAO;

	@Autowired
	protected InstitutionDAO institutionDAO;

	@Autowired
	protected VistaStationDataDAO vistaStationDataDAO;

	@Autowired
	protected PcmmTerminologyService pcmmTerminologyService;

	/** the CISS terminology (the facilities) is read through the same service */
	@Autowired
	protected PcmmTerminologyService cissTerminologyService;

	@Autowired
	protected SecurityService securityService;

	@Autowired
	protected AlertService alertService;

	@Autowired
	protected MultiPCPService multiPCPService;

	@Autowired
	protected AlertDAO alertDAO;

	@Autowired
	protected MultiPCPDAO multiPCPDAO;

	@Autowired
	protected MultiPCPApprovalDAO multiPCPApprovalDAO;

	@Autowired
	protected MultiPCPStatusDAO multiPCPStatusDAO;

	@Autowired
	protected PatientAssignmentDAO patientAssignmentDAO;

	@Autowired
	protected StaffAssignmentDAO staffAssignmentDAO;

	@Autowired
	protected StaffDAO staffDAO;

	/**
	 * @return a failed result with the message of the root cause, for a request that a service refused or
	 * that names a record that does not exist
	 */
	@ExceptionHandler({ ServiceException.class, EntityNotFoundException.class })
	public Map<String, Object> handleServiceException(Exception e)
	{
		Map<String, Object> result = new HashMap<>();
		// The innermost cause's message is what the client sees, so a service error wrapped by
		// other layers still shows the text of the exception that started it.
		addFailure(result, ExceptionUtils.getRootCause(e).getMessage());
		return result;
	}

	/**
	 * @return whether a user is signed in with a station to work at; if not, the result says so
	 */
	protected boolean isSessionOk(Map<String, Object> result)
	{
		// Both checks are needed because callers go on to use getSiteContext().getCode() and the
		// current user without checking for null.
		if (SecurityUtil.getCurrentUser() == null || getSiteContext() == null) {
			// "sessionExpired" lets the client tell an ended session apart from an ordinary failed
			// request.
			result.put("sessionExpired", Boolean.TRUE);
			addFailure(result, "The session has no signed-in user with a duty station.");
			return false;
		}
		return true;
	}

	/**
	 * @return the station the user works at now
	 */
	protected VAFacility getSiteContext()
	{
		return cissSession.getSiteContext();
	}

	/**
	 * @return the institution of the site context
	 */
	protected Institution getCurrentInstitutionWithoutParent()
	{
		return institutionDAO.findByStationNumber(getSiteContext().getCode());
	}

	/**
	 * @return whether the station of the site context searches the EHR instead of VistA
	 */
	protected boolean isEHRStation()
	{
		// Station data is kept per three-digit station, so a division's code is cut to its
		// parent's before the lookup. A station with no row counts as not EHR.
		VistaStationData vsd = vistaStationDataDAO.findByStationNumber(StationsUtil.getThreeDigitStationNumber(getSiteContext().getCode()));
		return vsd != null && vsd.isSearchEHR();
	}

	/**
	 * @return the signed-in user (loaded with roles and stations at sign-in)
	 */
	protected CISSUser getCISSUserCached()
	{
		return (CISSUser) SecurityUtil.getCurrentUser();
	}

	/**
	 * @return whether the station (or a division of the same three-digit station) is a duty station of the user
	 */
	protected boolean isUserAssignedToStation(Long institutionId)
	{
		// institutionId must not be null, because longValue() is called on it. An unknown id gives
		// false, not an error.
		Institution institution = institutionDAO.findByPrimaryKey(institutionId.longValue());
		return institution != null && SecurityUtil.isUserAssignedToStation(getCISSUserCached(), institution, true);
	}

	/**
	 * @throws ServiceException if the station is not a duty station of the user (nor of its three-digit station)
	 */
	protected void checkStationAccessGranted(String stationNumber) throws ServiceException
	{
		Institution institution = institutionDAO.findByStationNumber(stationNumber);
		// An unknown station number is refused in the same way as a station the user is not
		// assigned to. handleServiceException turns the exception into a failed result.
		if (institution == null || !SecurityUtil.isUserAssignedToStation(getCISSUserCached(), institution, true)) {
			throw new ServiceException("Access to station " + stationNumber + " is not granted to " + getCISSUserCached().getName() + ".");
		}
	}

	/**
	 * @throws AccessDeniedException if the user lacks the permission
	 */
	protected void checkAccessRoleOrPermission(String permission)
	{
		if (!checkAccessRoleOrPermissionReturnBoolean(permission)) {
			// AccessDeniedException is not one of the types handleServiceException catches, so it
			// leaves this controller as an exception.
			throw new AccessDeniedException("Permission " + permission + " is required.");
		}
	}

	protected boolean checkAccessRoleOrPermissionReturnBoolean(String permission)
	{
		return SecurityUtil.hasPermission(permission);
	}

	/**
	 * @return a result that succeeds unless told otherwise
	 */
	protected Map<String, Object> getDefaultResult()
	{
		// A result that never gets addSuccess or addFailure reports success with no "data" key.
		Map<String, Object> result = new HashMap<>();
		result.put(SUCCESS, Boolean.TRUE);
		return result;
	}

	protected void addSuccess(Map<String, Object> result, Object data)
	{
		result.put(SUCCESS, Boolean.TRUE);
		result.put(DATA, data);
	}

	/**
	 * Marks the result failed; a message given (not blank) is added under "ERROR".
	 */
	protected void addFailure(Map<String, Object> result, String message)
	{
		result.put(SUCCESS, Boolean.FALSE);
		// A blank message only sets success to false. Callers can therefore pass null or "" after
		// they have put their own messages.
		if (StringUtils.isNotBlank(message)) {
			getResultMessageMap(result).put("ERROR", message);
		}
	}

	/**
	 * @return the messages of the result (key to text), added to it if it has none yet
	 */
	@SuppressWarnings("unchecked")
	protected Map<String, Object> getResultMessageMap(Map<String, Object> result)
	{
		// The messages map is created on first use and then shared. A later put with the same key
		// replaces the earlier text.
		return (Map<String, Object>) result.computeIfAbsent(MESSAGES, k -> new HashMap<String, Object>());
	}

	/**
	 * Adds a message: the text of the key in messages.properties followed by the text given (unless blank
	 * or the same), or the text given if the key has none.
	 */
	protected void addSingleMessage(Map<String, Object> result, String key, String text)
	{
		addSingleMessage(null, result, key, text);
	}

	protected void addSingleMessage(Locale locale, Map<String, Object> result, String key, String text)
	{
		// With a null default text, getMessage returns null for a key that has no text (unless the
		// source uses the code as its default). The branch below relies on that.
		String message = messageSource.getMessage(key, null, null, locale == null ? Locale.getDefault() : locale);
		if (message == null) {
			message = text;
		} else if (StringUtils.isNotBlank(text) && !message.equals(text)) {
			// Example: the key text "Saved." and the text " done " give "Saved. done". A text
			// equal to the key text is not added twice.
			message = message + " " + text.trim();
		}
		getResultMessageMap(result).put(key, message);
	}

	/**
	 * Adds the text of the key with the arguments, or the default text if the key has none.
	 */
	protected void addSingleMessage(Locale locale, Map<String, Object> result, String key, Object[] args, String defaultText)
	{
		getResultMessageMap(result).put(key,
			messageSource.getMessage(key, args, defaultText, locale == null ? Locale.getDefault() : locale));
	}

	/**
	 * Whether the user may not change the object shown.
	 */
	protected void setObjectManipulationProhibited(Map<String, Object> result, boolean prohibited)
	{
		result.put("objectManipulationProhibited", Boolean.valueOf(prohibited));
	}

	/**
	 * Marks the result failed with the text of each error of the form, by field name (by form name for the
	 * errors of the whole form).
	 */
	protected void populateErrorMessagesFromValidator(BindingResult br, Map<String, Object> result)
	{
		addFailure(result, null);
		Map<String, Object> messages = getResultMessageMap(result);
		for (ObjectError error : br.getAllErrors()) {
			// A second error on the same field replaces the first one, so each field shows only
			// one message.
			messages.put(error instanceof FieldError ? ((FieldError) error).getField() : error.getObjectName(),
				messageSource.getMessage(error, Locale.getDefault()));
		}
	}

	/**
	 * Marks the result failed with the text of the refusal, under its field (else its key).
	 */
	protected void populateServiceValidationExceptionInfo(ServiceValidationException e, Map<String, Object> result)
	{
		addFailure(result, null);
		// The message is keyed by field so the client can show it next to that input. A refusal
		// with no field falls back to its key.
		getResultMessageMap(result).put(e.getField() != null ? e.getField() : e.getKey(), messageSource.getMessage(e, Locale.getDefault()));
	}

	/**
	 * Loads the lazy proxies and collections of the object (of each value of a map, each element of a
	 * collection) so that it can be written out.
	 */
	protected void ensureObjectHidrated(Object o)
	{
		if (o instanceof Map) {
			for (Object value : ((Map<?, ?>) o).values()) {
				ensureObjectHidrated(value);
			}
		} else if (o instanceof Collection) {
			// This must run while the Hibernate session is still open, because initializing a
			// detached lazy collection throws.
			Hibernate.initialize(o);
			for (Object element : (Collection<?>) o) {
				ensureObjectHidrated(element);
			}
		} else if (o != null) {
			// Only the proxy itself is loaded here. Lazy associations inside the entity stay as
			// they are.
			Hibernate.initialize(o);
		}
	}
}
