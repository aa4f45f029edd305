/*
 * Sends ER7 messages built by send, ids and pid over MLLP to the listener on port 15026, and reads
 * each synchronous answer as a Terser. Answers sent later, after kept messages are retried by
 * processKeptMessages, arrive on the socket opened in startMvi and are queued in answersToMvi.
 * Failure e-mails arrive at the GreenMail server. The ports in the @SpringBootTest properties must
 * match the constants used here: 15026 in send, 15027 in startMvi, and 3025 for SMTP. Patients,
 * stations and institutions are committed through ServiceTestData and native inserts, and are not
 * removed.
 */
package gov.va.med.pcmm.service.mvi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.va.med.pcmm.model.alert.template.AlertTemplate.AlertTemplateType;
import gov.va.med.pcmm.model.patient.Patient;
import gov.va.med.pcmm.service.ServiceTestData;
import gov.va.med.pcmm.service.alert.AlertService;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import ca.uhn.hl7v2.DefaultHapiContext;
import ca.uhn.hl7v2.HapiContext;
import ca.uhn.hl7v2.app.Connection;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.CanonicalModelClassFactory;
import ca.uhn.hl7v2.util.Terser;

/**
 * MVI's messages sent over MLLP to the listener (port 15026), answers that can't go back in the connection read by
 * an MVI stand-in on port 15027, e-mails by an in-memory SMTP server. The VistA stand-in has at station 500 the
 * merge 1006 -> 1005 done and the merge 1007 -> 1002 in progress.
 */
@SpringBootTest(properties = {"mvi.hl7v2.listener.port=15026", "mvi.hl7v2.ackPort=15027", "spring.mail.port=3025"})
class MVIHL7v2ListenerTest
{
	// ServerSetupTest.SMTP listens on 3025, the port given to spring.mail.port above.
	@RegisterExtension
	static GreenMailExtension smtp = new GreenMailExtension(ServerSetupTest.SMTP);

	// Parses into the 2.5.1 canonical model classes, although the messages built in send declare
	// version 2.4 in MSH-12.
	private static final HapiContext hapi = new DefaultHapiContext(new CanonicalModelClassFactory("2.5.1"));

	// Filled by the reader thread and drained by tests with poll; it is static because the thread
	// starts before any test instance exists.
	private static final BlockingQueue<Message> answersToMvi = new LinkedBlockingQueue<Message>();

	private static ServerSocket mvi;

	@Autowired
	private MVIHL7v2Listener listener;

	@Autowired
	private AlertService alertService;

	@Autowired
	private ServiceTestData data;

	@PersistenceContext(unitName = "pcmmEntityManagerFactory")
	private EntityManager em;

	@BeforeAll
	static void startMvi() throws Exception
	{
		// Bound in @BeforeAll, before any test sends a message that can trigger a later answer to
		// port 15027.
		mvi = new ServerSocket(15027);
		Thread reader = new Thread(() -> {
			while (!mvi.isClosed()) {
				// Each connection carries one MLLP message, which is parsed and queued before the
				// socket is closed. Once mvi is closed in stopMvi, accept throws, the exception is
				// swallowed, and the loop ends on isClosed.
				try (Socket s = mvi.accept()) {
					answersToMvi.add(hapi.getPipeParser().parse(hapi.getLowerLayerProtocol().getReader(s.getInputStream()).getMessage()));
				} catch (Exception e) {
					// closed at the end
				}
			}
		});
		// As a daemon, the reader never keeps the JVM alive after the tests finish.
		reader.setDaemon(true);
		reader.start();
	}

	@AfterAll
	static void stopMvi() throws IOException
	{
		mvi.close();
	}

	private static String ids(String icn, String station, String dfn)
	{
		// Builds a PID-3 or MRG-1 list of identifiers: the ICN as NI assigned by 200M, plus, when
		// dfn is given, a PI repetition at the station. For example, ids("1V1", "500", "3002")
		// gives "1V1^^^USVHA&&0363^NI^VA FACILITY ID&200M&L~3002^^^USVHA&&0363^PI^VA FACILITY
		// ID&500&L".
		return icn + "^^^USVHA&&0363^NI^VA FACILITY ID&200M&L" + (dfn == null ? "" : "~" + dfn + "^^^USVHA&&0363^PI^VA FACILITY ID&" + station + "&L");
	}

