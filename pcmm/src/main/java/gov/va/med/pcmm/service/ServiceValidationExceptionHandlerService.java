package gov.va.med.pcmm.service;

import gov.va.med.pcmm.service.validation.ServiceValidationException;

/**
 * Decides what becomes of a refusal met while a service works through several items: rethrow it to stop,
 * or note it and go on.
 */
public interface ServiceValidationExceptionHandlerService
{
	/**
	 * Returning normally means go on to the next item; throwing stops the run.
	 */
	void handleException(ServiceValidationException ex) throws ServiceValidationException;
}
