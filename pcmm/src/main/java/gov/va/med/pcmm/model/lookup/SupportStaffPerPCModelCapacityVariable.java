package gov.va.med.pcmm.model.lookup;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Rule adjusting the primary care model panel size for the support staff per primary care provider.
 */
@Entity
@Table(name = "PCM_STD_SUPPORT_STAFF_PER_PC", schema = "PCMM")
@AttributeOverride(name = "id", column = @Column(name = "PCM_STD_SUPPORT_STAFF_PER_PC_ID"))
public class SupportStaffPerPCModelCapacityVariable extends AbstractModelCapacityVariable<SupportStaffPerPCModelCapacityVariable>
{
	/**
	 * Adds no fields of its own. The table name and the id column override are all that this class
	 * maps beyond its superclass.
	 */
	private static final long serialVersionUID = 267062558528917L;
}
