/*
 * Validates the panel size adjustment command in stages. A missing institution aborts with an
 * exception, a care type problem is recorded on teamCareTypeCode, and a bad size is recorded on
 * teamAdjustedModelPanelSize, each through reject.
 */
package gov.va.med.pcmm.web.modelCapacity;

import gov.va.med.pcmm.web.ValidationException;
import gov.va.med.pcmm.web.team.PanelSizeAdjustmentCommand;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;
import org.springframework.validation.Errors;

/**
 * Checks the model panel size form: a care type whose model capacity the stations set, and an adjusted model
 * panel size greater than 0.
 */
@Component
public class PanelSizeAdjustmentFormValidator
{
	@Autowired
	private MessageSource messageSource;

	/**
	 * @throws ValidationException if the form has no station
	 */
	public void validate(PanelSizeAdjustmentCommand command, Errors errors, boolean stopOnFirstError) throws ValidationException
	{
		// A missing station is treated as a broken request, so it throws instead of adding a field
		// error.
		if (command.getInstitution() == null) {
			throw new ValidationException("The model panel size form has no station.");
		}
		if (command.getCareType() == null) {
			reject(errors, "teamCareTypeCode", "panel.modelsize.careType.required");
		} else if (!command.getCareType().getLookupType().isSupportsStationLevelCapacityEntry()) {
			reject(errors, "teamCareTypeCode", "panel.modelsize.careType.notSupported", command.getCareType().getName());
		}
		// hasErrors also counts errors added before this call, such as binding errors, so those
		// too stop the size check.
		if (stopOnFirstError && errors.hasErrors()) {
			return;
		}
		// For example, 0 and -5 are rejected and 1 passes, and there is no upper bound.
		if (command.getAdjustedModelPanelSize() == null || command.getAdjustedModelPanelSize().longValue() <= 0) {
			reject(errors, "teamAdjustedModelPanelSize", "panel.modelsize.adjustment.range");
		}
	}

	private void reject(Errors errors, String field, String key, Object... args)
	{
		// The key itself is the default text, so a key with no message still gives a non-null
		// message.
		errors.rejectValue(field, key, args, messageSource.getMessage(key, args, key, Locale.getDefault()));
	}
}
