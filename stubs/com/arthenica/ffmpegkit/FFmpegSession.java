// Stand-in for FFmpegKit (not served): FFmpegSession, one run of ffmpeg with its logs and return code.
package com.arthenica.ffmpegkit;

import java.util.ArrayList;
import java.util.List;

public class FFmpegSession {
    private final List<Log> logs = new ArrayList<>();
    private volatile ReturnCode returnCode;

    synchronized void addLog(Log log) {
        logs.add(log);
    }

    void setReturnCode(ReturnCode returnCode) {
        this.returnCode = returnCode;
    }

    /**
     * Null until the session has ended.
     */
    public ReturnCode getReturnCode() {
        return returnCode;
    }

    public synchronized List<Log> getAllLogs() {
        return new ArrayList<>(logs);
    }
}
