package gov.va.med.pcmm.service.modelCapacity;

import gov.va.med.pcmm.model.lookup.AbstractModelCapacityVariable;
import gov.va.med.pcmm.model.panelSizeAdjustment.PanelSizeAdjustmentHistoryEntry;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * The primary care worksheet: the station's primary care intensity, the adjustment of the model panel size
 * that its rule gives, and the history of the station's adjusted model panel size.
 */
public class PrimaryCareModelPanelCalculationWorksheet extends ModelPanelCalculationWorksheet
{
	/**
	 * Kept with the worksheet when it is serialized; changing it makes earlier serialized
	 * worksheets unreadable.
	 */
	private static final long serialVersionUID = -3290937216585520950L;

	private BigDecimal primaryCareIntensity;
	private BigDecimal intensityAdjustment;
	/**
	 * A TreeSet with no comparator: entries must be Comparable (else adding throws
	 * ClassCastException), and an entry that compares equal to one already held is not added.
	 */
	private SortedSet<PanelSizeAdjustmentHistoryEntry> sizeAdjustmentHistory = new TreeSet<>();

	/**
	 * Sets the intensity and the adjustment of the rule it falls in (from the rule's minimum, inclusive, up
	 * to its maximum; 1 if no rule applies).
	 *
	 * @return the base model panel size so adjusted, rounded
	 */
	public long applyPrimaryCareIntensity(BigDecimal intensity, Collection<? extends AbstractModelCapacityVariable<?>> rules)
	{
		primaryCareIntensity = intensity;
		// Stays 1 when no rule's range holds the intensity, so the base size is kept as it is.
		intensityAdjustment = BigDecimal.ONE;
		for (AbstractModelCapacityVariable<?> rule : rules) {
			if (intensity.compareTo(rule.getMinimumValue()) >= 0
				&& (rule.getMaximumValue() == null || intensity.compareTo(rule.getMaximumValue()) < 0)) {
				intensityAdjustment = rule.getAdjustment();
				// The first matching rule wins, so with overlapping ranges the collection's order
				// decides.
				break;
			}
		}
		// Example: base 1201 times adjustment 0.9 is 1080.9, which rounds to 1081; with an
		// adjustment of 1 the base comes back unchanged.
		return new BigDecimal(getBaseModelPanelSize()).multiply(intensityAdjustment).setScale(0, RoundingMode.HALF_UP).longValue();
	}

	public BigDecimal getPrimaryCareIntensity()
	{
		return primaryCareIntensity;
	}

	public BigDecimal getIntensityAdjustment()
	{
		return intensityAdjustment;
	}

	/**
	 * @return the changes of the station's adjusted model panel size, latest first
	 */
	public SortedSet<PanelSizeAdjustmentHistoryEntry> getSizeAdjustmentHistory()
	{
		return sizeAdjustmentHistory;
	}
}
