package com.garlevia.filewrangler.util;

public abstract class ProgressMonitor {

    // Minimum time in nanoseconds between each progress report.
    private static final long TRANSFER_REPORT_NS = 750 * 1000000;
    private int bytesToReport;
    private long time;

    public ProgressMonitor() {
    }

    public void start() {
        bytesToReport = 0;
        time = System.nanoTime();
    }

    public void bytesCopied(long bytesCopied) {
        bytesToReport += bytesCopied;
        // Reports at most once per 750 ms; bytes accumulate until then.
        if ( System.nanoTime() - time >= TRANSFER_REPORT_NS ) {
            onProgress(bytesToReport);

            time = System.nanoTime();
            bytesToReport = 0;
        }
    }

    public void end() {
        // Flushes whatever arrived since the last report; nothing is sent when the count is zero.
        if ( bytesToReport != 0 ) {
            onProgress(bytesToReport);
            bytesToReport = 0;
        }
    }

    abstract public boolean isCanceled();

    abstract public void onProgress(long bytes);
}
