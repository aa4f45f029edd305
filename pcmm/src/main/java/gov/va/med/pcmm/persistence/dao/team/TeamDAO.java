package gov.va.med.pcmm.persistence.dao.team;

import gov.va.med.pcmm.model.BinaryObject;
import gov.va.med.pcmm.model.lookup.CareType;
import gov.va.med.pcmm.model.lookup.Focus;
import gov.va.med.pcmm.model.team.Team;
import gov.va.med.pcmm.persistence.criteria.LookupCriteria;
import gov.va.med.pcmm.persistence.dao.GenericSortedWithIenDAO;
import gov.va.med.pcmm.persistence.queryCustomization.QueryCustomization;

import java.io.Serializable;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.List;

/**
 * DAO of the teams.
 */
public interface TeamDAO extends GenericSortedWithIenDAO<Team>
{
	/**
	 * @return the teams matching every criteria given (null criteria are not applied): id and version, the
	 *         validation flags, name (exact, or starting with it when wildcardName), station ids, active on the
	 *         date, care type, focus; at most the configured or customized number of rows
	 */
	List<Team> findByCriteria(Long teamId, Integer version, Boolean validationNeeded, Boolean syncNeededAfterValidation, String name,
		boolean wildcardName, Collection<Long> stationIds, ZonedDateTime activeAsOfDate, LookupCriteria<CareType.CareTypeValue> careType,
		LookupCriteria<Focus.FocusType> focus, QueryCustomization... customization);

	/**
	 * @return for each team of the stations (with the team status filter "All", "Active" or "Inactive") the row
	 *         of the team list: focus, admin POC name, active assignments, station, PCP email, patients allowed,
	 *         pending assignments, currently active, admin POC email, team id, name, closed, care type, PCP name
	 */
	List<Object[]> listAllTeams(List<Long> stationIds, String statusFilter);

	/**
	 * @return the teams flagged for validation, oldest change first (mental health teams first when so configured)
	 */
	List<Team> findTeamsNeedingValidation(QueryCustomization... customization);

	/**
	 * Updates the validation and VistA synchronization fields of the team without changing its version.
	 *
	 * @param requiredTeamVersion if given, the team is only updated while it has this version
	 * @return count of changes
	 */
	int updateFieldsWithoutVersionIncrement(long teamId, Integer requiredTeamVersion, Boolean validationNeeded, Boolean syncNeededAfterValidation,
		boolean updateLastValidationError, BinaryObject lastValidationError, String lastValidationErrorStr, ZonedDateTime lastVistaSyncDate,
		String ien);

	/**
	 * @return another team of the integrated care management (OEF/OIF) care type at the same station that is
	 *         active at a time the team is active (after the date, if given), or null
	 */
	Team findAnotherTeamWithOefCareTypeWithOverlappingTimeIntervals(long teamId, ZonedDateTime afterDate, String sta3n);

	/**
	 * Marks that the team needs to be validated, and if updateVistaAfterValidation, that it is then to be sent
	 * to VistA.
	 *
	 * @return count of changes
	 */
	int flagForValidationAndVistaUpdate(long teamId, boolean updateVistaAfterValidation, Serializable vistaAuthToken);

	/**
	 * @return whether a VistA synchronization of the team holds its lock
	 */
	boolean isVistaSynchronizationLocked(Long teamId);
}
