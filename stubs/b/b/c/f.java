// Stands in for the terminal's scanner service (a device SDK served nowhere): a barcode reader.
// It reads no camera. Barcode text comes in through ONE static call, f.queue(text), made by a run
// or a test; each time decode is switched on (g(true)) the reader takes the next queued text and
// hands it to its read listeners (f.c.c), or a failure event (f.c.b) when none is queued.
// Events arrive on the main looper: ScanActivity's handlers post their UI work with
// runOnUiThread, so either thread suits them, and the main looper keeps the events in order with
// the activity's own messages. The stand-in has no hardware trigger, so it raises no trigger
// events; the app's scan button drives decode through g(boolean).
package b.b.c;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public class f {
    private static final Queue<String> QUEUED = new ConcurrentLinkedQueue<>();
    // property groups the reader knows: trigger, decoder, notification, data processing
    private static final String[] PROPERTY_GROUPS = {"TRIG_", "DEC_", "NTF_", "DPR_"};

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<c> readListeners = new CopyOnWriteArrayList<>();
    private final Map<String, Object> properties = new HashMap<>();
    private boolean claimed;
    private boolean closed;

    /** Read listener: b for a decode that read nothing, c for a read barcode. */
    public interface c {
        void b(b.b.c.d failureEvent);

        void c(e readEvent);
    }

    /** Trigger listener: i for a trigger state change. */
    public interface d {
        void i(n triggerState);
    }

    f() {
    }

    /** Queues barcode text for the next decode of any reader. */
    public static void queue(String text) {
        QUEUED.add(text);
    }

    public void a(c listener) {
        readListeners.add(listener);
    }

    public void r(c listener) {
        readListeners.remove(listener);
    }

    /** Without a hardware trigger there are no trigger events to listen to. */
    public void c(d listener) {
    }

    public void t(d listener) {
    }

    /** Sets one property; o for a key the reader does not know. */
    public void w(String key, String value) throws o {
        if (!isKnownProperty(key)) {
            throw new o("unsupported property: " + key);
        }
        properties.put(key, value);
    }

    /** Sets the known properties of the map; other keys are skipped. */
    public void u(Map<String, Object> values) {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (isKnownProperty(entry.getKey())) {
                properties.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** Claims the scanner for this reader; m once the reader is closed. */
    public void e() throws m {
        if (closed) {
            throw new m("scanner is closed");
        }
        claimed = true;
    }

    /** Releases the claim, as when the app goes to the background. */
    public void q() {
        claimed = false;
    }

    public void f() {
        closed = true;
        claimed = false;
        readListeners.clear();
    }

    /** Aimer on/off. */
    public void d(boolean on) throws l, m {
        checkClaimed();
    }

    /** Illumination on/off. */
    public void p(boolean on) throws l, m {
        checkClaimed();
    }

    /** Decode on/off: switching it on delivers the next queued text, or a failure event. */
    public void g(boolean on) throws l, m {
        checkClaimed();
        if (!on) {
            return;
        }
        final String text = QUEUED.poll();
        mainHandler.post(() -> {
            for (c listener : readListeners) {
                if (text != null) {
                    listener.c(new e(text));
                } else {
                    listener.b(new b.b.c.d());
                }
            }
        });
    }

    private void checkClaimed() throws l, m {
        if (closed) {
            throw new m("scanner is closed");
        }
        if (!claimed) {
            throw new l("scanner is not claimed");
        }
    }

    private static boolean isKnownProperty(String key) {
        if (key == null) {
            return false;
        }
        for (String group : PROPERTY_GROUPS) {
            if (key.startsWith(group)) {
                return true;
            }
        }
        return false;
    }
}
