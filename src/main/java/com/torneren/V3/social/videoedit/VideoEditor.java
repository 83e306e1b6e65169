/*
 * Edits MP4 files with mp4parser by regrouping the samples already in them. Each public edit
 * builds a Movie from src and takes its length as the longest track. It logs a "Duration:" line,
 * builds a new Movie from chosen or clipped tracks, and writes it to a fresh file in the given
 * folder. It then logs one "time=" line at the full length. A failure logs "Error:" and returns
 * null. Times become sample positions through sampleAt (time to sample index) and syncBefore (time
 * to the preceding key frame). Both walk the sample durations in the track's timescale.
 */
package com.torneren.V3.social.videoedit;

import com.torneren.V3.TornerenApplication;

import org.mp4parser.Container;
import org.mp4parser.muxer.FileDataSourceImpl;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.mp4parser.muxer.tracks.AACTrackImpl;
import org.mp4parser.muxer.tracks.AppendTrack;
import org.mp4parser.muxer.tracks.ClippedTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The video editor's edits on MP4 files, done in Java with mp4parser (no re-encoding): keep or cut
 * out a range (cut at the video's key frames), put a background track (AAC) in place of the
 * sound, drop the sound, and write the file to publish. Each edit writes a new file into the
 * given folder and returns its path, or null when it failed; it reports its progress in the
 * files folder's "vk.log" (see ProgressCalculator), the last edit (writeForPublish) ending it.
 */
public final class VideoEditor {

    /**
     * Matched against Track.getHandler(). Any track with another handler type, sound included,
     * counts as non-video.
     */
    private static final String VIDEO = "vide";

    private VideoEditor() {
    }

    /**
     * Keeps [startSec, endSec] (keepRange) or cuts it out and joins the rest. The start of each
     * kept part moves back to the key frame before it.
     *
     * @throws IllegalArgumentException when the range is empty or outside the video
     */
    public static String clip(String workDir, String src, double startSec, double endSec, Boolean keepRange) {
        // Checked before the file is opened, so a bad range throws instead of returning null. Only
        // IOException is caught below, so the IllegalArgumentException for a start past the end
        // also reaches the caller.
        if (startSec < 0 || endSec <= startSec) {
            throw new IllegalArgumentException("Bad range " + startSec + "-" + endSec);
        }
        try {
            Movie movie = MovieCreator.build(src);
            double total = durationSec(movie);
            // An endSec past the end is accepted, because sampleAt then returns the track's sample
            // count.
            if (startSec >= total) {
                throw new IllegalArgumentException("Range after the end: " + startSec);
            }
            log().begin(total);
            List<Track> videos = videoTracks(movie);
            // Only the first video track decides where key frames are. With no video track, the
            // requested times are used unchanged.
            Track video = videos.isEmpty() ? null : videos.get(0);
            List<Track> tracks = new ArrayList<>();
            for (Track track : movie.getTracks()) {
                if (keepRange) {
                    // Every track starts at the video's key frame time, so sound and video start
                    // together. Example: key frames at 0 s and 2 s with startSec 3.5 gives from =
                    // 2.0 for every track.
                    double from = video == null ? startSec : syncBefore(video, startSec);
                    long first = sampleAt(track, from);
                    // endSec is not moved to a key frame. The kept part ends at the first sample
                    // at or after endSec, excluding that sample.
                    long last = sampleAt(track, endSec);
                    // A track with nothing in the range (a short sound) is left out.
                    if (last > first) {
                        tracks.add(new ClippedTrack(track, first, last));
                    }
                } else {
                    // The second part resumes at the key frame before endSec, so it starts on a
                    // key frame and part of the cut range stays in. Example: cutting 4–7 s with
                    // key frames at 0 s and 5 s keeps 0–4 s and 5 s to the end.
                    double resume = video == null ? endSec : syncBefore(video, endSec);
                    // Samples [0, cut) are the part before the range.
                    long cut = sampleAt(track, startSec);
                    long rest = sampleAt(track, resume);
                    long count = track.getSamples().size();
                    // Both sides non-empty: they are appended. Only the head: the range runs to
                    // the end. Only the tail: the range starts at 0. Neither: the track is
                    // dropped.
                    if (cut > 0 && rest < count) {
                        tracks.add(new AppendTrack(new ClippedTrack(track, 0, cut), new ClippedTrack(track, rest, count)));
                    } else if (cut > 0) {
                        tracks.add(new ClippedTrack(track, 0, cut));
                    } else if (rest < count) {
                        tracks.add(new ClippedTrack(track, rest, count));
                    }
                }
            }
            String out = write(workDir, "clip-", movieOf(tracks));
            // Only one time= line per edit, written at the full length after the file is done.
            // Nothing is logged in between.
            log().time(total);
            return out;
        } catch (IOException e) {
            log().error(e);
            return null;
        }
    }

    /** Replaces the sound with the background track (a raw ADTS AAC resource), as long as the video. */
    public static String addMusic(String dir, String src, int musicResId) {
        try {
            Movie movie = MovieCreator.build(src);
            double total = durationSec(movie);
            log().begin(total);
            // copyRaw keeps the copied resource in dir under its id, so later calls reuse it.
            File music = copyRaw(dir, musicResId);
            Track track = new AACTrackImpl(new FileDataSourceImpl(music));
            double musicSec = (double) track.getDuration() / track.getTrackMetaData().getTimescale();
            List<Track> loops = new ArrayList<>();
            // Appends the same track until the video is covered. Example: a 25 s video with 10 s
            // music adds it at covered 0, 10 and 20, giving 30 s to clip. The musicSec > 0 test
            // keeps an empty track from looping forever.
            for (double covered = 0; covered < total && musicSec > 0; covered += musicSec) {
                loops.add(track);
            }
            Track sound = loops.size() > 1 ? new AppendTrack(loops.toArray(new Track[0])) : track;
            // Cut at the first sample at or after the video's length. Math.max keeps at least one
            // sample even when the video length is 0.
            sound = new ClippedTrack(sound, 0, Math.max(1, sampleAt(sound, total)));
            List<Track> tracks = videoTracks(movie);
            tracks.add(sound);
            String out = write(dir, "music-", movieOf(tracks));
            log().time(total);
            return out;
        } catch (IOException | RuntimeException e) {
            log().error(e);
            return null;
        }
    }

    /** Drops the sound. */
    public static String mute(String dir, String src) {
        try {
            Movie movie = MovieCreator.build(src);
            double total = durationSec(movie);
            log().begin(total);
            // Keeps only the video tracks; every other track is left out.
            String out = write(dir, "mute-", movieOf(videoTracks(movie)));
            log().time(total);
            return out;
        } catch (IOException e) {
            log().error(e);
            return null;
        }
    }

    /** Writes the file to publish; ends the progress log. */
    public static File writeForPublish(String dir, String src) {
        try {
            Movie movie = MovieCreator.build(src);
            double total = durationSec(movie);
            log().begin(total);
            // The source movie is written as it is, with no tracks changed.
            String out = write(dir, "social-", movie);
            log().time(total);
            // Only this edit writes the "edit done" line.
            log().done();
            return new File(out);
        } catch (IOException e) {
            log().error(e);
            return null;
        }
    }

    /** The length of the video at path in milliseconds, 0 when it is no MP4 video. */
    public static long durationMs(String path) {
        try {
            // Seconds times 1000, truncated; 12.3456 s gives 12345 ms. Any parse failure gives 0.
            return (long) (durationSec(MovieCreator.build(path)) * 1000);
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    /** A movie of these tracks, each with its own track id. */
    private static Movie movieOf(List<Track> tracks) {
        Movie movie = new Movie();
        for (Track track : tracks) {
            movie.addTrack(track);
        }
        return movie;
    }

    /**
     * The longest track decides. Each track's length is its duration divided by its timescale, so
     * a 10 s video track with a 10.2 s sound track gives 10.2.
     */
    private static double durationSec(Movie movie) {
        double longest = 0;
        for (Track track : movie.getTracks()) {
            longest = Math.max(longest, (double) track.getDuration() / track.getTrackMetaData().getTimescale());
        }
        return longest;
    }

    private static List<Track> videoTracks(Movie movie) {
        List<Track> tracks = new ArrayList<>();
        for (Track track : movie.getTracks()) {
            if (VIDEO.equals(track.getHandler())) {
                tracks.add(track);
            }
        }
        return tracks;
    }

    /** The index of the first sample starting at or after sec (the sample count past the end). */
    private static long sampleAt(Track track, double sec) {
        long[] durations = track.getSampleDurations();
        double timescale = track.getTrackMetaData().getTimescale();
        double time = 0;
        // Walks the cumulative start times and returns the first index whose start reaches sec.
        // The 1e-6 allowance absorbs rounding in the sums. Example: 1000-unit samples at timescale
        // 30000 with sec 0.1 have starts 0, 0.033, 0.067 and 0.1, so the result is 3.
        for (int i = 0; i < durations.length; i++) {
            if (time >= sec - 1e-6) {
                return i;
            }
            time += durations[i] / timescale;
        }
        // When sec lies after the last start, the count is returned; callers use it as an
        // exclusive end.
        return durations.length;
    }

    /** The time of the last key frame at or before sec. */
    private static double syncBefore(Track track, double sec) {
        long[] sync = track.getSyncSamples();
        long[] durations = track.getSampleDurations();
        double timescale = track.getTrackMetaData().getTimescale();
        // With no key-frame table, sec is returned unchanged.
        if (sync == null || sync.length == 0) {
            return sec;
        }
        // Starts at 0, so if no key frame is found at or before sec, the track start is used.
        double best = 0;
        double time = 0;
        int next = 0;
        // Stops once a sample starts after sec. next only moves forward, so sync must be in
        // ascending order.
        for (int i = 0; i < durations.length && time <= sec + 1e-6; i++) {
            // Sync sample numbers start at 1.
            while (next < sync.length && sync[next] < i + 1) {
                next++;
            }
            // Example: sync {1, 61} with 1/30 s samples and sec 3.0. Index 60 (number 61) starts
            // at 2.0, so best becomes 2.0.
            if (next < sync.length && sync[next] == i + 1) {
                best = time;
            }
            time += durations[i] / timescale;
        }
        return best;
    }

    private static String write(String dir, String prefix, Movie movie) throws IOException {
        File folder = new File(dir);
        folder.mkdirs();
        // Each result gets a new name from the prefix and the current time in milliseconds, so the
        // source file is not written to.
        File out = new File(folder, prefix + System.currentTimeMillis() + ".mp4");
        // The whole container is built before the output file is opened.
        Container container = new DefaultMp4Builder().build(movie);
        FileOutputStream stream = new FileOutputStream(out);
        try {
            container.writeContainer(stream.getChannel());
        } finally {
            // Closed even when writing fails; the IOException then goes to the edit's catch.
            stream.close();
        }
        return out.getAbsolutePath();
    }

    private static File copyRaw(String dir, int resId) throws IOException {
        File folder = new File(dir);
        folder.mkdirs();
        File file = new File(folder, "bgm-" + resId + ".aac");
        // An existing non-empty copy is reused. An empty file is copied again.
        if (file.exists() && file.length() > 0) {
            return file;
        }
        InputStream in = TornerenApplication.getInstance().getResources().openRawResource(resId);
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
        return file;
    }

    private static ProgressLog log() {
        // A new ProgressLog on each call. It holds nothing but the path, so all progress state
        // lives in the file.
        return new ProgressLog(new File(TornerenApplication.getInstance().getFilesDir(), "vk.log"));
    }

    /** Appends ffmpeg-style progress lines to vk.log. */
    private static final class ProgressLog {
        private final File file;

        ProgressLog(File file) {
            this.file = file;
        }

        void begin(double totalSec) {
            append("Duration: " + clock(totalSec) + "\n");
        }

        void time(double sec) {
            append("time=" + clock(sec) + "\n");
        }

        void done() {
            append("edit done\n");
        }

        void error(Exception e) {
            append("Error: " + e + "\n");
        }

        private static String clock(double sec) {
            int whole = (int) sec;
            // Hours, minutes and seconds with two decimals; 3725.5 s becomes 01:02:05.50.
            // Locale.US keeps the decimal point a dot.
            return String.format(Locale.US, "%02d:%02d:%05.2f", whole / 3600, whole / 60 % 60, sec % 60);
        }

        private synchronized void append(String line) {
            try {
                // Opened in append mode and closed after every line, so earlier lines are kept.
                Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
                writer.write(line);
                writer.close();
            } catch (IOException ignored) {
                // Progress is only shown; the edit goes on without it.
            }
        }
    }
}
