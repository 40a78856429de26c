/*
 * Pumps bytes from one stream to another on a daemon thread that start launches. Completion is
 * signalled through a one-shot latch that both await methods wait on. If start is never called,
 * the await without a timeout blocks for good.
 */
package torrotro.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Copies everything from an input stream to an output stream on a background thread, until the input ends.
 * The output is flushed, never closed.
 */
public class StreamConnector {

    private final InputStream in;
    private final OutputStream out;
    private final CountDownLatch done = new CountDownLatch(1);

    public StreamConnector(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
    }

    public void start() {
        Thread pump = new Thread(this::pump, "stream-connector");
        // As a daemon, the pump thread never keeps the JVM alive on its own.
        pump.setDaemon(true);
        pump.start();
    }

    private void pump() {
        byte[] buffer = new byte[8192];
        try {
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                // Each chunk is flushed so the copied output appears as it arrives.
                out.flush();
            }
        } catch (IOException ignored) {
            // The source closed under us (e.g. the process was killed): nothing more to copy.
        } finally {
            try {
                out.flush();
            } catch (IOException ignored) {
                // nothing to do
            }
            // The latch is counted down in finally, so waiters are released whether the input
            // ended, a read or write failed, or the loop threw.
            done.countDown();
        }
    }

    /** Blocks until all the input has been copied. */
    public void await() throws InterruptedException {
        done.await();
    }

    /** @return true when all the input was copied within the timeout. */
    public boolean await(long timeout, TimeUnit unit) throws InterruptedException {
        return done.await(timeout, unit);
    }
}
