/*
 * Checks RpcServiceUtil, obtained from the factory with the token that
 * PcmmServiceImpl.getOrResetAuthToken gives for a division. runRpc calls an RPC and turns each
 * caret-delimited reply line into an object. unmarshallRpcResponse does only the parsing, so it is
 * tested directly on literal replies. Dates in those replies use FileMan's format, in which
 * 3240115 is 15 January 2024, because the year counts from 1700.
 */
package gov.va.med.ciss.service.vista;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.va.med.ciss.model.rpc.VistaDate;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

@SpringJUnitConfig(VistaTestConfig.class)
@ActiveProfiles("unattended")
@TestPropertySource(properties = {"rpcTimeout.getEncounters=60000", "vistalink.connectionTimeOut=30000"})
class RpcServiceUtilTest
{

	/** The first fields of an encounter line */
	public static class EncounterLine
	{
		public String dfn;
		public Date dateTime;
		public String providerIen;
	}

	@Autowired
	private RpcServiceUtilFactory rpcServiceUtilFactory;

	private RpcServiceUtil util(String division)
	{
		return rpcServiceUtilFactory.getInstance(PcmmServiceImpl.getOrResetAuthToken(division, null));
	}

	// Parsed Dates are compared as wall-clock time in the JVM default zone, so the expected hours
	// hold whatever zone the build runs in.
	private static LocalDateTime local(Date date)
	{
		return LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
	}

	@Test
	void runRpcFillsObjectsFromReplyLines() throws Exception
	{
		// Asks for the encounters of patient 1002 with the argument "5" under the proxy context.
		// The stub replies with one line at 12:30, from provider 101.
		List<EncounterLine> lines = util("500").runRpc(PcmmEncounterServiceImpl.PATIENT_ENCOUNTERS_QUERY, 
				PcmmServiceImpl.APP_PROXY_CONTEXT, List.of("1002", "5"), EncounterLine.class);

		assertEquals(1, lines.size());
		assertEquals("1002", lines.get(0).dfn);
		assertEquals("101", lines.get(0).providerIen);
		assertEquals(12, local(lines.get(0).dateTime).getHour());
		assertEquals(30, local(lines.get(0).dateTime).getMinute());
	}

	@Test
	void fileManTimesAfterNoonKeepTheirHour()
	{
		// The time part is read as HHMM, so .1205 gives 12:05 and .0005 gives 00:05. A date with
		// no time part gives midnight.
		List<EncounterLine> lines = util("500").unmarshallRpcResponse("1^3240115.1205^7\n2^3240115.0005^7\n3^3240115^7", 
				EncounterLine.class, null);

		assertEquals(LocalDateTime.of(2024, 1, 15, 12, 5), local(lines.get(0).dateTime));
		assertEquals(LocalDateTime.of(2024, 1, 15, 0, 5), local(lines.get(1).dateTime));
		assertEquals(LocalDateTime.of(2024, 1, 15, 0, 0), local(lines.get(2).dateTime));
		// A time of .123 has lost its trailing zero and must still read as 12:30, not 12:03.
		VistaDate noon = new VistaDate("3240115.123");
		assertEquals(LocalDateTime.of(2024, 1, 15, 12, 30), noon.getNormalizedWithZoneRetainFields(ZoneOffset.UTC).toLocalDateTime());
		assertEquals("1/15/2024 12:30", noon.getDescription());
	}

	@Test
	void emptyRepliesGiveNoObjects()
	{
		assertTrue(util("500").unmarshallRpcResponse("", EncounterLine.class, null).isEmpty());
		// Both an empty reply and a null reply give an empty list rather than an exception.
		assertTrue(util("500").unmarshallRpcResponse(null, EncounterLine.class, null).isEmpty());
	}

	@Test
	void unknownDivisionFailsTheCall()
	{
		// An unknown division fails inside the call, and the cause wrapped in the RPCException
		// names that division.
		RPCException e = assertThrows(RPCException.class, () -> util("999").runRpc(
				PcmmEncounterServiceImpl.PATIENT_ENCOUNTERS_QUERY, PcmmServiceImpl.APP_PROXY_CONTEXT, List.of(""), 
				EncounterLine.class));
		assertTrue(e.getCause().getMessage().contains("division 999"), e.getCause().getMessage());
	}

	@Test
	void repliesUnmarshalledTogetherKeepTheirDates() throws Exception
	{
		// Four replies that differ only in their day, 10 to 13, are parsed at once on separate
		// threads. Checking every line shows that dates are not mixed between threads parsing at
		// the same time.
		ExecutorService pool = Executors.newFixedThreadPool(4);
		try
		{
			List<Future<List<EncounterLine>>> replies = new ArrayList<>();
			for (int day = 10; day < 14; day++)
			{
				// 5000 repeats keep each parse running long enough to overlap with the others. Day
				// 10 yields "1^3240110.1205^7".
				String reply = ("1^32401" + day + ".1205^7\n").repeat(5000);
				replies.add(pool.submit(() -> util("500").unmarshallRpcResponse(reply, EncounterLine.class, null)));
			}
			for (int day = 10; day < 14; day++)
			{
				// Waits at most 60 seconds for each result, and a TimeoutException then fails the
				// test.
				for (EncounterLine line : replies.get(day - 10).get(60, TimeUnit.SECONDS))
				{
					assertEquals(LocalDateTime.of(2024, 1, day, 12, 5), local(line.dateTime));
				}
			}
		}
		finally
		{
			// Runs in finally so the worker threads stop even when an assertion fails.
			pool.shutdownNow();
		}
	}
}
