package gov.va.med.pcmm.model.lookup;

import gov.va.med.pcmm.persistence.AbstractPCMMPersistent;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

/**
 * A rule of the primary care model capacity: for a value from minimumValue (inclusive) up to maximumValue
 * (exclusive; null for no upper bound), the model panel size is adjusted by the given adjustment
 * (a factor, 1.00 meaning no change). Rules sort by their minimum value.
 */
@MappedSuperclass
public abstract class AbstractModelCapacityVariable<T extends AbstractModelCapacityVariable<T>> extends AbstractPCMMPersistent<T>
	implements Comparable<T>
{
	private static final long serialVersionUID = -5466420151524935146L;

	private BigDecimal minimumValue;
	private BigDecimal maximumValue;
	private BigDecimal adjustment;

	@Column(name = "MINIMUM_VALUE", precision = 10, scale = 2, nullable = false)
	public BigDecimal getMinimumValue()
	{
		return minimumValue;
	}

	public void setMinimumValue(BigDecimal minimumValue)
	{
		this.minimumValue = minimumValue;
	}

	/**
	 * Null means no upper bound. A range takes minimum <= value < maximum, so 1.00 to 1.50 takes
	 * 1.49 but not 1.50.
	 */
	@Column(name = "MAXIMUM_VALUE", precision = 10, scale = 2)
	public BigDecimal getMaximumValue()
	{
		return maximumValue;
	}

	public void setMaximumValue(BigDecimal maximumValue)
	{
		this.maximumValue = maximumValue;
	}

	/**
	 * Scale 4. For example, 0.9500 turns a panel of 1200 into 1140.
	 */
	@Column(name = "ADJUSTMENT", precision = 10, scale = 4, nullable = false)
	public BigDecimal getAdjustment()
	{
		return adjustment;
	}

	public void setAdjustment(BigDecimal adjustment)
	{
		this.adjustment = adjustment;
	}

	@Override
	public int compareTo(T o)
	{
		// BigDecimal.compareTo ignores scale, so 1.0 and 1.00 are the same minimum. A null minimum
		// throws NullPointerException.
		int c = getMinimumValue().compareTo(o.getMinimumValue());
		if (c != 0) {
			return c;
		}
		// Equal minimums fall back to the id, counting an unsaved row as 0, so distinct saved
		// rules stay distinct in a sorted set.
		long i1 = getId() == null ? 0 : getId();
		long i2 = o.getId() == null ? 0 : o.getId();
		return Long.compare(i1, i2);
	}
}
