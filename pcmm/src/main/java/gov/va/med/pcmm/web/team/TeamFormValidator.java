package gov.va.med.pcmm.web.team;

import gov.va.med.pcmm.model.lookup.sds.Institution;
import gov.va.med.pcmm.model.team.Team;
import gov.va.med.pcmm.persistence.dao.lookup.sds.InstitutionDAO;
import gov.va.med.pcmm.persistence.dao.team.TeamDAO;
import gov.va.med.pcmm.util.PersistenceUtil;
import gov.va.med.pcmm.web.ValidationException;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;
import org.springframework.validation.Errors;

/**
 * Checks the team form: the team has a name that no other team of its three-digit station has, a care type,
 * and a reason for an override capacity; a new team has the status and effective date of its first status
 * event.
 */
@Component
public class TeamFormValidator
{
	@Autowired
	private TeamDAO teamDAO;

	@Autowired
	private InstitutionDAO institutionDAO;

	@Autowired
	private MessageSource messageSource;

	/**
	 * @param path the path of the team within the form (the fields rejected are path + ".name", ...)
	 * @throws ValidationException if the form holds no team
	 */
	public void validate(TeamDetailsCommand command, Errors errors, boolean stopOnFirstError, String path) throws ValidationException
	{
		Team team = command.getTeam();
		if (team == null) {
			// With no team there is no field to attach an error to, so this throws instead.
			throw new ValidationException("The form holds no team to validate.");
		}
		if (StringUtils.isBlank(team.getName())) {
			reject(errors, path + ".name", "team.name.required");
		} else if (isNameTaken(team)) {
			reject(errors, path + ".name", "team.name.duplicate", team.getName(), team.getSta3n());
		}
		// With stopOnFirstError, each group of checks returns once any error exists, so a name
		// error hides the care type and reason checks.
		if (stopOnFirstError && errors.hasErrors()) {
			return;
		}
		if (team.getCareType() == null) {
			reject(errors, path + ".careType", "team.careType.required");
		}
		if (stopOnFirstError && errors.hasErrors()) {
			return;
		}
		// A reason is required only when overrides are allowed and an override capacity is given.
		if (team.isAllowOverride() && team.getCapacityOverride() != null && StringUtils.isBlank(team.getCapacityOverrideReason())) {
			reject(errors, path + ".capacityOverrideReason", "team.capacityOverrideReason.required");
		}
		if (stopOnFirstError && errors.hasErrors()) {
			return;
		}
		// Only a new team (no id) that comes with a timeline command; status and date errors may
		// both be reported, even with stopOnFirstError.
		if (team.getId() == null && command.getTimelineCommand() != null) {
			if (command.getTimelineCommand().getStatus() == null) {
				// These fields are named on the form itself, not under path.
				reject(errors, "timelineCommandStatusCode", "team.status.required");
			}
			if (command.getTimelineCommand().getEffectiveDate() == null) {
				reject(errors, "timelineCommandEffectiveDate", "team.effectiveDate.required");
			}
		}
	}

	private boolean isNameTaken(Team team)
	{
		// The team must have an institution, or getSta3n throws.
		Institution institution = team.getInstitution();
		// Searches every station sharing the three-digit code, not only the team's own.
		for (Team other : teamDAO.findByCriteria(null, null, null, null, team.getName(), false,
			PersistenceUtil.translateObjectsToIds(institutionDAO.getInstitutionsWithSameCodePrefix(institution.getSta3n())), null, null, null)) {
			// Skips the team itself when editing; a new team's null id never equals another's, so
			// any match counts. Names compare ignoring case, so "Team A" clashes with "team a".
			if (!other.getId().equals(team.getId()) && other.getName().equalsIgnoreCase(team.getName())) {
				return true;
			}
		}
		return false;
	}

	private void reject(Errors errors, String field, String key, Object... args)
	{
		// The key itself is the default message when none is found; the server's default locale is
		// used, not the user's.
		errors.rejectValue(field, key, args, messageSource.getMessage(key, args, key, Locale.getDefault()));
	}
}
