/*
 * Gives Spring a repository for model team positions, using only the operations inherited from the
 * sorted generic Hibernate DAO.
 */
package gov.va.med.pcmm.persistence.impl.modelTeam;

import gov.va.med.pcmm.model.modelTeam.ModelTeamPosition;
import gov.va.med.pcmm.persistence.dao.modelTeam.ModelTeamPositionDAO;
import gov.va.med.pcmm.persistence.impl.GenericHibernateSortedDAOImpl;

import org.springframework.stereotype.Repository;

@Repository
public class ModelTeamPositionDAOImpl extends GenericHibernateSortedDAOImpl<ModelTeamPosition> implements ModelTeamPositionDAO
{
}
