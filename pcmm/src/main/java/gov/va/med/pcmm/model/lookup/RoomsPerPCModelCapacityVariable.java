package gov.va.med.pcmm.model.lookup;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Rule adjusting the primary care model panel size for the exam rooms per primary care provider.
 */
@Entity
@Table(name = "PCM_STD_ROOMS_PER_PC", schema = "PCMM")
@AttributeOverride(name = "id", column = @Column(name = "PCM_STD_ROOMS_PER_PC_ID"))
public class RoomsPerPCModelCapacityVariable extends AbstractModelCapacityVariable<RoomsPerPCModelCapacityVariable>
{
	/**
	 * For example, a rule with minimum 2.00 and no maximum takes every rooms-per-provider value of
	 * 2.00 or more.
	 */
	private static final long serialVersionUID = 9151877219102L;
}
