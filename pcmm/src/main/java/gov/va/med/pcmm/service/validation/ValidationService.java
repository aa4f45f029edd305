package gov.va.med.pcmm.service.validation;

import gov.va.med.fw.security.UserPrincipal;

import java.time.ZoneId;

/**
 * Runs the validators of a request on the data of a team and collects the errors they find.
 */
public interface ValidationService
{
	/**
	 * Validates in the caller's transaction (or a new one); dates of the messages in the user's time zone.
	 */
	ValidationResult execute(ValidationRequest request, long teamId, UserPrincipal<?> currentUser);

	/**
	 * Validates in the caller's transaction (or a new one); dates of the messages in the time zone given,
	 * which also gives the day from which the background validation checks the team's assignments.
	 */
	ValidationResult execute(ValidationRequest request, long teamId, ZoneId timeZone);

	/**
	 * As {@link #execute(ValidationRequest, long, ZoneId)}, in a read-only transaction.
	 */
	ValidationResult executeReadOnly(ValidationRequest request, long teamId, ZoneId timeZone);
}
