package gov.va.med.pcmm.service;

/**
 * Patients' assignments to non-VA providers (held by the auto-inactivation service; it calls no method yet).
 */
public interface NonVaProviderPatientAssignmentService
{
}
