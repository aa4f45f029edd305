/*
 * These tests check MultiPCP in memory. The station helper makes institutions whose id and station
 * number share the same digits. The request helper sets only an id and a creation time, which is
 * all the sort under test reads.
 */
package gov.va.med.pcmm.model.multiPCP;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import gov.va.med.pcmm.model.lookup.sds.Institution;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The rules of MultiPCP that MultiPCPServiceImpl rests on: the approval of a station is found by the
 * station's id, and sorting puts the latest request first.
 */
class MultiPCPTest
{
	/**
	 * A fresh Institution is built on each call, so the lookups below find approvals through equal
	 * ids, not through the same object.
	 */
	private static Institution station(long id)
	{
		Institution i = new Institution();
		i.setId(id);
		i.setStationNumber(String.valueOf(id));
		return i;
	}

	private static MultiPCP request(long id, ZonedDateTime created)
	{
		MultiPCP m = new MultiPCP();
		m.setId(id);
		m.setRecordCreatedDate(created);
		return m;
	}

	@Test
	void approvalForStationIsFoundByStationId()
	{
		MultiPCP m = new MultiPCP();
		// The approval's third argument is left null; these lookups do not read it.
		MultiPCPApproval a500 = new MultiPCPApproval(m, station(500), null);
		MultiPCPApproval a600 = new MultiPCPApproval(m, station(600), null);
		m.getMultiPCPApprovals().addAll(Arrays.asList(a500, a600));

		assertSame(a600, m.getApprovalForStation(station(600)));
		assertSame(a500, m.getApprovalForStation(station(500)));
		// An unknown station and a null station both give null rather than an exception.
		assertNull(m.getApprovalForStation(station(700)));
		assertNull(m.getApprovalForStation(null));
	}

	@Test
	void sortingPutsTheLatestRequestFirst()
	{
		ZonedDateTime now = ZonedDateTime.now();
		MultiPCP older = request(1, now.minusDays(3));
		MultiPCP latest = request(2, now);
		// This request shares its creation time with older (id 1) but has id 3.
		MultiPCP sameTimeHigherId = request(3, now.minusDays(3));
		List<MultiPCP> list = new ArrayList<>(Arrays.asList(older, latest, sameTimeHigherId));

		Collections.sort(list);

		// latest comes first by date. The tied pair then orders by the higher id first: id 3
		// before id 1.
		assertEquals(Arrays.asList(latest, sameTimeHigherId, older), list);
	}
}
