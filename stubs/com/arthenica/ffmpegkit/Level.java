// Stand-in for FFmpegKit (not served): Level, the level of a log entry. Each ffmpeg level carries
// the tag ffmpeg prints for it with "-loglevel level"; AV_LOG_STDERR is output without a tag.
package com.arthenica.ffmpegkit;

public enum Level {
    AV_LOG_STDERR(null),
    AV_LOG_PANIC("panic"),
    AV_LOG_FATAL("fatal"),
    AV_LOG_ERROR("error"),
    AV_LOG_WARNING("warning"),
    AV_LOG_INFO("info"),
    AV_LOG_VERBOSE("verbose"),
    AV_LOG_DEBUG("debug"),
    AV_LOG_TRACE("trace");

    private final String tag;

    Level(String tag) {
        this.tag = tag;
    }

    static Level fromTag(String tag) {
        for (Level level : values()) {
            if (tag.equals(level.tag)) {
                return level;
            }
        }
        return AV_LOG_STDERR;
    }
}
