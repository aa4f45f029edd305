/*
 * Searches patient position assignments by optional patient, patient assignment, team, date
 * window, position and station. Each row is joined to its parent patient assignment so that the
 * patient and team filters can use it. Conditions and parameters are built in pairs and passed to
 * constructQuery.
 */
package gov.va.med.pcmm.persistence.impl.patientAssignment;

import gov.va.med.pcmm.model.patientAssignment.PatientPositionAssignment;
import gov.va.med.pcmm.persistence.criteria.DateCriteria;
import gov.va.med.pcmm.persistence.dao.patientAssignment.PatientPositionAssignmentDAO;
import gov.va.med.pcmm.persistence.impl.GenericHibernateSortedDAOImpl;
import gov.va.med.pcmm.persistence.queryCustomization.QueryCustomization;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.stereotype.Repository;

@Repository
public class PatientPositionAssignmentDAOImpl extends GenericHibernateSortedDAOImpl<PatientPositionAssignment>
	implements PatientPositionAssignmentDAO
{
	@SuppressWarnings("unchecked")
	@Override
	public List<PatientPositionAssignment> findByCriteria(Long patientId, Long patientAssignmentId, Long teamId, DateCriteria dateCriteria,
		Long positionId, String sta3n, QueryCustomization... customization)
	{
		// The inner join to patientAssignment as pa means rows without a patient assignment never
		// appear, whatever the filters.
		StringBuilder sb = new StringBuilder("select ppa from ").append(getPersistentClassName()).append(" ppa join ppa.patientAssignment pa");
		// Only the first customization counts. Without one, rows are ordered by position
		// assignment start date.
		QueryCustomization c = ArrayUtils.isNotEmpty(customization) ? customization[0] : new QueryCustomization().setOrderBy("ppa.startDate");
		c.appendRemainingJoins(sb, "ppa");
		List<String> whereClauseItems = new ArrayList<>();
		Map<String, Object> params = new HashMap<>();
		if (patientId != null) {
			whereClauseItems.add("pa.patient.id = :patientId");
			params.put("patientId", patientId);
		}
		if (patientAssignmentId != null) {
			whereClauseItems.add("pa.id = :patientAssignmentId");
			params.put("patientAssignmentId", patientAssignmentId);
		}
		if (teamId != null) {
			whereClauseItems.add("pa.team.id = :teamId");
			params.put("teamId", teamId);
		}
		if (dateCriteria != null) {
			// The date window tests the position assignment's own start and end dates, not those
			// of the parent assignment.
			dateCriteria.append(whereClauseItems, params, "ppa.startDate", "ppa.endDate", noFunctionCalls);
		}
		if (positionId != null) {
			whereClauseItems.add("ppa.position.id = :positionId");
			params.put("positionId", positionId);
		}
		if (sta3n != null) {
			// sta3n is matched on the position assignment itself.
			whereClauseItems.add("ppa.sta3n = :sta3n");
			params.put("sta3n", sta3n);
		}
		return constructQuery(em, sb, whereClauseItems, params, null, c).getResultList();
	}
}
