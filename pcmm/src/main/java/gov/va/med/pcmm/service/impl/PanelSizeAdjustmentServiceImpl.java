/*
 * Lets a station set the adjusted model panel size of a care type that supports capacity entry at
 * station level. When the station has no adjustment row, one is created with the configured
 * default as both base and adjusted size, and then it is updated. A history entry records each
 * real change and who made it. For primary care the returned adjustment also carries a worksheet
 * built from the saved values, the station's primary care intensity and the size history.
 */
package gov.va.med.pcmm.service.impl;

import gov.va.med.pcmm.model.lookup.CareType;
import gov.va.med.pcmm.model.lookup.PrimaryCareIntensity;
import gov.va.med.pcmm.model.lookup.sds.Institution;
import gov.va.med.pcmm.model.panelSizeAdjustment.PanelSizeAdjustment;
import gov.va.med.pcmm.model.panelSizeAdjustment.PanelSizeAdjustmentHistoryEntry;
import gov.va.med.pcmm.persistence.AbstractPCMMPersistentWithVersion;
import gov.va.med.pcmm.persistence.dao.lookup.PrimaryCareIntensityAdjustmentModelCapacityVariableDAO;
import gov.va.med.pcmm.persistence.dao.lookup.PrimaryCareIntensityDAO;
import gov.va.med.pcmm.persistence.dao.panelSizeAdjustment.PanelSizeAdjustmentDAO;
import gov.va.med.pcmm.persistence.dao.panelSizeAdjustment.PanelSizeAdjustmentHistoryDAO;
import gov.va.med.pcmm.service.modelCapacity.PanelSizeAdjustmentService;
import gov.va.med.pcmm.service.modelCapacity.PrimaryCareModelPanelCalculationWorksheet;
import gov.va.med.pcmm.service.validation.ServiceValidationException;
import gov.va.med.pcmm.util.SecurityUtil;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class PanelSizeAdjustmentServiceImpl extends AbstractPCMMServiceImpl implements PanelSizeAdjustmentService
{
	@Autowired
	private PanelSizeAdjustmentDAO panelSizeAdjustmentDAO;

	@Autowired
	private PanelSizeAdjustmentHistoryDAO panelSizeAdjustmentHistoryDAO;

	@Autowired
	private PrimaryCareIntensityDAO primaryCareIntensityDAO;

	@Autowired
	private PrimaryCareIntensityAdjustmentModelCapacityVariableDAO primaryCareIntensityAdjustmentModelCapacityVariableDAO;

	@Value("${defaultBaseAndAdjustedModelPanelSize}")
	private long defaultBaseAndAdjustedModelPanelSize;

	@Override
	public PanelSizeAdjustment updatePanelSizeAdjustment(Long adjustedModelPanelSize, Institution institution, CareType careType)
		throws ServiceValidationException
	{
		// A refused care type throws before anything is read or saved.
		if (!careType.getLookupType().isSupportsStationLevelCapacityEntry()) {
			throw new ServiceValidationException("panel.modelsize.careType.notSupported", careType.getName());
		}
		List<PanelSizeAdjustment> psas = panelSizeAdjustmentDAO.findByCriteria(institution, careType);
		PanelSizeAdjustment psa;
		// Only the first row found is used when the station has several for the care type.
		if (psas.isEmpty()) {
			psa = new PanelSizeAdjustment();
			psa.setInstitution(institution);
			psa.setCareType(careType);
			psa.setBaseModelPanelSize(defaultBaseAndAdjustedModelPanelSize);
			psa.setAdjustedModelPanelSize(defaultBaseAndAdjustedModelPanelSize);
		} else {
			psa = psas.get(0);
		}
		// previous is read after the defaults are applied, so on a new row it is the default: with
		// a default of 1200, setting 1200 records no history and setting 1300 records 1200 to
		// 1300.
		Long previous = psa.getAdjustedModelPanelSize();
		psa.setAdjustedModelPanelSize(adjustedModelPanelSize);
		psa = panelSizeAdjustmentDAO.saveOrUpdate(psa);

		// Objects.equals also handles a null previous size, so a change from null to a value is
		// recorded.
		if (!Objects.equals(previous, adjustedModelPanelSize)) {
			PanelSizeAdjustmentHistoryEntry entry = new PanelSizeAdjustmentHistoryEntry();
			entry.setPanelSizeAdjustment(psa);
			entry.setChangeDate(ZonedDateTime.now());
			// Without a current user the change is attributed to the system user.
			entry.setChangedBy(SecurityUtil.getCurrentUser() == null ? AbstractPCMMPersistentWithVersion.SYSTEM_USER
				: SecurityUtil.getCurrentUser().getName());
			entry.setPreviousAdjustedModelPanelSize(previous);
			entry.setNextAdjustedModelPanelSize(adjustedModelPanelSize);
			panelSizeAdjustmentHistoryDAO.saveOrUpdate(entry);
		}
		if (careType.isPrimaryCare()) {
			// Attached after the save and built from the saved row, so the worksheet shows the new
			// adjusted size.
			psa.setPanelSizeWorksheet(createPrimaryCareWorksheet(psa));
		}
		return psa;
	}

	/**
	 * @return the worksheet of the station's primary care model panel size: base and adjusted size, the
	 * station's intensity with its adjustment, and the history of the adjusted size
	 */
	private PrimaryCareModelPanelCalculationWorksheet createPrimaryCareWorksheet(PanelSizeAdjustment psa)
	{
		PrimaryCareModelPanelCalculationWorksheet worksheet = new PrimaryCareModelPanelCalculationWorksheet();
		worksheet.setStationNumber(psa.getInstitution().getStationNumber());
		worksheet.setCareTypeName(psa.getCareType().getName());
		worksheet.setBaseModelPanelSize(psa.getBaseModelPanelSize());
		worksheet.setAdjustedModelPanelSize(psa.getAdjustedModelPanelSize());
		PrimaryCareIntensity pci = primaryCareIntensityDAO.findByInstitution(psa.getInstitution());
		// The intensity adjustment is applied only when the station has an intensity record with a
		// value; otherwise the worksheet holds just the sizes.
		if (pci != null && pci.getIntensity() != null) {
			worksheet.applyPrimaryCareIntensity(pci.getIntensity(), primaryCareIntensityAdjustmentModelCapacityVariableDAO.findAllSorted());
		}
		// copies without the link to the adjustment, which holds the worksheet itself
		for (PanelSizeAdjustmentHistoryEntry e : panelSizeAdjustmentHistoryDAO.findAllSortedEvents(psa.getId())) {
			// Each copy keeps its entry's id, date, user and both sizes.
			PanelSizeAdjustmentHistoryEntry copy = new PanelSizeAdjustmentHistoryEntry();
			copy.setId(e.getId());
			copy.setChangeDate(e.getChangeDate());
			copy.setChangedBy(e.getChangedBy());
			copy.setPreviousAdjustedModelPanelSize(e.getPreviousAdjustedModelPanelSize());
			copy.setNextAdjustedModelPanelSize(e.getNextAdjustedModelPanelSize());
			worksheet.getSizeAdjustmentHistory().add(copy);
		}
		return worksheet;
	}
}
