package gov.va.med.pcmm.model.lookup;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Rule adjusting the primary care model panel size for the station's primary care intensity.
 */
@Entity
@Table(name = "PCM_STD_PC_INTENSITY_ADJUSTMENT", schema = "PCMM")
@AttributeOverride(name = "id", column = @Column(name = "PCM_STD_PC_INTENSITY_ADJUSTMENT_ID"))
public class PrimaryCareIntensityAdjustmentModelCapacityVariable extends AbstractModelCapacityVariable<PrimaryCareIntensityAdjustmentModelCapacityVariable>
{
	/**
	 * Only the table and id column are its own. The range, adjustment and ordering come from
	 * AbstractModelCapacityVariable.
	 */
	private static final long serialVersionUID = 58012452925912L;
}
