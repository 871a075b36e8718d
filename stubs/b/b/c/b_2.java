// Stands in for the terminal's scanner service (a device SDK served nowhere): the barcode manager.
// It lists one imager reader and opens readers by name; see f for how barcode text gets in.
package b.b.c;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class b_2 {
    private static final String IMAGER_NAME = "dcs.scanner.imager";
    private static final String IMAGER_ID = "STANDIN";

    private final List<f> openReaders = new ArrayList<>();

    /** Receives the manager once the scanner service is connected. */
    public interface Callback {
        void onCreated(b_2 manager);
    }

    private b_2() {
    }

    /**
     * Hands a ready manager to the callback, later on the main looper, as a service connection
     * would.
     */
    public static void b(Context context, Callback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onCreated(new b_2()));
    }

    /** The readers of this terminal: one imager. */
    public List<g> f() {
        return Collections.singletonList(new g(IMAGER_NAME, IMAGER_ID));
    }

    /** Opens the default reader. */
    public f c() {
        return open();
    }

    /** Opens the reader of that name; j for a name that f() does not list. */
    public f d(String name) throws j {
        for (g info : f()) {
            if (info.a().equals(name)) {
                return open();
            }
        }
        throw new j("unknown scanner name: " + name);
    }

    /** Closes the manager with the readers it opened. */
    public void a() {
        for (f reader : openReaders) {
            reader.f();
        }
        openReaders.clear();
    }

    private f open() {
        f reader = new f();
        openReaders.add(reader);
        return reader;
    }
}
