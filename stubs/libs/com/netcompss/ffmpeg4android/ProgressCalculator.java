// Stand-in for ffmpeg4android's ProgressCalculator (com.netcompss.ffmpeg4android), a native video
// library that is not served from a Maven repository. It reads the progress log an edit writes
// (vk.log): "Duration: HH:MM:SS.ss" once, "time=HH:MM:SS.ss" as it goes, and a last line holding
// "done" or "Error"; the progress is time/duration in percent (at most 99) until that last line
// (100). A log that stopped growing for a few seconds also counts as finished.
package com.netcompss.ffmpeg4android;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProgressCalculator {

    private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
    private static final long STALL_MS = 5000;

    private final File log;
    private long lastLength = -1;
    private long lastChange;

    public ProgressCalculator(String vkLogPath) {
        log = new File(vkLogPath);
        lastChange = System.currentTimeMillis();
    }

    /** Starts following a new run: the previous run's log is dropped. */
    public void initCalcParamsForNextInter() {
        log.delete();
        lastLength = -1;
        lastChange = System.currentTimeMillis();
    }

    /** 0 until the run reports its duration, then its progress in percent; 100 when it ended. */
    public int calcProgress() {
        long now = System.currentTimeMillis();
        long length = log.exists() ? log.length() : -1;
        if (length != lastLength) {
            lastLength = length;
            lastChange = now;
        } else if (now - lastChange > STALL_MS) {
            return 100;
        }
        if (length <= 0) {
            return 0;
        }
        String text;
        try {
            text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return 0;
        }
        if (text.contains("done") || text.contains("Error")) {
            return 100;
        }
        Matcher duration = DURATION.matcher(text);
        if (!duration.find()) {
            return 0;
        }
        double total = seconds(duration);
        double done = 0;
        Matcher time = TIME.matcher(text);
        while (time.find()) {
            done = seconds(time);
        }
        if (total <= 0) {
            return 0;
        }
        return (int) Math.min(99, done * 100 / total);
    }

    private static double seconds(Matcher m) {
        return Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60 + Double.parseDouble(m.group(3));
    }
}
