/*
 * Tests SMVersionChecker with minimum version "8.1" against the asminstance and sminfo tables,
 * through the DbTest helpers reset, sql and MY. Each test rewrites sminfo with versions and then
 * runs the check.
 */
package com.jaltatia.ustore;

import static com.jaltatia.asm.datamgr.dao.DbTest.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SMVersionCheckerTest {
	/** Instances MY and MY+1, and the branch instance MY+2. */
	@BeforeAll
	static void instances() throws Exception {
		// Resetting first puts the branch row on top of the baseline instances.
		reset();
		sql("INSERT INTO asminstance VALUES (?, 30, true)", MY + 2);
	}

	/** Writes the sminfo rows as instance, version pairs; "-" for no record. */
	static void versions(String my, String next, String branch) throws Exception {
		sql("DELETE FROM sminfo");
		// Flat instance and version pairs, read two at a time; "-" leaves out the row, while null
		// writes a row with no version.
		Object[] rows = {MY, my, MY + 1, next, MY + 2, branch};
		for (int i = 0; i < rows.length; i += 2) {
			if (!"-".equals(rows[i + 1]))
				sql("INSERT INTO sminfo VALUES (?, ?)", rows[i], rows[i + 1]);
		}
	}

	static boolean check() {
		// A new checker each time, so no earlier pass is remembered.
		return new SMVersionChecker("8.1").checkMinimumSMVersions();
	}

	@Test
	void passesWhenEveryInstanceIsAtLeastTheRequiredVersion() throws Exception {
		versions("8.1.2-SP1", "8.1", "-");
		assertTrue(check());
	}

	@Test
	void failsWhenAnInstanceIsBelowOrHasNoRecordOrNoVersion() throws Exception {
		versions("8.1.2-SP1", "8.0.9", "-");
		assertFalse(check());
		versions("8.1.2-SP1", "-", "-");
		assertFalse(check());
		versions("8.1.2-SP1", null, "-");
		assertFalse(check());
	}

	@Test
	void skipsBranchInstances() throws Exception {
		// The branch at 7.0 is below 8.1, yet the check passes.
		versions("8.2", "9.0", "7.0");
		assertTrue(check());
	}

	@Test
	void remembersAPassButAsksAgainAfterAFailure() throws Exception {
		SMVersionChecker checker = new SMVersionChecker("8.1");
		versions("8.1.2-SP1", "8.1.5", "-");
		// Renaming the table makes the read fail; the finally block renames it back so later steps
		// see it again.
		sql("ALTER TABLE sminfo RENAME TO sminfo_gone");
		try {
			assertFalse(checker.checkMinimumSMVersions()); // records can't be read
		} finally {
			sql("ALTER TABLE sminfo_gone RENAME TO sminfo");
		}
		assertTrue(checker.checkMinimumSMVersions());
		versions("8.1.2-SP1", "8.0", "-");
		// The same checker still passes at 8.0 because it keeps its earlier pass, while the new
		// one at 142 fails.
		assertTrue(checker.checkMinimumSMVersions());
		assertFalse(check());
	}
}
