package gov.va.med.pcmm.persistence.dao.modelTeam;

import gov.va.med.pcmm.model.lookup.CareType;
import gov.va.med.pcmm.model.lookup.Focus;
import gov.va.med.pcmm.model.lookup.sds.Institution;
import gov.va.med.pcmm.model.modelTeam.ModelTeam;
import gov.va.med.pcmm.persistence.dao.GenericSortedDAO;

/**
 * DAO of the model teams (the positions a team of a care type and focus is expected to have).
 */
public interface ModelTeamDAO extends GenericSortedDAO<ModelTeam>
{
	/**
	 * @return the station's model team of the care type and focus (null focus: the model without focus), or if
	 *         the station has none the national one; null if neither exists
	 */
	ModelTeam findModelTeam(CareType careType, Focus focus, Institution institution);
}
