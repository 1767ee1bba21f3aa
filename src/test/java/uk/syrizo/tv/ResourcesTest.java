/*
 * Checks under Robolectric that the app's linked resources hold what its code relies on: the
 * spotlight fallback drawable decodes to a bitmap, and a hard-coded tag key stays apart from the
 * generated tag_stop_flag id.
 */
package uk.syrizo.tv;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;

import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void spotlightFallbackImageDecodesFromTheLinkedResources() {
        // MainActivity decodes glass_bg as the spotlight when no ad image is available
        assertNotNull(BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), R.drawable.glass_bg));
        // CardPresenter's tag key 0x7f07007b must not be the ImageLoader's StopFlag key
        assertNotEquals(0x7f07007b, R.id.tag_stop_flag);
    }
}
