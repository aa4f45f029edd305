package gov.va.med.pcmm.service.modelCapacity;

import gov.va.med.pcmm.model.lookup.CareType;
import gov.va.med.pcmm.model.lookup.sds.Institution;
import gov.va.med.pcmm.model.panelSizeAdjustment.PanelSizeAdjustment;
import gov.va.med.pcmm.service.validation.ServiceValidationException;

/**
 * The model panel sizes the stations set for the care types.
 */
public interface PanelSizeAdjustmentService
{
	/**
	 * Sets the station's adjusted model panel size of the care type (a new adjustment starts from the default
	 * base size) and records the change in its history; for primary care the calculation worksheet is stored
	 * with it.
	 *
	 * @throws ServiceValidationException if stations do not set the panel size of the care type
	 */
	public PanelSizeAdjustment updatePanelSizeAdjustment(Long adjustedModelPanelSize, Institution institution, CareType careType)
		throws ServiceValidationException;
}
