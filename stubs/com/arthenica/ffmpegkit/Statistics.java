// Stand-in for FFmpegKit (not served): Statistics, one progress report of a session.
package com.arthenica.ffmpegkit;

public class Statistics {
    private final int time;

    Statistics(int time) {
        this.time = time;
    }

    /**
     * Position reached in the output, in milliseconds.
     */
    public int getTime() {
        return time;
    }
}
