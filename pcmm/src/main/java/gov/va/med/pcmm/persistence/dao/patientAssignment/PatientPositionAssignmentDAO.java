package gov.va.med.pcmm.persistence.dao.patientAssignment;

import gov.va.med.pcmm.model.patientAssignment.PatientPositionAssignment;
import gov.va.med.pcmm.persistence.criteria.DateCriteria;
import gov.va.med.pcmm.persistence.dao.GenericSortedDAO;
import gov.va.med.pcmm.persistence.queryCustomization.QueryCustomization;

import java.util.List;

/**
 * DAO of the patients' assignments to positions of the teams they are assigned to.
 */
public interface PatientPositionAssignmentDAO extends GenericSortedDAO<PatientPositionAssignment>
{
	/**
	 * @return the position assignments matching every criteria given (null criteria are not applied), by start date
	 */
	List<PatientPositionAssignment> findByCriteria(Long patientId, Long patientAssignmentId, Long teamId, DateCriteria dateCriteria,
		Long positionId, String sta3n, QueryCustomization... customization);
}
