/*
 * Checks that AndroidUtils.spanText returns when the text to look for is empty; it runs on a
 * daemon thread so a search that never ends fails the test after 5 s instead of hanging the run.
 */
package sasc.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.text.style.ForegroundColorSpan;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The styling of the Log tab's lines. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AndroidUtilsTest {

    @Test
    public void emptyMatcherEndsTheSearch() throws Exception {
        AtomicReference<CharSequence> styled = new AtomicReference<>();
        Thread styling = new Thread(() -> styled.set(AndroidUtils.spanText("a-b", "", new ForegroundColorSpan(0xff33b5e5))));
        styling.setDaemon(true);
        styling.start();
        styling.join(5000);
        assertFalse("spanText did not return", styling.isAlive());
        // With nothing to match, the text comes back unchanged.
        assertEquals("a-b", styled.get().toString());
    }
}
