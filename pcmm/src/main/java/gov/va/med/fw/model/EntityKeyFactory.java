package gov.va.med.fw.model;

import java.io.Serializable;

/**
 * Makes the {@link EntityKey} of an entity from its primary key value and class.
 */
public final class EntityKeyFactory
{
	/**
	 * No instances; only the static factory method is used.
	 */
	private EntityKeyFactory()
	{
	}

	/**
	 * @param keyValue the primary key value of the entity
	 * @param entityClass the class of the entity
	 * @return the key naming that entity
	 */
	public static <T> EntityKey<T> createEntityKey(Serializable keyValue, Class<T> entityClass)
	{
		// Each call makes a new key holding the arguments as given.
		return new EntityKey<>(keyValue, entityClass);
	}
}
