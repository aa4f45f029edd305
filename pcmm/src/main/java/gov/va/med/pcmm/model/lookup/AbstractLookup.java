package gov.va.med.pcmm.model.lookup;

import gov.va.med.pcmm.persistence.AbstractPCMMPersistent;
import gov.va.med.pcmm.util.LookupUtil;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Base of a lookup table row (code, name, description, sort order). Each lookup names its
 * table and id column and turns its code into the constant of its nested enum (getLookupType).
 */
@MappedSuperclass
public abstract class AbstractLookup<T extends AbstractLookup<T, E>, E extends Enum<E> & LookupType> extends AbstractPCMMPersistent<T>
	implements Comparable<T>
{
	private static final long serialVersionUID = 2269196371004593170L;

	private String code;
	private String name;
	private String description;
	private Integer sortOrder;

	/**
	 * @return the enum class whose constants name the codes of this lookup
	 */
	protected abstract Class<E> lookupTypeClass();

	/**
	 * @return the enum constant for this row's code, or null if no constant has that code
	 */
	@Transient
	public E getLookupType()
	{
		// Resolved from the code on every call, not stored, so changing the code changes the type
		// at once.
		return LookupUtil.getByCode(lookupTypeClass(), getCode());
	}

	@Column(name = "CODE", length = 50, nullable = false)
	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	@Column(name = "NAME", length = 200)
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	@Column(name = "DESCRIPTION", length = 500)
	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	@Column(name = "SORT_ORDER")
	public Integer getSortOrder()
	{
		return sortOrder;
	}

	public void setSortOrder(Integer sortOrder)
	{
		this.sortOrder = sortOrder;
	}

	@Override
	protected boolean requiredEquals(T o)
	{
		// Equality and the hash both use only the code, so they stay consistent with each other.
		return new EqualsBuilder().append(getCode(), o.getCode()).isEquals();
	}

	@Override
	protected int requiredHashCode()
	{
		return new HashCodeBuilder().append(getCode()).toHashCode();
	}

	@Override
	public int compareTo(T o)
	{
		// A null sort order counts as Integer.MAX_VALUE and sorts last, tying with a real order of
		// MAX_VALUE.
		int a = getSortOrder() == null ? Integer.MAX_VALUE : getSortOrder();
		int b = o.getSortOrder() == null ? Integer.MAX_VALUE : o.getSortOrder();
		// Compared, not subtracted, because MAX_VALUE minus a negative order would overflow.
		if (a != b) {
			return a < b ? -1 : 1;
		}
		// Ties break on code, a null code counting as "". For example (1,"B"), (null,"A"), (1,"A")
		// sort as (1,"A"), (1,"B"), (null,"A").
		String c1 = getCode() == null ? "" : getCode();
		String c2 = o.getCode() == null ? "" : o.getCode();
		return c1.compareTo(c2);
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "[" + getCode() + "]";
	}
}
