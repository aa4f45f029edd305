/*
 * Looks up entities in the pcmm persistence unit by code through a JPQL query, or by id through
 * EntityManager.find. A null code or id returns null without touching the database.
 */
package gov.va.med.pcmm.service.impl;

import gov.va.med.pcmm.service.PcmmTerminologyService;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Service;

/**
 * Reads any lookup entity (or facility) through its "code" property or its id.
 */
@Service
public class PcmmTerminologyServiceImpl extends AbstractPCMMServiceImpl implements PcmmTerminologyService
{
	@PersistenceContext(unitName = "pcmmEntityManagerFactory")
	private EntityManager em;

	@Override
	public <T> T getByCode(Class<T> type, String code)
	{
		if (code == null) {
			return null;
		}
		// The query names the entity by the class's fully qualified name. When several rows match,
		// the first one returned wins, and the query sets no order.
		List<T> results = em.createQuery("select e from " + type.getName() + " e where e.code = :code", type)
			.setParameter("code", code)
			.getResultList();
		return results.isEmpty() ? null : results.get(0);
	}

	@Override
	public <T> T getById(Class<T> type, Long id)
	{
		return id == null ? null : em.find(type, id);
	}
}
