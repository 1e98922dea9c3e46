/*
 * Sets up app-wide logging: a Timber debug tree is planted at construction. onCreate installs a
 * handler that writes each uncaught exception's stack trace to a timestamped file under the
 * external files directory, then passes the exception to the handler installed before it.
 */
package de.ixlavan.sophia;

import android.app.Application;
import android.content.Context;

import java.io.File;
import java.io.PrintWriter;

import timber.log.Timber;

public class SOPHiAndroid extends Application {

    private static final String LOG_PATH = "/log";
    /**
     * Formats one millisecond timestamp as ISO date, then hours-minutes-seconds and milliseconds,
     * so the file name changes with each millisecond.
     */
    private static final String TRACE_FILENAME = "%1$tF %1$tH-%1$tM-%1$tS %1$tL.txt";

    public SOPHiAndroid() {
        Timber.plant(new Timber.DebugTree());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionLogger(this));
    }

    private static class ExceptionLogger implements Thread.UncaughtExceptionHandler {

        /**
         * Captured when the logger is constructed, before setDefaultUncaughtExceptionHandler
         * replaces it, so it holds the previous handler.
         */
        private final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

        private final Context context;

        public ExceptionLogger(final Context context) {
            this.context = context;
        }

        @Override
        public void uncaughtException(final Thread thread, final Throwable ex) {
            final long timestamp = System.currentTimeMillis();
            final File outDir = new File(context.getExternalFilesDir(null) + LOG_PATH);
            final File outFile = new File(outDir, String.format(TRACE_FILENAME, timestamp));
            try {
                outDir.mkdirs();
                // An existing file with the same name is left untouched.
                if (outFile.createNewFile()) {
                    final PrintWriter traceWriter = new PrintWriter(outFile);
                    ex.printStackTrace(traceWriter);
                    traceWriter.flush();
                    traceWriter.close();
                }
            } catch (final Throwable t) {
                // hide from ex handler
                System.err.println(t);
            }

            // The crash is passed on even when writing the trace failed, since that failure is
            // caught above.
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(thread, ex);
            }
        }
    }

}
