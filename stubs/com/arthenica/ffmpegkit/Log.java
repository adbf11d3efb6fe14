// Stand-in for FFmpegKit (not served): Log, one entry of a session's ffmpeg output.
package com.arthenica.ffmpegkit;

public class Log {
    private final Level level;
    private final String message;

    Log(Level level, String message) {
        this.level = level;
        this.message = message;
    }

    public Level getLevel() {
        return level;
    }

    public String getMessage() {
        return message;
    }
}