	/** sends the message (its segments' fields given as texts) and returns the answer */
	private static Terser send(String type, String[]... segments) throws Exception
	{
		// MSH-9 takes the type, such as ADT^A08, and MSH-10 a control id from System.nanoTime(),
		// so every message differs. Segments end in a carriage return, as ER7 requires.
		StringBuilder er7 = new StringBuilder("MSH|^~\\&|MPI|200M|PCMM|200PCMM|20240101120000||" + type + "|" + System.nanoTime() + "|T|2.4\r");
		for (String[] segment : segments) {
			er7.append(String.join("|", segment)).append('\r');
		}
		Connection c = hapi.newClient("localhost", 15026, false);
		try {
			// sendAndReceive blocks until the listener answers on the same connection, and the
			// connection is closed even when parsing or sending throws.
			return new Terser(c.getInitiator().sendAndReceive(hapi.getPipeParser().parse(er7.toString())));
		} finally {
			c.close();
		}
	}

	private static String[] pid(String setId, String ids, String name)
	{
		// Array index equals field number: PID-1 is the set id, PID-3 the identifiers and PID-5
		// the name, with PID-2 and PID-4 left empty.
		return new String[] {"PID", setId, "", ids, "", name};
	}

	private List<String> alertCodes(Patient patient)
	{
		return data.list("select a.template.code from Alert a where a.referencePatient.id = ?1 order by a.id", patient.getId());
	}

	@Test
	void demographicUpdateChangesThePatientAndOneForAnUnknownIcnIsRejected() throws Exception
	{
		Patient p = data.patient("OLDNAME", "500:3001");
		// Fields by index: PID-7 birth date, PID-8 sex, PID-11 address with city in the third
		// component and state in the fourth, PID-13 phone, PID-19 SSN.
		Terser answer = send("ADT^A08", new String[] {"PID", "1", "", ids(p.getICN(), null, null), "", "NEWNAME^ANN^B", "", "19650412", "F", "", "",
			"^^SPRINGFIELD^IL", "", "555-0101", "", "", "", "", "", "666112222"});
		assertEquals("AA", answer.get("/MSA-1"));
		Patient updated = data.tx(() -> data.find(Patient.class, p.getId()));
		assertEquals("ANN B NEWNAME", updated.getFirstName() + " " + updated.getMiddleName() + " " + updated.getLastName());
		// The birth date is stored as a FileMan date: year minus 1700, then month and day, so
		// 19650412 becomes 265 followed by 0412.
		assertEquals("2650412", updated.getVistaBirthDate().toString());
		assertEquals("F 666112222 SPRINGFIELD IL 555-0101", updated.getGender().getCode() + " " + updated.getSsn() + " "
			+ updated.getAddressCity() + " " + updated.getAddressState() + " " + updated.getPhone());

		answer = send("ADT^A08", pid("1", ids("999V9", null, null), "NOBODY^KNOWN"));
		assertEquals("AR", answer.get("/MSA-1"));
		// An unknown ICN is answered AR, and the reason is in MSA-3.
		assertEquals("Patient with ICN=999V9 was not found.", answer.get("/MSA-3"));
	}

	@Test
	void patientMoveMovesTheVistaPatientToTheNewIcn() throws Exception
	{
		Patient from = data.patient("MOVER", "500:3002");
		String toIcn = System.nanoTime() % 1000000 + "V7";
		// The PID carries the new ICN with DFN 3002 at station 500, and the MRG carries the old
		// ICN. The record with that DFN moves to the new ICN, and the old patient gets
		// MVI_MOVE_DEPRECATED.
		Terser answer = send("ADT^A43", pid("1", ids(toIcn, "500", "3002"), "MOVER^TEST"), new String[] {"MRG", ids(from.getICN(), null, null)});
		assertEquals("AA", answer.get("/MSA-1"));
		assertEquals(Arrays.asList(toIcn), data.list("select vp.patient.ICN from VistaPatient vp where vp.dfn = '3002'"));
		assertEquals(Arrays.asList("MVI_MOVE_DEPRECATED"), alertCodes(from));
	}

