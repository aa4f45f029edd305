/*
 * Adds no queries of its own; PatientUnassignmentStatusReason rows come through the inherited code
 * lookups keyed by PatientUnassignmentStatusReasonType.
 */
package gov.va.med.pcmm.persistence.impl.lookup;

import gov.va.med.pcmm.model.lookup.PatientUnassignmentStatusReason;
import gov.va.med.pcmm.persistence.dao.lookup.PatientUnassignmentStatusReasonDAO;

import org.springframework.stereotype.Repository;

@Repository
public class PatientUnassignmentStatusReasonDAOImpl extends GenericLookupDAOImpl<PatientUnassignmentStatusReason, PatientUnassignmentStatusReason.PatientUnassignmentStatusReasonType> implements PatientUnassignmentStatusReasonDAO
{
}
