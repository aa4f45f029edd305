package gov.va.med.pcmm.service.validation;

import gov.va.med.pcmm.service.validation.validators.UserActionType;
import gov.va.med.pcmm.service.validation.validators.ValidationScopeType;
import gov.va.med.pcmm.service.validation.validators.ValidatorConfig;
import gov.va.med.pcmm.service.validation.validators.ValidatorType;

import java.util.ArrayList;
import java.util.List;

/**
 * The validators to run for a user action, each on its object (a patient assignment or a patient position
 * assignment) or on the whole team the request is executed for.
 */
public class ValidationRequest
{
	private final UserActionType userActionType;
	/**
	 * Errors come out in the order validators are added. The list is handed out as is, so a
	 * caller's changes reach the request.
	 */
	private final List<ValidatorConfig> validators = new ArrayList<>();

	public ValidationRequest(UserActionType userActionType)
	{
		this.userActionType = userActionType;
	}

	public UserActionType getUserActionType()
	{
		return userActionType;
	}

	public List<ValidatorConfig> getValidators()
	{
		return validators;
	}

	/**
	 * Runs the validator on the object of the scope with the id.
	 */
	public void add(ValidatorType validatorType, ValidationScopeType scopeType, long objectId)
	{
		// The station stays null here.
		validators.add(new ValidatorConfig(validatorType, scopeType, objectId, null));
	}

	/**
	 * Runs the validator on the object of the scope with the id, within the three-digit station.
	 */
	public void add(ValidatorType validatorType, ValidationScopeType scopeType, long objectId, String sta3n)
	{
		validators.add(new ValidatorConfig(validatorType, scopeType, objectId, sta3n));
	}

	/**
	 * Runs each validator on all the assignments of the team (the background validation of a team).
	 */
	public void addWithTeamBackgroundScope(ValidatorType... validatorTypes)
	{
		// With no types given, nothing is added.
		for (ValidatorType type : validatorTypes) {
			// The team scope has no object id. Its context checks the team's assignments from the
			// start of today on.
			validators.add(new ValidatorConfig(type, ValidationScopeType.TEAM_BACKGROUND, null, null));
		}
	}
}
