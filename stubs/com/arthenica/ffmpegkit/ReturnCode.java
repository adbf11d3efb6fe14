// Stand-in for FFmpegKit (not served): ReturnCode, the exit code of ffmpeg. 255 is what ffmpeg
// returns when it is stopped by a signal, which is how a session is canceled.
package com.arthenica.ffmpegkit;

public class ReturnCode {
    static final int SUCCESS = 0;
    static final int CANCEL = 255;

    private final int value;

    ReturnCode(int value) {
        this.value = value;
    }

    public boolean isValueSuccess() {
        return value == SUCCESS;
    }

    public boolean isValueCancel() {
        return value == CANCEL;
    }
}
