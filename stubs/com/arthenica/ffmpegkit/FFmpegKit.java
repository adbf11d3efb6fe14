// Stand-in for FFmpegKit (not served): FFmpegKit, which runs an ffmpeg command in the background.
// Here the command goes to the ffmpeg program on the PATH (Debian's /usr/bin/ffmpeg): each line
// it prints becomes Log entries of the session, each progress line also a Statistics, and its
// exit code the session's ReturnCode.
package com.arthenica.ffmpegkit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FFmpegKit {
    /**
     * "[context @ 0x..] [level] text", as ffmpeg prints a line with "-loglevel level".
     */
    private static final Pattern LEVEL_TAG = Pattern.compile("^((?:\\[[^\\]]+ @ [^\\]]+\\] )*)\\[(\\w+)\\] ");
    /**
     * ffmpeg's log calls split these lines, and FFmpegKit logs each call as one entry: an entry ends
     * after "Duration:", after the duration value that follows it and after "Stream #0:N".
     */
    private static final Pattern ENTRY_END = Pattern.compile("Duration:|(?<=Duration: )[^,]+|Stream #0:\\d+");
    private static final Pattern PROGRESS_TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");

    public static FFmpegSession executeAsync(String command, FFmpegSessionCompleteCallback completeCallback) {
        return executeWithArgumentsAsync(parseArguments(command), completeCallback, null, null);
    }

    public static FFmpegSession executeWithArgumentsAsync(final String[] arguments,
            final FFmpegSessionCompleteCallback completeCallback, final LogCallback logCallback,
            final StatisticsCallback statisticsCallback) {
        final FFmpegSession session = new FFmpegSession();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                session.setReturnCode(new ReturnCode(execute(session, arguments, logCallback, statisticsCallback)));
                if (completeCallback != null) {
                    completeCallback.apply(session);
                }
            }
        }, "ffmpegkit");
        thread.setDaemon(true);
        thread.start();
        return session;
    }

    private static int execute(FFmpegSession session, String[] arguments, LogCallback logCallback,
            StatisticsCallback statisticsCallback) {
        List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        // ffmpeg's own default level, each line tagged with its level
        command.add("-loglevel");
        command.add("level+info");
        command.addAll(Arrays.asList(arguments));
        try {
            Process process = new ProcessBuilder(command)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start();
            // Nothing answers ffmpeg on its input, as in FFmpegKit.
            process.getOutputStream().close();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getErrorStream(), StandardCharsets.UTF_8))) {
                String line;
                // readLine also ends a line at '\r', which ends each progress line
                while ((line = reader.readLine()) != null) {
                    readLine(session, line, logCallback, statisticsCallback);
                }
            }
            int code = process.waitFor();
            // Unlike FFmpegKit, which writes into the Uri while ffmpeg runs, the copy here happens
            // only after exit, and a failed copy makes the session's code 1.
            FFmpegKitConfig.finishSafWrites(arguments);
            return code;
        } catch (IOException | InterruptedException e) {
            addLog(session, new Log(Level.AV_LOG_ERROR, e.toString()), logCallback);
            return 1;
        }
    }

    private static void readLine(FFmpegSession session, String line, LogCallback logCallback,
            StatisticsCallback statisticsCallback) {
        Level level = Level.AV_LOG_STDERR;
        Matcher tag = LEVEL_TAG.matcher(line);
        if (tag.find()) {
            level = Level.fromTag(tag.group(2));
            line = tag.group(1) + line.substring(tag.end());
        }
        Matcher entryEnd = ENTRY_END.matcher(line);
        int start = 0;
        while (start < line.length()) {
            int end = entryEnd.find() ? entryEnd.end() : line.length();
            addLog(session, new Log(level, line.substring(start, end)), logCallback);
            start = end;
        }
        Matcher time = PROGRESS_TIME.matcher(line);
        if (statisticsCallback != null && time.find()) {
            statisticsCallback.apply(new Statistics(Integer.parseInt(time.group(1)) * 3_600_000
                    + Integer.parseInt(time.group(2)) * 60_000
                    + (int) Math.round(Double.parseDouble(time.group(3)) * 1000)));
        }
    }

    private static void addLog(FFmpegSession session, Log log, LogCallback logCallback) {
        session.addLog(log);
        if (logCallback != null) {
            logCallback.apply(log);
        }
    }

    /**
     * Splits a command at spaces; single or double quotes keep spaces inside an argument and are
     * dropped.
     */
    private static String[] parseArguments(String command) {
        List<String> arguments = new ArrayList<>();
        StringBuilder argument = null;
        char quote = 0;
        for (char c : command.toCharArray()) {
            if (quote != 0 && c == quote) {
                quote = 0;
            } else if (quote != 0) {
                argument.append(c);
            } else if (c == '"' || c == '\'') {
                quote = c;
                if (argument == null) {
                    argument = new StringBuilder();
                }
            } else if (c == ' ') {
                if (argument != null) {
                    arguments.add(argument.toString());
                    argument = null;
                }
            } else {
                if (argument == null) {
                    argument = new StringBuilder();
                }
                argument.append(c);
            }
        }
        if (argument != null) {
            arguments.add(argument.toString());
        }
        return arguments.toArray(new String[0]);
    }
}
