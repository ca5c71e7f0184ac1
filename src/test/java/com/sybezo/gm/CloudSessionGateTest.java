/*
 * Tests CloudSessionGate's readiness. Without a voiceprint check, configured() alone makes the
 * gate ready. With a check, the gate also needs completed() for the id most recently passed to
 * inProgress(). A completion for an earlier id or with no check open is ignored, a new
 * inProgress() takes readiness back, and failed() is permanent.
 */
package com.sybezo.gm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CloudSessionGateTest {
    @Test
    public void readyOnlyAfterSessionUpdatedAndTheCurrentVoiceprintCheck() {
        CloudSessionGate plain = new CloudSessionGate(false);
        assertFalse(plain.ready());
        plain.configured();
        assertTrue(plain.ready());

        CloudSessionGate gate = new CloudSessionGate(true);
        gate.configured();
        // Completing before any inProgress() call must not make the gate ready.
        gate.completed("item_1");
        assertFalse("completed without a check in progress", gate.ready());
        gate.inProgress("item_1");
        gate.inProgress("item_2");
        // item_2 replaced item_1, so this completion for item_1 is ignored.
        gate.completed("item_1");
        assertFalse("completed for a superseded check", gate.ready());
        gate.completed("item_2");
        assertTrue(gate.ready());
        gate.inProgress("item_3");
        assertFalse("a new check takes readiness back", gate.ready());
    }

    @Test
    public void failedStaysFailed() {
        CloudSessionGate gate = new CloudSessionGate(true);
        gate.configured();
        gate.inProgress("item_1");
        gate.failed();
        // After failed(), even a matching completion and a whole new check leave the gate not
        // ready.
        gate.completed("item_1");
        gate.inProgress("item_2");
        gate.completed("item_2");
        assertFalse(gate.ready());
        assertTrue(gate.isFailed());
    }
}
