/*
 * Creating or updating a team binds it to an institution by id and flags it for validation and a
 * VistA update. Other services can also set that flag later through
 * flagLaterForValidationAndVistaUpdate. Listing turns the DAO's untyped rows into maps keyed by
 * TEAM_LIST_COLUMNS, covering every institution whose code shares the facility's three-digit
 * station number as a prefix. Validation results are stored without raising the team's version,
 * with errors kept both as a binary object and as joined message text.
 */
package gov.va.med.pcmm.service.impl;

import gov.va.med.ciss.model.terminology.VAFacility;
import gov.va.med.fw.security.UserPrincipal;
import gov.va.med.pcmm.model.BinaryObject;
import gov.va.med.pcmm.model.lookup.CareType;
import gov.va.med.pcmm.model.lookup.PCMMStatus;
import gov.va.med.pcmm.model.lookup.TeamStatusChangeReason;
import gov.va.med.pcmm.model.lookup.sds.Institution;
import gov.va.med.pcmm.model.team.Team;
import gov.va.med.pcmm.model.team.TeamStatusTimelineEvent;
import gov.va.med.pcmm.persistence.criteria.LookupCriteria;
import gov.va.med.pcmm.persistence.dao.BinaryObjectDAO;
import gov.va.med.pcmm.persistence.dao.lookup.PcmmStatusDAO;
import gov.va.med.pcmm.persistence.dao.lookup.TeamStatusChangeReasonDAO;
import gov.va.med.pcmm.persistence.dao.team.TeamStatusTimelineEventDAO;
import gov.va.med.pcmm.service.TeamService;
import gov.va.med.pcmm.service.validation.ServiceValidationException;
import gov.va.med.pcmm.service.validation.ValidationResult;
import gov.va.med.pcmm.util.PersistenceUtil;
import gov.va.med.pcmm.util.StationsUtil;
import gov.va.med.pcmm.util.aop.BeforeCommit;

