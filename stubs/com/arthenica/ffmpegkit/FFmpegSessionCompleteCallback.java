// Stand-in for FFmpegKit (not served): FFmpegSessionCompleteCallback, told when a session ends.
package com.arthenica.ffmpegkit;

public interface FFmpegSessionCompleteCallback {
    void apply(FFmpegSession session);
}
