/*
 * A Spring service bean with no methods of its own beyond the members of the shared base.
 */
package gov.va.med.pcmm.service.impl;

import gov.va.med.pcmm.service.NonVaProviderPatientAssignmentService;

import org.springframework.stereotype.Service;

@Service
public class NonVaProviderPatientAssignmentServiceImpl extends AbstractPCMMServiceImpl implements NonVaProviderPatientAssignmentService
{
}
