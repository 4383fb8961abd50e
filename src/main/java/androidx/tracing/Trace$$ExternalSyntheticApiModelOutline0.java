/*
 * Static helpers that wrap single platform calls: creating ImageReader and TracingConfig builders,
 * fetching a FlutterActivity's back-invocation dispatcher, and setting a FlutterView's autofill
 * importance.
 */
package androidx.tracing;

import android.media.ImageReader;
import android.webkit.TracingConfig;
import android.window.OnBackInvokedDispatcher;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.android.FlutterView;

public final /* synthetic */ class Trace$$ExternalSyntheticApiModelOutline0 {
    /**
     * Width and height go to the builder unchecked.
     */
    public static /* synthetic */ ImageReader.Builder m(int width, int height) {
        return new ImageReader.Builder(width, height);
    }

    public static /* synthetic */ TracingConfig.Builder m() {
        return new TracingConfig.Builder();
    }

    public static /* synthetic */ OnBackInvokedDispatcher m(FlutterActivity activity) {
        return activity.getOnBackInvokedDispatcher();
    }

    public static /* synthetic */ void m_2() {}

    /**
     * The mode is forwarded unchanged, so it must be a View autofill-importance constant.
     */
    public static /* synthetic */ void m(FlutterView view, int mode) {
        view.setImportantForAutofill(mode);
    }

    public static /* synthetic */ void m$1() {}
}
