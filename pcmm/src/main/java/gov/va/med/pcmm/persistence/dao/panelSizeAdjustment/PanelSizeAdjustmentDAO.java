package gov.va.med.pcmm.persistence.dao.panelSizeAdjustment;

import gov.va.med.pcmm.model.lookup.CareType;
import gov.va.med.pcmm.model.lookup.sds.Institution;
import gov.va.med.pcmm.model.panelSizeAdjustment.PanelSizeAdjustment;
import gov.va.med.pcmm.persistence.dao.GenericSortedDAO;

import java.util.List;

/**
 * DAO of the stations' adjustments of the model panel size per care type.
 */
public interface PanelSizeAdjustmentDAO extends GenericSortedDAO<PanelSizeAdjustment>
{
	/**
	 * @return the station's adjustments (of the care type, if given)
	 */
	List<PanelSizeAdjustment> findByCriteria(Institution institution, CareType careType);
}
