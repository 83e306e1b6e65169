/*
 * STAND-IN part of the dashcam (see DashcamStub): its TF card, a temporary folder of small real
 * media files it makes (JPEG photos and thumbnails with javax.imageio, H.264 MP4 clips with
 * jcodec), served over HTTP on 127.0.0.1 (com.sun.net.httpserver), and its JPEG preview frames.
 */
package com.torneren.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class DashcamMedia {
    public static final String MOVIE = "/DCIM/Movie";
    public static final String PHOTO = "/DCIM/Photo";
    public static final String SOS = "/DCIM/Emr";
    public static final String WONDERFUL = "/DCIM/Short";
    public static final String THUMB = "/DCIM/Thumb";
    private static final String[] FOLDERS = {MOVIE, PHOTO, SOS, WONDERFUL};

    private static byte[] clip;
    private static final byte[][] frames = new byte[10][];

    private final File cardDir;
    private final HttpServer http;
    private final Set<String> locked = ConcurrentHashMap.newKeySet();
    /**
     * File times are invented rather than taken from a capture moment. The clock starts an hour
     * before startup and moves 60 s for each new file, which sets both the file's name and its
     * modification time.
     */
    private long clock = System.currentTimeMillis() / 1000 - 3600;

    DashcamMedia() throws IOException {
        System.setProperty("java.awt.headless", "true");
        cardDir = Files.createTempDirectory("dashcam-card").toFile();
        addVideo(MOVIE, "F");
        addPhoto();
        locked.add(addVideo(SOS, "F"));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 8);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                serve(ex);
            }
        });
        http.start();
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    public File getCardDir() {
        return cardDir;
    }

    void stop() {
        http.stop(0);
        format();
        for (String folder : FOLDERS) {
            new File(cardDir, folder).delete();
        }
        new File(cardDir, THUMB).delete();
        new File(cardDir, "DCIM").delete();
        cardDir.delete();
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        File f = new File(cardDir, path);
        if (path.contains("..") || !f.isFile()) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] body = Files.readAllBytes(f.toPath());
        ex.getResponseHeaders().set("Content-Type", path.endsWith(".mp4") ? "video/mp4" : "image/jpeg");
        ex.sendResponseHeaders(200, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    /** The card's files, one a line: "path;size;time;locked;thumb" (X1File.parseFileList). */
    synchronized String fileList() {
        StringBuilder sb = new StringBuilder();
        for (String folder : FOLDERS) {
            File[] files = new File(cardDir, folder).listFiles();
            if (files == null) {
                continue;
            }
            for (File f : files) {
                String path = folder + "/" + f.getName();
                sb.append(path).append(';').append(f.length()).append(';').append(f.lastModified() / 1000)
                        .append(';').append(locked.contains(path) ? 1 : 0).append(';').append(thumbOf(path))
                        .append('\n');
            }
        }
        return sb.toString();
    }

    synchronized boolean delete(String path) {
        File f = new File(cardDir, path);
        if (path.contains("..") || !f.isFile()) {
            return false;
        }
        new File(cardDir, thumbOf(path)).delete();
        locked.remove(path);
        return f.delete();
    }

    synchronized boolean setLocked(String path, boolean lock) {
        if (!new File(cardDir, path).isFile()) {
            return false;
        }
        if (lock) {
            locked.add(path);
        } else {
            locked.remove(path);
        }
        return true;
    }

    /** A new short clip (and its back-camera twin); "front;back;thumb" as 41058 carries it. */
    synchronized String capture(boolean back) throws IOException {
        String front = addVideo(WONDERFUL, "F");
        String backPath = back ? addVideo(WONDERFUL, "B") : "";
        return front + ";" + backPath + ";" + thumbOf(front);
    }

    /** A new photo; returns its thumbnail path (45062). */
    synchronized String takePhoto() throws IOException {
        return thumbOf(addPhoto());
    }

    synchronized void format() {
        for (String folder : new String[]{MOVIE, PHOTO, SOS, WONDERFUL, THUMB}) {
            File[] files = new File(cardDir, folder).listFiles();
            if (files != null) {
                for (File f : files) {
                    f.delete();
                }
            }
        }
        locked.clear();
    }

    long usedBytes() {
        long n = 0;
        for (String folder : FOLDERS) {
            n += folderBytes(folder);
        }
        return n + folderBytes(THUMB);
    }

    long folderBytes(String folder) {
        long n = 0;
        File[] files = new File(cardDir, folder).listFiles();
        if (files != null) {
            for (File f : files) {
                n += f.length();
            }
        }
        return n;
    }

    static int toMb(long bytes) {
        return (int) ((bytes + (1 << 20) - 1) >> 20);
    }

    /** Preview frame i: a JPEG with a bar moving across. */
    byte[] previewFrame(int i) throws IOException {
        synchronized (frames) {
            // Preview frames are not camera pictures: there are ten synthetic images, picked by i
            // modulo 10 and cached, so frame 13 shows the same image as frame 3.
            int k = i % frames.length;
            if (frames[k] == null) {
                frames[k] = jpeg(320, 180, new Color(40, 90, 140), k * 30);
            }
            return frames[k];
        }
    }

    private String addVideo(String folder, String camera) throws IOException {
        String path = folder + "/" + nextName() + "_" + camera + ".mp4";
        // Every video, front or back camera, is the same one-second 160x96 clip made once by
        // clip(), unlike a camera's recordings, which differ.
        write(path, clip());
        write(thumbOf(path), jpeg(160, 90, new Color(120, 60, 30), 40));
        return path;
    }

    private String addPhoto() throws IOException {
        String path = PHOTO + "/" + nextName() + "_F.jpg";
        write(path, jpeg(640, 360, new Color(30, 120, 60), 200));
        write(thumbOf(path), jpeg(160, 90, new Color(30, 120, 60), 50));
        return path;
    }

    private static String thumbOf(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        return THUMB + "/" + name.substring(0, name.lastIndexOf('.')) + ".jpg";
    }

    private String nextName() {
        clock += 60;
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date(clock * 1000));
    }

    private void write(String path, byte[] data) throws IOException {
        File f = new File(cardDir, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        f.setLastModified(clock * 1000);
    }

    static byte[] jpeg(int w, int h, Color bg, int barX) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(bg);
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.fillRect(barX % w, h / 3, w / 10, h / 3);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    /** A one-second 160x96 H.264 MP4 (made once). */
    static synchronized byte[] clip() throws IOException {
        if (clip == null) {
            File tmp = File.createTempFile("clip", ".mp4");
            SequenceEncoder enc = SequenceEncoder.createSequenceEncoder(tmp, 10);
            for (int i = 0; i < 10; i++) {
                Picture pic = Picture.create(160, 96, ColorSpace.RGB);
                byte[] rgb = pic.getPlaneData(0);
                for (int y = 0; y < 96; y++) {
                    for (int x = 0; x < 160; x++) {
                        boolean bar = x >= i * 14 && x < i * 14 + 16;
                        int o = (y * 160 + x) * 3;
                        rgb[o] = (byte) ((bar ? 255 : 140) - 128);
                        rgb[o + 1] = (byte) ((bar ? 255 : 60) - 128);
                        rgb[o + 2] = (byte) ((bar ? 255 : 30) - 128);
                    }
                }
                enc.encodeNativeFrame(pic);
            }
            enc.finish();
            clip = Files.readAllBytes(tmp.toPath());
            tmp.delete();
        }
        return clip;
    }
}
