/*
 * Saves a station's primary care intensity, then recomputes the station's primary care panel size
 * from it. The intensity row is created if missing. The base model panel size comes from the
 * station's first primary care panel size adjustment, or from the configured default. A worksheet
 * applies the intensity with the sorted adjustment variables, and the result is handed to the
 * panel size adjustment service.
 */
package gov.va.med.pcmm.service.impl;

import gov.va.med.pcmm.model.lookup.CareType;
import gov.va.med.pcmm.model.lookup.PrimaryCareIntensity;
import gov.va.med.pcmm.model.lookup.sds.Institution;
import gov.va.med.pcmm.model.panelSizeAdjustment.PanelSizeAdjustment;
import gov.va.med.pcmm.persistence.dao.lookup.CareTypeDAO;
import gov.va.med.pcmm.persistence.dao.lookup.PrimaryCareIntensityAdjustmentModelCapacityVariableDAO;
import gov.va.med.pcmm.persistence.dao.lookup.PrimaryCareIntensityDAO;
import gov.va.med.pcmm.persistence.dao.panelSizeAdjustment.PanelSizeAdjustmentDAO;
import gov.va.med.pcmm.service.modelCapacity.PanelSizeAdjustmentService;
import gov.va.med.pcmm.service.modelCapacity.PrimaryCareIntensityService;
import gov.va.med.pcmm.service.modelCapacity.PrimaryCareModelPanelCalculationWorksheet;
import gov.va.med.pcmm.service.validation.ServiceValidationException;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class PrimaryCareIntensityServiceImpl extends AbstractPCMMServiceImpl implements PrimaryCareIntensityService
{
	@Autowired
	private PrimaryCareIntensityDAO primaryCareIntensityDAO;

	@Autowired
	private PrimaryCareIntensityAdjustmentModelCapacityVariableDAO primaryCareIntensityAdjustmentModelCapacityVariableDAO;

	@Autowired
	private CareTypeDAO careTypeDAO;

	@Autowired
	private PanelSizeAdjustmentDAO panelSizeAdjustmentDAO;

	@Autowired
	private PanelSizeAdjustmentService panelSizeAdjustmentService;

	/**
	 * This fallback base size is used when the station has no primary care panel size adjustment,
	 * or the first one has a null base.
	 */
	@Value("${defaultBaseAndAdjustedModelPanelSize}")
	private long defaultBaseAndAdjustedModelPanelSize;

	@Override
	public PrimaryCareIntensity getPrimaryCareIntensity(Institution institution)
	{
		return primaryCareIntensityDAO.findByInstitution(institution);
	}

	@Override
	public PrimaryCareIntensity updatePrimaryCareIntensity(Institution institution, BigDecimal intensity) throws ServiceValidationException
	{
		PrimaryCareIntensity pci = primaryCareIntensityDAO.findByInstitution(institution);
		if (pci == null) {
			pci = new PrimaryCareIntensity();
			pci.setInstitution(institution);
		}
		pci.setIntensity(intensity);
		// The intensity is saved before the panel size is recomputed, and the saved intensity is
		// what the method returns.
		pci = primaryCareIntensityDAO.saveOrUpdate(pci);

		CareType primaryCare = careTypeDAO.findByLookup(CareType.CareTypeValue.PRIMARY_CARE);
		List<PanelSizeAdjustment> psas = panelSizeAdjustmentDAO.findByCriteria(institution, primaryCare);
		PrimaryCareModelPanelCalculationWorksheet worksheet = new PrimaryCareModelPanelCalculationWorksheet();
		// Only the first adjustment returned is consulted. For example, an empty list or a null
		// base on that first row makes the configured default the base.
		worksheet.setBaseModelPanelSize(psas.isEmpty() || psas.get(0).getBaseModelPanelSize() == null
			? Long.valueOf(defaultBaseAndAdjustedModelPanelSize) : psas.get(0).getBaseModelPanelSize());
		long adjusted = worksheet.applyPrimaryCareIntensity(intensity, primaryCareIntensityAdjustmentModelCapacityVariableDAO.findAllSorted());
		// The adjusted value is passed on for the same institution and the primary care type
		// looked up above.
		panelSizeAdjustmentService.updatePanelSizeAdjustment(adjusted, institution, primaryCare);
		return pci;
	}
}
