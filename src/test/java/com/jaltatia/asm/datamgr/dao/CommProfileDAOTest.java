/*
 * Tests a CommProfileDAO subclass that caches only the 'CM' rows of cscommprofile, on the DbTest
 * fixture with CM profiles 201 to 203 added on sets 11 to 13. The tests run in @Order because each
 * one starts from the cache and database state that the previous one left. Load rules switch the
 * cache between local profiles only and the profiles of every user that is not deleted. change()
 * writes rows and then passes the table event on, and rec.take() drains the sorted add, remove and
 * change events the DAO reported.
 */
package com.jaltatia.asm.datamgr.dao;

import static com.jaltatia.asm.datamgr.dao.DbTest.*;
import static com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent.OperationType.*;
import static org.junit.jupiter.api.Assertions.*;

import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.loadrules.LoadRule;
import com.jaltatia.asm.datamgr.objectapi.CsCommProfile;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CommProfileDAOTest {
	/** A kind of comm profile for the test: the 'CM' rows of cscommprofile. */
	static class CmProfileDAO extends CommProfileDAO {
		/**
		 * Only the id and the set id are selected, which is all the mapper below reads.
		 */
		protected String getSelectFields() {
			return "SELECT cs.id, cs.cscommprofilesetid FROM cscommprofile cs";
		}

		protected String getCommProfileType() {
			return "CM";
		}

		protected String getMainTable() {
			return "cscommprofile";
		}

		protected ResultSetMapper getMapper() {
			// Builds a map keyed by profile id from every row; a repeated id would keep the last
			// row.
			return rs -> {
				ConcurrentMap<Long, CsCommProfile> map = new ConcurrentHashMap<Long, CsCommProfile>();
				while (rs.next())
					map.put(rs.getLong("id"), new CsCommProfile(rs.getLong("id"), rs.getLong("cscommprofilesetid")));
				return map;
			};
		}
	}

	static final Recorder rec = new Recorder();
	static CmProfileDAO dao;

	@BeforeAll
	static void build() throws Exception {
		reset();
		sql("INSERT INTO cscommprofile VALUES (201, 11, 'CM'), (202, 12, 'CM'), (203, 13, 'CM')");
		// watch returns a DataMgr, so the cast gives access to the subclass's cache and load-rule
		// methods.
		dao = (CmProfileDAO) rec.watch(CmProfileDAO.class);
	}

	@Test
	@Order(1)
	void cachesLocalOrAllProfilesAsTheLoadRulesSay() {
		// Only 201 is local: its set 11 belongs to user 1, whose SIP profile 101 is in community
		// 5, which is assigned to MY.
		assertEquals(Set.of(201L), dao.csCommProfileMap.keySet());
		// With this rule the cache also takes 202, whose user 2 belongs to the other instance's
		// community.
		dao.setLoadRules(List.of(new LoadRule("Local", "true", "no")));
		assertEquals(Set.of(201L, 202L), dao.csCommProfileMap.keySet()); // 203's user is deleted
		assertEquals(List.of("+202"), rec.take());
		// An empty rule list goes back to local profiles only, which removes 202 again.
		dao.setLoadRules(List.of());
		assertEquals(Set.of(201L), dao.csCommProfileMap.keySet());
		assertEquals(List.of("-202"), rec.take());
		// Once load rules have been given, calling setLocalOnly directly is refused with
		// IllegalStateException.
		assertThrows(IllegalStateException.class, () -> dao.setLocalOnly(false));
	}

	@Test
	@Order(2)
	void profileSetAndUserEventsUpdateAllProfiles() throws Exception {
		dao.setLoadRules(List.of(new LoadRule("local", "false")));
		// Drains the events from switching to all profiles, so the next take() shows only what the
		// updates cause.
		rec.take();
		// Moving 202 onto set 14, which belongs to user 4, is what produces the "~202" read at the
		// next take().
		change("cscommprofile", UPDATE, 202, "UPDATE cscommprofile SET cscommprofilesetid = 14 WHERE id = 202");
		assertEquals(14L, dao.csCommProfileMap.get(202L).getCsCommProfileSetId());
		// Set 13 now belongs to user 4, who is not deleted, so 203 joins the cache.
		change("cscommprofileset", UPDATE, 13, "UPDATE cscommprofileset SET csuserid = 4 WHERE id = 13");
		assertEquals(List.of("+203", "~202"), rec.take());
		// Deleting user 4 removes every profile on its sets, now 202 on set 14 and 203 on set 13.
		change("csuser", UPDATE, 4, "UPDATE csuser SET isdeleted = true WHERE id = 4");
		assertEquals(Set.of(201L), dao.csCommProfileMap.keySet());
		assertEquals(List.of("-202", "-203"), rec.take());
		change("csuser", UPDATE, 4, "UPDATE csuser SET isdeleted = false WHERE id = 4");
		assertEquals(List.of("+202", "+203"), rec.take());
	}

	@Test
	@Order(3)
	void localCommProfileSetsAddedOrRemovedReachIt() throws Exception {
		dao.setLoadRules(List.of());
		assertEquals(Set.of(201L, 203L), dao.csCommProfileMap.keySet()); // set 13 holds local SIP profile 103
		// Drains the events from switching back to local profiles only.
		rec.take();
		change("csuser", UPDATE, 1, "UPDATE csuser SET isdeleted = true WHERE id = 1");
		// Only 201 goes, because set 13 now belongs to user 4 and not to the deleted user 1.
		assertEquals(List.of("-201"), rec.take());
		change("csuser", UPDATE, 1, "UPDATE csuser SET isdeleted = false WHERE id = 1");
		assertEquals(List.of("+201"), rec.take());
		assertEquals(Set.of(201L, 203L), dao.csCommProfileMap.keySet());
	}
}
