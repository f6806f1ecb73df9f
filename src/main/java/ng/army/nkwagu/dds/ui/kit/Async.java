package ng.army.nkwagu.dds.ui.kit;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javafx.application.Platform;

import ng.army.nkwagu.dds.remote.RpcClient;
import ng.army.nkwagu.dds.remote.SessionExpiredException;

/**
 * Runs slow work (server calls, file I/O) off the FX thread and hands the
 * outcome back on it. A session the server has ended is routed to one
 * app-wide handler instead of the screen that made the call.
 */
public final class Async {

    private static final AtomicInteger THREADS = new AtomicInteger();

    /**
     * A small pool: screens start a handful of calls at a time. Daemon threads never keep the
     * JVM alive after the window closes.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(3, r -> {
        Thread t = new Thread(r, "dds-async-" + THREADS.incrementAndGet());
        t.setDaemon(true);
        return t;
    });

    /** Set once by the application; null until then. */
    private static volatile Runnable sessionExpired;

    private Async() {}

    /**
     * Runs {@code work} on a worker thread, then {@code onSuccess} with its result or
     * {@code onFailure} with what it threw, both on the FX thread. A
     * {@link SessionExpiredException} goes to the {@link #onSessionExpired} handler instead of
     * {@code onFailure} when one is registered.
     */
    public static <T> void run(Callable<T> work, Consumer<? super T> onSuccess,
            Consumer<? super Throwable> onFailure) {
        POOL.execute(() -> {
            T result;
            try {
                result = work.call();
            } catch (Throwable t) {
                // Read once, so the check and the call see the same handler.
                Runnable expired = sessionExpired;
                if (expired != null && unwrap(t) instanceof SessionExpiredException) {
                    Platform.runLater(expired);
                } else {
                    Platform.runLater(() -> onFailure.accept(t));
                }
                return;
            }
            Platform.runLater(() -> onSuccess.accept(result));
        });
    }

    /** Registers the handler run (on the FX thread) when the server has ended the session. */
    public static void onSessionExpired(Runnable handler) {
        sessionExpired = handler;
    }

    /**
     * The sentence a screen shows for a failure: the message of the exception the work threw,
     * or the generic sentence when it has none.
     */
    public static String message(Throwable t) {
        String m = unwrap(t).getMessage();
        return m == null || m.isBlank() ? RpcClient.GENERIC_FAILURE : m;
    }

    /** Stops the worker threads; work still running is interrupted. */
    public static void shutdown() {
        POOL.shutdownNow();
    }

    /**
     * Steps past wrappers to the exception that carries the meaning: an ExecutionException or
     * CompletionException, or any throwable without a message of its own, gives way to its
     * cause. A cause that points at itself ends the walk.
     */
    private static Throwable unwrap(Throwable t) {
        Throwable c = t;
        while (c.getCause() != null && c.getCause() != c && isWrapper(c)) c = c.getCause();
        return c;
    }

    private static boolean isWrapper(Throwable t) {
        if (t instanceof ExecutionException || t instanceof CompletionException) return true;
        String m = t.getMessage();
        // new RuntimeException(cause) takes cause.toString() as its message, which is no
        // sentence of its own either.
        return m == null || m.isBlank() || m.equals(t.getCause().toString());
    }
}
