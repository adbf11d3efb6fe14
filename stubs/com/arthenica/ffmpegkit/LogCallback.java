// Stand-in for FFmpegKit (not served): LogCallback, given each log entry of a session as it comes.
package com.arthenica.ffmpegkit;

public interface LogCallback {
    void apply(Log log);
}