	@Test
	void linkMergedInVistaDeprecatesTheOldPatientAndMovesItsAlerts() throws Exception
	{
		Patient from = data.patient("DUPLICATE", "500:1006");
		Patient to = data.patient("SURVIVOR", "500:1005");
		// An alert is put on the duplicate beforehand to show that the link moves it to the
		// survivor.
		alertService.createAlerts(AlertTemplateType.PATIENT_PANEL_PLACEMENT_CREATED_OR_UPDATED, data.station("500").getId(), null, null,
			from.getId(), null, false, null, null, null, null);
		// The first PID is the patient that goes away and the second the survivor; VistA has
		// finished merging 1006 into 1005. The moved PANEL_PLACEMENT alert keeps a lower id than
		// the new MVI_MOVE_SURVIVING, hence the order expected.
		Terser answer = send("ADT^A24", pid("1", ids(from.getICN(), "500", "1006"), "DUPLICATE^TEST"), pid("2", ids(to.getICN(), "500", "1005"), "SURVIVOR^TEST"));
		assertEquals("AA", answer.get("/MSA-1"));
		assertEquals(Arrays.asList(0L), data.list("select count(vp) from VistaPatient vp where vp.patient.id = ?1", from.getId()));
		assertEquals(Arrays.asList("MVI_MOVE_DEPRECATED"), alertCodes(from));
		assertEquals(Arrays.asList("PANEL_PLACEMENT", "MVI_MOVE_SURVIVING"), alertCodes(to));
	}

	@Test
	void linkStillMergingInVistaIsRetriedUntilTheFailureEmail() throws Exception
	{
		Patient from = data.patient("MERGING", "500:1007");
		Patient to = data.patient("TARGET", "500:1002");
		Terser answer = send("ADT^A24", pid("1", ids(from.getICN(), "500", "1007"), "MERGING^TEST"), pid("2", ids(to.getICN(), "500", "1002"), "TARGET^TEST"));
		// CA means the message was accepted but kept, because VistA is still merging 1007 into
		// 1002.
		assertEquals("CA", answer.get("/MSA-1"));
		// Each pass retries kept messages as if two days had passed. The loop stops at the first
		// e-mail or after 30 passes, and until the e-mail is sent no answer may reach port 15027.
		for (int pass = 0; pass < 30 && smtp.getReceivedMessages().length == 0; pass++) {
			assertTrue(answersToMvi.isEmpty());
			listener.processKeptMessages(ZonedDateTime.now().plusDays(2));
		}
		assertEquals("Processing message ADT-A24 failed to complete in alotted time.", smtp.getReceivedMessages()[0].getSubject());
		assertEquals("pcmm-mvi@localhost", smtp.getReceivedMessages()[0].getAllRecipients()[0].toString());
		// The final AE cannot go back on the closed connection, so it arrives at the reader on
		// 15027; poll waits up to 10 seconds.
		Terser nack = new Terser(answersToMvi.poll(10, TimeUnit.SECONDS));
		assertEquals("AE Local merge failed to complete in alotted time.", nack.get("/MSA-1") + " " + nack.get("/MSA-3"));
		// The old patient keeps its VistA record, since the merge never completed.
		assertEquals(Arrays.asList(1L), data.list("select count(vp) from VistaPatient vp where vp.patient.id = ?1", from.getId()));
	}

	@Test
	void cernerLinkMergesEachEhrRecordOfTheOldPatient() throws Exception
	{
		// Stations 801 and 802 are added with SEARCH_EHR_IND 'Y', as institutions whose ID equals
		// the station number. They are committed so the listener, which runs in its own threads
		// and transactions, sees them.
		data.inTx(() -> {
			for (String sn : new String[] {"801", "802"}) {
				em.createNativeQuery("INSERT INTO SDSADM.STD_INSTITUTION_INDXVIEW (ID, STATIONNUMBER, NAME, STA3N, VISN_ID, FACILITYTYPE_ID)"
					+ " VALUES (" + sn + ", '" + sn + "', 'EHR " + sn + "', '" + sn + "', 23, 1)").executeUpdate();
				em.createNativeQuery("INSERT INTO PCMM.VISTA_STATION_DATA (STATION_NUMBER, TIME_ZONE, SEARCH_EHR_IND, MVI_REGISTRATION_ENABLED_IND,"
					+ " CPRS_HEADER_SYNC_ENABLED_IND, PATIENT_INACTIVATION_ENABLED_IND, VERSION) VALUES ('" + sn + "', 'America/Denver', 'Y', 'N', 'N', 'N', 0)").executeUpdate();
			}
		});
		Patient from = data.patient("EHROLD", "801:9001", "802:9001");
		Patient to = data.patient("EHRNEW");
		// Both identifiers name station 200CRNR. Each of the old patient's records, at 801 and
		// 802, ends up under the new patient with DFN 9002.
		Terser answer = send("ADT^A24", pid("1", ids(from.getICN(), "200CRNR", "9001"), "EHROLD^TEST"), pid("2", ids(to.getICN(), "200CRNR", "9002"), "EHRNEW^TEST"));
		assertEquals("AA", answer.get("/MSA-1"));
		assertEquals(Arrays.asList("801:9002", "802:9002"), data.list("select concat(vp.institution.stationNumber, ':', vp.dfn) from VistaPatient vp"
			+ " where vp.patient.id = ?1 order by vp.institution.stationNumber", to.getId()));
	}

