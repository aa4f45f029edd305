package gov.va.med.pcmm.service.validation.validators;

/**
 * One validator of a request: its type, its scope, the id of the object of the scope (null for the team
 * scope) and the three-digit station it checks within (null: the station of the object).
 */
public class ValidatorConfig
{
	private final ValidatorType validatorType;
	private final ValidationScopeType scopeType;
	private final Long objectId;
	/**
	 * This is the only field that can change after construction, through setSta3n. Null means the
	 * validator falls back to the object's station.
	 */
	private String sta3n;

	public ValidatorConfig(ValidatorType validatorType, ValidationScopeType scopeType, Long objectId, String sta3n)
	{
		this.validatorType = validatorType;
		this.scopeType = scopeType;
		this.objectId = objectId;
		this.sta3n = sta3n;
	}

	public ValidatorType getValidatorType()
	{
		return validatorType;
	}

	public ValidationScopeType getScopeType()
	{
		return scopeType;
	}

	public Long getObjectId()
	{
		return objectId;
	}

	public String getSta3n()
	{
		return sta3n;
	}

	public void setSta3n(String sta3n)
	{
		this.sta3n = sta3n;
	}
}
