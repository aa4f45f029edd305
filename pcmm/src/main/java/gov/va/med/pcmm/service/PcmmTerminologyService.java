package gov.va.med.pcmm.service;

/**
 * Reads the rows of the lookup tables (and the facilities) by id or by code.
 */
public interface PcmmTerminologyService
{
	/**
	 * @return the row of the type with the code, or null
	 */
	public <T> T getByCode(Class<T> type, String code);

	/**
	 * @return the row of the type with the id, or null
	 */
	public <T> T getById(Class<T> type, Long id);
}
