/*
 * Calls AlertService with one fixed template, MULTIPCP_REQUEST_DENIED, at station 500 for patients
 * made by PersistenceTestData. Only the patient, the onlyIfNoneOpen flag and the message vary
 * between calls. The class is @Transactional, so each test's alerts and patients are rolled back
 * afterwards, and each test uses its own ICNs.
 */
package gov.va.med.pcmm.service.alert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import gov.va.med.ciss.model.security.CISSUser;
import gov.va.med.ciss.persistent.SecurityDAO;
import gov.va.med.pcmm.model.alert.Alert;
import gov.va.med.pcmm.model.alert.template.AlertTemplate.AlertTemplateType;
import gov.va.med.pcmm.model.patient.Patient;
import gov.va.med.pcmm.persistence.PersistenceTestData;
import gov.va.med.pcmm.persistence.dao.alert.AlertDAO;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.transaction.annotation.Transactional;

/**
 * The rules of AlertService that the jobs and the alert pages rest on: an open alert is not made twice when
 * asked so, an alert without a message shows its template's text, deletion by criteria (comment and disposal:
 * AlertAPIControllerTest).
 */
@SpringBootTest
@Transactional
class AlertServiceTest
{
	private static final Long STATION_500 = 500L;

	@Autowired
	private AlertService alertService;

	@Autowired
	private AlertDAO alertDAO;

	@Autowired
	private SecurityDAO securityDAO;

	@Autowired
	private PersistenceTestData data;

	/**
	 * Positional nulls leave the staff, team and other optional references of createAlerts unset,
	 * so only the patient distinguishes alerts.
	 */
	private Alert create(Patient patient, boolean onlyIfNoneOpen, String message)
	{
		return alertService.createAlerts(AlertTemplateType.MULTIPCP_REQUEST_DENIED, STATION_500, null, null, patient.getId(),
				null, onlyIfNoneOpen, null, null, message, null);
	}

	@Test
	void anOpenAlertIsNotMadeTwiceWhenAskedSo() throws Exception
	{
		Patient patient = data.patient("1000000001V000001", "ALERT", "ONE");
		Alert first = create(patient, true, "first");
		Alert again = create(patient, true, "second");
		// With onlyIfNoneOpen true, the open alert comes back under the same id, and its message
		// is replaced by the new one.
		assertEquals(first.getId(), again.getId());
		assertEquals("second", again.getMessage());

		// With the flag false, a new alert is made even though one is open.
		assertNotEquals(first.getId(), create(patient, false, "third").getId());

		CISSUser user = securityDAO.getUserByName("pcmmadmin");
		alertService.disposeAlerts(user, new Long[] { first.getId() });
		// Once the first alert is disposed, it is no longer the one that onlyIfNoneOpen returns.
		assertNotEquals(first.getId(), create(patient, true, "after disposal").getId());
	}

	@Test
	void anAlertWithoutMessageShowsItsTemplateText() throws Exception
	{
		Alert alert = create(data.patient("1000000002V000002", "ALERT", "TWO"), false, null);
		// A null message is replaced by the template's description, and the facility is the
		// station given as 500.
		assertEquals(alert.getTemplate().getDescription(), alert.getMessage());
		assertEquals(STATION_500, alert.getFacility().getIdentifier());
	}

	@Test
	void deleteByCriteriaDeletesOpenAndDisposedAlertsOfThePatientOnly() throws Exception
	{
		Patient patient = data.patient("1000000003V000003", "ALERT", "THREE");
		Patient other = data.patient("1000000004V000004", "ALERT", "FOUR");
		create(patient, false, "open");
		alertService.disposeAlert(securityDAO.getUserByName("pcmmadmin"), create(patient, false, "disposed").getId());
		Alert kept = create(other, false, "kept");

		// The open and the disposed alert of the patient are both counted, giving 2; a repeat
		// finds none; the other patient's alert remains.
		assertEquals(2, alertService.deleteByCriteria(null, null, null, null, patient.getId(), null, null, null));
		assertEquals(0, alertService.deleteByCriteria(null, null, null, null, patient.getId(), null, null, null));
		assertNotNull(alertDAO.findByPrimaryKey(kept.getId()));
	}
}
