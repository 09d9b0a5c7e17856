/*
 * Checks that StartScanning throws with the message "Set Context first." in a JVM where Initialize
 * never ran.
 */
package at.ralletra.gtecble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * GtecBLE keeps its context for the life of its class, so this runs in a JVM of its own
 * (surefire does not reuse forks), where Initialize was never called.
 */
@RunWith(RobolectricTestRunner.class)
public class BeforeInitializeTest {

    @Test
    public void scanningBeforeInitializeIsRefused() {
        // assertThrows accepts any Exception, so only the message shows which refusal this is.
        Exception refused = assertThrows(Exception.class, GtecBLE::StartScanning);
        assertEquals("Set Context first.", refused.getMessage());
    }
}
