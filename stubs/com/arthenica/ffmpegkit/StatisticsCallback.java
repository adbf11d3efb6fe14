// Stand-in for FFmpegKit (not served): StatisticsCallback, given each progress report of a session.
package com.arthenica.ffmpegkit;

public interface StatisticsCallback {
    void apply(Statistics statistics);
}
