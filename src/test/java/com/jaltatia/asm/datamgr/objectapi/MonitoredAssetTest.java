/*
 * Feeds a new monitored asset 25 alternating UP and DOWN responses. It checks that the status is
 * the last one, that the transition history keeps only the newest 20 in order, and that toString
 * shows the current state with its reason.
 */
package com.jaltatia.asm.datamgr.objectapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MonitoredAssetTest {

    @Test
    void processResponseKeepsLast20Transitions() {
        MonitoredAsset asset = new MonitoredAsset();
        assertTrue(asset.toString().contains("INITIALIZING (null)"));
        for (int i = 0; i < 25; i++) {
            asset.processResponse(i % 2 == 0 ? MonitoredAsset.Status.UP : MonitoredAsset.Status.DOWN, "r" + i);
        }
        assertEquals(MonitoredAsset.Status.UP, asset.getStatus());
        String t = asset.transitions.toString();
        // Each kept transition holds " (r", so splitting on it counts 20 entries: r5 to r24
        // remain, and r0 to r4 and the initial state are gone.
        assertEquals(20, t.split(" \\(r").length - 1);
        assertFalse(t.contains("INITIALIZING"));
        assertFalse(t.contains("(r4)"));
        assertTrue(t.indexOf("DOWN (r5)") < t.indexOf("UP (r24)"));
        assertTrue(asset.toString().contains("UP (r24)"));
    }
}