	@Test
	void mtfListUpdateAddsStationsAndAnUnknownStationIsNackedAndRetried() throws Exception
	{
		Patient p = data.patient("TRAVELER", "500:3003");
		// MFI for the treating facility list, with an update event. Each MFE MAD adds the
		// identifiers it carries, here DFN 2001 at station 600.
		String[] mfi = {"MFI", "TFL^Treating Facility List^L", "", "UPD", "", "", "NE"};
		Terser answer = send("MFN^M05", mfi, new String[] {"MFE", "MAD", "1", "20240101", ids(p.getICN(), "600", "2001"), "CX"});
		assertEquals("AA", answer.get("/MSA-1"));
		assertEquals(Arrays.asList("500:3003", "600:2001"), data.list("select concat(vp.institution.stationNumber, ':', vp.dfn) from VistaPatient vp"
			+ " where vp.patient.id = ?1 order by vp.institution.stationNumber", p.getId()));

		// station 700 has VistA data but PCMM doesn't know the institution yet
		data.inTx(() -> em.createNativeQuery("INSERT INTO PCMM.VISTA_STATION_DATA (STATION_NUMBER, TIME_ZONE, SEARCH_EHR_IND, MVI_REGISTRATION_ENABLED_IND,"
			+ " CPRS_HEADER_SYNC_ENABLED_IND, PATIENT_INACTIVATION_ENABLED_IND, VERSION) VALUES ('700', 'America/Denver', 'N', 'Y', 'N', 'N', 0)").executeUpdate());
		// Station 700 has VistA station data but no institution row, so the add fails. The answer
		// is AE, and MSA-3 names the exception and the station.
		answer = send("MFN^M05", mfi, new String[] {"MFE", "MAD", "2", "20240101", ids(p.getICN(), "700", "7001"), "CX"});
		assertEquals("AE", answer.get("/MSA-1"));
		assertTrue(answer.get("/MSA-3").contains("IllegalArgumentException%%%(700)"), answer.get("/MSA-3"));

		data.inTx(() -> em.createNativeQuery("INSERT INTO SDSADM.STD_INSTITUTION_INDXVIEW (ID, STATIONNUMBER, NAME, STA3N, VISN_ID, FACILITYTYPE_ID)"
			+ " VALUES (700, '700', 'CHARLIE VAMC', '700', 23, 1)").executeUpdate());
		// Once the institution exists, the retry, run as if seven hours had passed, succeeds. Its
		// AA goes to the reader on 15027, and the patient has three records: 500, 600 and 700.
		listener.processKeptMessages(ZonedDateTime.now().plusHours(7));
		assertEquals("AA", new Terser(answersToMvi.poll(10, TimeUnit.SECONDS)).get("/MSA-1"));
		assertEquals(Arrays.asList(3L), data.list("select count(vp) from VistaPatient vp where vp.patient.id = ?1", p.getId()));
	}

	@Test
	void messageOfATypePcmmDoesNotActOnIsOnlyAcknowledged() throws Exception
	{
		// ADT^A31 changes nothing, yet it is still answered AA.
		assertEquals("AA", send("ADT^A31", pid("1", ids("1V1", null, null), "ANY^ONE")).get("/MSA-1"));
	}
}