import java.io.Serializable;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TeamServiceImpl extends AbstractPCMMServiceImpl implements TeamService
{
	/** the columns of the rows of TeamDAO.listAllTeams, in their order */
	private static final String[] TEAM_LIST_COLUMNS = { "focus", "adminPocName", "patientsAssignedActive", "station", "pcpStaffEmail",
		"patientsAllowed", "patientsAssignedPending", "currentlyActive", "adminPocEmail", "teamId", "name", "closed", "careType",
		"pcpStaffName" };

	@Autowired
	private TeamStatusTimelineEventDAO teamStatusTimelineEventDAO;

	@Autowired
	private PcmmStatusDAO pcmmStatusDAO;

	@Autowired
	private TeamStatusChangeReasonDAO teamStatusChangeReasonDAO;

	@Autowired
	private BinaryObjectDAO binaryObjectDAO;

	@Override
	@BeforeCommit
	public void flagLaterForValidationAndVistaUpdate(Long teamId, boolean updateVistaAfterValidation, Serializable vistaAuthToken)
	{
		// The team is loaded, flagged and saved, so the flag is written through the DAO.
		Team team = teamDAO.findRequiredByPrimaryKey(teamId);
		team.flagForValidationAndVistaUpdate(updateVistaAfterValidation, vistaAuthToken);
		teamDAO.saveOrUpdate(team);
	}

	@Override
	public List<Map<String, Object>> getAllTeams(VAFacility facility, String statusFilter)
	{
		// The ids of every institution sharing the facility's three-digit station prefix go into
		// one query.
		List<Long> stationIds = PersistenceUtil.translateObjectsToIds(
			institutionDAO.getInstitutionsWithSameCodePrefix(StationsUtil.getThreeDigitStationNumber(facility.getCode())));
		List<Map<String, Object>> teams = new ArrayList<>();
		for (Object[] row : teamDAO.listAllTeams(stationIds, statusFilter)) {
			Map<String, Object> team = new LinkedHashMap<>();
			// Each row must hold at least TEAM_LIST_COLUMNS.length values in that order. A shorter
			// row throws ArrayIndexOutOfBoundsException, and any extra values are dropped.
			// LinkedHashMap keeps the column order for the caller.
			for (int i = 0; i < TEAM_LIST_COLUMNS.length; i++) {
				team.put(TEAM_LIST_COLUMNS[i], row[i]);
			}
			teams.add(team);
		}
		return teams;
	}

	@Override
	public Team createNewTeam(Team team, long institutionId, ZonedDateTime effectiveDate,
		TeamStatusChangeReason.TeamStatusChangeReasonType createReason, PCMMStatus.PCMMStatusType teamStatus, UserPrincipal<?> currentUser,
		Serializable vistaAuthToken) throws ServiceValidationException
	{
		team.setInstitutionAndSta3n(institutionDAO.findRequiredByPrimaryKey(institutionId));
		// The team is saved first so that the timeline event can point at the saved instance.
		Team saved = teamDAO.saveOrUpdate(team);
		TeamStatusTimelineEvent event = new TeamStatusTimelineEvent();
		event.setTeam(saved);
		event.setStatus(pcmmStatusDAO.findByLookup(teamStatus));
		// A null reason leaves the event without one, but the status is always looked up.
		event.setStatusChangeReason(createReason == null ? null : teamStatusChangeReasonDAO.findByLookup(createReason));
		event.setEffectiveDate(effectiveDate);
		// The saved event is added to the team's in-memory timeline, so the returned team shows
		// it.
		saved.getTimeline().add(teamStatusTimelineEventDAO.saveOrUpdate(event));
		// Unlike in updateTeam, the flag is set here after the save, on the saved instance.
		saved.flagForValidationAndVistaUpdate(true, vistaAuthToken);
		return saved;
	}

	@Override
	public Team updateTeam(Team team, Long institutionId, UserPrincipal<?> currentUser, Serializable vistaAuthToken)
		throws ServiceValidationException
	{
		team.setInstitutionAndSta3n(institutionDAO.findRequiredByPrimaryKey(institutionId));
		// Flagging before saveOrUpdate means the flag goes out in the same save.
		team.flagForValidationAndVistaUpdate(true, vistaAuthToken);
		return teamDAO.saveOrUpdate(team);
	}

	@Override
	public boolean doesActiveTeamExist(List<Institution> institutions, CareType.CareTypeValue careType)
	{
		// The criteria are evaluated at the current instant. One matching team at any of the
		// institutions makes the result true.
		return !teamDAO.findByCriteria(null, null, null, null, null, false, PersistenceUtil.translateObjectsToIds(institutions),
			ZonedDateTime.now(), LookupCriteria.is(careType), null).isEmpty();
	}

	@Override
	public boolean updateValidationStatusWithoutVersionIncrement(long teamId, Integer teamVersion, ValidationResult validationResult)
	{
		BinaryObject error = null;
		String errorStr = null;
		// Without errors, both error and errorStr stay null and are passed to the update as null.
		if (validationResult.hasErrors()) {
			error = binaryObjectDAO.saveOrUpdate(new BinaryObject(validationResult));
			List<String> messages = new ArrayList<>();
			for (ServiceValidationException e : validationResult.getErrors()) {
				// Messages are resolved in the JVM's default locale and joined with spaces.
				// abbreviate caps the text at 4000 characters, so a 5000-character join keeps its
				// first 3997 characters plus "...".
				messages.add(messageSource.getMessage(e, Locale.getDefault()));
			}
			errorStr = StringUtils.abbreviate(StringUtils.join(messages, " "), 4000);
		}
		// The result is true only when the DAO reports at least one updated row.
		return teamDAO.updateFieldsWithoutVersionIncrement(teamId, teamVersion, Boolean.FALSE, null, true, error, errorStr, null, null) > 0;
	}
}
