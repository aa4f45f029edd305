package gov.va.med.fw.model;

import java.io.Serializable;

/**
 * Identifies one persistent entity: its class and the value of its primary key.
 * Made by {@link EntityKeyFactory}; a DAO finds the entity it names.
 *
 * @param <T> the entity class
 */
public class EntityKey<T> implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final Serializable keyValue;
	private final Class<T> entityClass;

	/**
	 * Package-private: keys are made through EntityKeyFactory. Neither argument is checked for
	 * null.
	 */
	EntityKey(Serializable keyValue, Class<T> entityClass)
	{
		this.keyValue = keyValue;
		this.entityClass = entityClass;
	}

	/**
	 * @return the primary key value of the entity
	 */
	public Serializable getKeyValue()
	{
		return keyValue;
	}

	/**
	 * @return the class of the entity
	 */
	public Class<T> getEntityClass()
	{
		return entityClass;
	}

	@Override
	public String toString()
	{
		// A key 42 of class Patient prints "Patient#42".
		return entityClass.getSimpleName() + "#" + keyValue;
	}
}
