package gov.va.med.pcmm.service.validation.validators;

/**
 * The user action a validation request checks; a message text may be specific to it (key + "." + name).
 */
public enum UserActionType
{
	/**
	 * The names are part of message keys, so renaming one changes which texts are found.
	 */
	PATIENT_ASSIGNMENT, PATIENT_ASSIGNMENT_REVERT, VALIDATE_TEAM
}
