/*
 * Tests which comm profile set ids LocalCommProfileSetDAO counts as local: sets holding a profile
 * in a community assigned to MY whose user is not deleted, on the DbTest fixture. The ordered
 * tests build on each other's state, and events passed in through change() update the sets and
 * reach the Recorder. getLocalCommProfileSetIDs is compared with getLocalCommProfileSetIDsCopy,
 * whose result keeps the contents it had when it was taken. The last test runs both DAOs' main
 * methods and checks the query text they print.
 */
package com.jaltatia.asm.datamgr.dao;

import static com.jaltatia.asm.datamgr.dao.DbTest.*;
import static com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent.OperationType.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collection;
import java.util.List;
import java.util.Set;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LocalCommProfileSetDAOTest {
	static final Recorder rec = new Recorder();
	static LocalCommProfileSetDAO dao;

	@BeforeAll
	static void build() throws Exception {
		reset();
		dao = (LocalCommProfileSetDAO) rec.watch(LocalCommProfileSetDAO.class);
	}

	@Test
	@Order(1)
	void initFindsTheSetsOfOurProfilesWhoseUserIsNotDeleted() {
		assertEquals(List.of(11L), List.copyOf(dao.getLocalCommProfileSetIDs()));
		// The copy holds the same ids as the collection that is checked before it.
		assertEquals(List.of(11L), dao.getLocalCommProfileSetIDsCopy());
	}

	@Test
	@Order(2)
	void userDeletesAndProfileChangesUpdateTheSetsAndReachListeners() throws Exception {
		// Taken before the changes; it still holds 11 afterwards.
		Collection<Long> copy = dao.getLocalCommProfileSetIDsCopy();
		change("csuser", UPDATE, 1, "UPDATE csuser SET isdeleted = true WHERE id = 1");
		change("csuser", UPDATE, 3, "UPDATE csuser SET isdeleted = false WHERE id = 3");
		assertEquals(List.of(13L), List.copyOf(dao.getLocalCommProfileSetIDs()));
		assertEquals(List.of(11L), List.copyOf(copy));
		// Undeleting user 3 makes set 13 local through profile 103 in community 5, and deleting
		// user 1 drops set 11.
		assertEquals(List.of("+13", "-11"), rec.take());
		// A second profile of set 13, then its first one gone: the set stays local until both are.
		sql("INSERT INTO cscommprofile VALUES (105, 13, 'SIP')");
		change("asmcommprofile", INSERT, 105, "INSERT INTO asmcommprofile VALUES (105, 5, null)");
		assertEquals(List.of(13L), List.copyOf(dao.getLocalCommProfileSetIDs()));
		assertEquals(List.of(13L), dao.getLocalCommProfileSetIDsCopy());
		change("asmcommprofile", DELETE, 103, "DELETE FROM asmcommprofile WHERE id = 103");
		assertEquals(List.of(13L), List.copyOf(dao.getLocalCommProfileSetIDs()));
		// Removing 103 while 105 still holds the set changes nothing, so no event is reported.
		assertEquals(List.of(), rec.take());
		change("asmcommprofile", DELETE, 105, "DELETE FROM asmcommprofile WHERE id = 105");
		assertTrue(dao.getLocalCommProfileSetIDs().isEmpty());
		// With 105 gone the set has no local profile left, so it goes and the listener sees "-13".
		assertEquals(List.of("-13"), rec.take());
	}

	@Test
	@Order(3)
	void anAssignmentOfOurCommunityReinits() throws Exception {
		change("asmusercommunityassign", INSERT, 3, "INSERT INTO asmusercommunityassign VALUES (3, 7, ?)", MY);
		// Set 14 becomes local through profile 104 in community 7; set 11's user is still deleted
		// and set 13 has no profiles left.
		assertEquals(List.of(14L), dao.getLocalCommProfileSetIDsCopy());
		assertEquals(List.of("+14"), rec.take());
	}

	@Test
	void mainsPrintTheirQueries() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Output is captured in memory, and the finally block puts the real System.out back even
		// if a main throws.
		System.setOut(new PrintStream(out, true));
		try {
			LocalAsmCommProfileDAO.main(new String[0]);
			LocalCommProfileSetDAO.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		String printed = out.toString();
		// Each expected label with the start of its query must appear somewhere in the printed
		// text.
		for (String query : List.of("getLocalAsmCommProfileIDs=SELECT", "isLocal=SELECT", "getIdsByUserId=SELECT u.isdeleted",
				"getLocalIDsQuery=SELECT", "isLocalQuery=SELECT", "getDeletedByUserIdQuery=SELECT u.isdeleted"))
			assertTrue(printed.contains(query), query);
	}
}
