package fenvivex;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** FenviVex.onInitialize, run once for the test JVM as the loader runs it, with what it logged. */
public final class Loaded {
    public static final String LOG;

    static {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush, so every line onInitialize writes is in the buffer before LOG is read.
        System.setErr(new PrintStream(out, true));
        try {
            new FenviVex().onInitialize();
        } finally {
            System.setErr(err);
        }
        LOG = out.toString();
    }

    private Loaded() {}

    /**
     * Calling this only forces the static block above to run, once per JVM.
     */
    public static void init() {}
}
