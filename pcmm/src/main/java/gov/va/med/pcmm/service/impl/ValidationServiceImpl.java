package gov.va.med.pcmm.service.impl;

import gov.va.med.fw.security.UserPrincipal;
import gov.va.med.pcmm.persistence.dao.PatientAssignmentDAO;
import gov.va.med.pcmm.persistence.dao.PreceptorAssignmentDAO;
import gov.va.med.pcmm.persistence.dao.patientAssignment.PatientPositionAssignmentDAO;
import gov.va.med.pcmm.service.validation.ServiceValidationException;
import gov.va.med.pcmm.service.validation.ValidationRequest;
import gov.va.med.pcmm.service.validation.ValidationResult;
import gov.va.med.pcmm.service.validation.ValidationService;
import gov.va.med.pcmm.service.validation.validators.ValidationContext;
import gov.va.med.pcmm.service.validation.validators.ValidatorConfig;
import gov.va.med.pcmm.util.DateUtil;

import java.time.ZoneId;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Runs each validator of a request in turn on its scope; the errors keep the user action of the request
 * and show their dates in the time zone of the request. (It has only the DAOs it reads through, not the
 * services of AbstractPCMMServiceImpl, one of which is this service.)
 */
@Service
public class ValidationServiceImpl implements ValidationService
{
	@Autowired
	private PatientAssignmentDAO patientAssignmentDAO;

	@Autowired
	private PatientPositionAssignmentDAO patientPositionAssignmentDAO;

	@Autowired
	private PreceptorAssignmentDAO preceptorAssignmentDAO;

	@Override
	@Transactional(rollbackFor = Exception.class)
	public ValidationResult execute(ValidationRequest request, long teamId, UserPrincipal<?> currentUser)
	{
		// The error dates use the current user's time zone.
		return validate(request, teamId, DateUtil.getUserTimeZone(currentUser));
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public ValidationResult execute(ValidationRequest request, long teamId, ZoneId timeZone)
	{
		return validate(request, teamId, timeZone);
	}

	@Override
	@Transactional(readOnly = true)
	public ValidationResult executeReadOnly(ValidationRequest request, long teamId, ZoneId timeZone)
	{
		return validate(request, teamId, timeZone);
	}

	private ValidationResult validate(ValidationRequest request, long teamId, ZoneId timeZone)
	{
		// A request with no validators yields an empty result.
		ValidationResult result = new ValidationResult();
		for (ValidatorConfig config : request.getValidators()) {
			// Each validator gets a fresh context holding its own config, so its errors are not
			// mixed with another validator's.
			ValidationContext context = new ValidationContext(patientAssignmentDAO, patientPositionAssignmentDAO, preceptorAssignmentDAO,
				teamId, config, timeZone);
			config.getValidatorType().validate(context);
			for (ServiceValidationException e : context.getErrors()) {
				// Every error carries the request's user action and time zone before it is added.
				// The errors keep the order of the validators.
				e.setUserActionType(request.getUserActionType());
				e.setTimeZoneOverride(timeZone);
				result.addError(e);
			}
		}
		return result;
	}
}
