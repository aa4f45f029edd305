package gov.va.med.pcmm.persistence.dao.lookup;

import gov.va.med.pcmm.model.lookup.PatientUnassignmentStatusReason;
import gov.va.med.pcmm.persistence.dao.lookup.LookupDAO;

/**
 * DAO of the patient unassignment reason lookup.
 */
public interface PatientUnassignmentStatusReasonDAO extends LookupDAO<PatientUnassignmentStatusReason, PatientUnassignmentStatusReason.PatientUnassignmentStatusReasonType>
{
}
