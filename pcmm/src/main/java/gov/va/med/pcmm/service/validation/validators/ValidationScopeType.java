package gov.va.med.pcmm.service.validation.validators;

/**
 * What a validator checks: the patient assignment with the id given, the patient position assignment with
 * the id given, or all the assignments of the team (background validation).
 */
public enum ValidationScopeType
{
	/**
	 * The scope decides what the context loads and whether afterDate limits it. Only
	 * TEAM_BACKGROUND has no object id.
	 */
	PATIENT_ASSIGNMENT, PATIENT_POSITION_ASSIGNMENT, TEAM_BACKGROUND
}
