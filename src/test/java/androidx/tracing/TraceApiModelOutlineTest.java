/*
 * Opens the activity that DartUi.open() starts under Robolectric, builds a FlutterView on it, and
 * checks four overloads of Trace$$ExternalSyntheticApiModelOutline0.m against the platform's own
 * values.
 */
package androidx.tracing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.view.View;

import com.cyrovan.vmax_smart.DartUi;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.android.FlutterView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TraceApiModelOutlineTest {
    @Test
    public void wrappersReachTheNewerApisOnSdk35() throws Exception {
        FlutterActivity activity = (FlutterActivity) DartUi.open().controller.get();
        FlutterView view = new FlutterView(activity);

        assertEquals(640, Trace$$ExternalSyntheticApiModelOutline0.m(640, 480).build().getWidth());
        assertNotNull(Trace$$ExternalSyntheticApiModelOutline0.m().build());
        // assertSame needs the identical dispatcher object, not merely an equal one.
        assertSame(activity.getOnBackInvokedDispatcher(), Trace$$ExternalSyntheticApiModelOutline0.m(activity));
        Trace$$ExternalSyntheticApiModelOutline0.m(view, View.IMPORTANT_FOR_AUTOFILL_NO);
        assertEquals(View.IMPORTANT_FOR_AUTOFILL_NO, view.getImportantForAutofill());
    }
}
