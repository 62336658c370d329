/*
 * Tests which AsmCommProfile ids LocalAsmCommProfileDAO counts as local on the DbTest fixture:
 * those in a community assigned to instance MY whose user is not deleted. Tests run in @Order,
 * each building on the rows and cached set left by the one before. Table events passed in through
 * change() update the set and are reported to the Recorder. Some rows are written with sql() and
 * no event, so that only a later reinit can pick them up.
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

import java.util.Collection;
import java.util.List;
import java.util.Set;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LocalAsmCommProfileDAOTest {
	static final Recorder rec = new Recorder();
	static LocalAsmCommProfileDAO dao;

	@BeforeAll
	static void build() throws Exception {
		reset();
		dao = (LocalAsmCommProfileDAO) rec.watch(LocalAsmCommProfileDAO.class);
	}

	@Test
	@Order(1)
	void initFindsTheProfilesOfOurCommunitiesWhoseUserIsNotDeleted() {
		// 103 is in community 5 too, but its user 3 is deleted.
		assertEquals(Set.of(101L), Set.copyOf(dao.getLocalAsmCommProfileIDs()));
		assertTrue(dao.isLocal(101));
		assertFalse(dao.isLocal(103));
	}

	@Test
	@Order(2)
	void userDeletesAndProfileChangesUpdateTheSetAndReachListeners() throws Exception {
		// Taken before the changes; the check further down shows that the returned collection does
		// not follow later updates.
		Collection<Long> before = dao.getLocalAsmCommProfileIDs();
		change("csuser", UPDATE, 1, "UPDATE csuser SET isdeleted = true WHERE id = 1");
		change("csuser", UPDATE, 3, "UPDATE csuser SET isdeleted = false WHERE id = 3");
		// The cscommprofile row is written without an event, so that only the asmcommprofile
		// insert drives the update.
		sql("INSERT INTO cscommprofile VALUES (105, 13, 'SIP')");
		change("asmcommprofile", INSERT, 105, "INSERT INTO asmcommprofile VALUES (105, 5, null)");
		assertEquals(Set.of(103L, 105L), Set.copyOf(dao.getLocalAsmCommProfileIDs()));
		assertTrue(dao.isLocal(105));
		assertFalse(dao.isLocal(101));
		// take() sorts, so "-101" comes after the additions.
		assertEquals(List.of("+103", "+105", "-101"), rec.take());
		assertEquals(List.of(101L), List.copyOf(before));
		change("asmcommprofile", DELETE, 105, "DELETE FROM asmcommprofile WHERE id = 105");
		assertFalse(dao.isLocal(105));
		assertEquals(List.of("-105"), rec.take());
	}

	@Test
	@Order(3)
	void anAssignmentOfOurCommunityReinits() throws Exception {
		// Assigning community 7 to MY makes its profile 104 local.
		change("asmusercommunityassign", INSERT, 3, "INSERT INTO asmusercommunityassign VALUES (3, 7, ?)", MY);
		assertTrue(dao.isLocal(104));
		assertEquals(List.of("+104"), rec.take());
	}

	@Test
	@Order(4)
	void onlyTheArrivalOfOurOwnInstanceReinits() throws Exception {
		// Written with no event, so 102 becomes local only when the set is rebuilt.
		sql("UPDATE asmcommprofile SET usercommunity_id = 5 WHERE id = 102"); // seen at the next reinit
		change("asminstance", UPDATE, MY + 1, "UPDATE asminstance SET sipentity_id = 21 WHERE id = ?", MY + 1);
		change("asminstance", DELETE, MY, "DELETE FROM asminstance WHERE id = ?", MY);
		// An update to the other instance and the deletion of MY both leave 102 not local, so
		// neither rebuilt the set.
		assertFalse(dao.isLocal(102));
		change("asminstance", INSERT, MY, "INSERT INTO asminstance VALUES (?, 10, false)", MY);
		assertTrue(dao.isLocal(102));
		assertEquals(List.of("+102"), rec.take());
	}
}
