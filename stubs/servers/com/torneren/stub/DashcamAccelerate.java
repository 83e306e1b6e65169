/*
 * STAND-IN part of the dashcam (see DashcamStub): the acceleration test run and its file.
 */
package com.torneren.stub;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Locale;

/**
 * The dashcam stand-in's 0–100 km/h test (see {@link DashcamStub}): asked with 41074 = 3, it
 * resets the app's display (41075 "0,0"), pushes the run's OBD readings (41076) and G-sensor
 * values (41083), writes the run file (a JSON array of samples: type 0 speed "vss" km/h, type 1
 * G-sensor "z" m/s², "time" in ms) to the card and ends with 41075 "1,&lt;ms&gt;,&lt;file path&gt;", the
 * time being that of the first sample at 100 km/h. 41074 = 0 ends the run unfinished.
 */
final class DashcamAccelerate {

    static final String RUN_FILE = "/DCIM/Acc/100KMAcc.obd";
    /** The run's length, ms (its samples pass 100 km/h before it ends). */
    static final long RUN_MILLIS = 5200;
    private static final int STEPS = 26;

    private DashcamAccelerate() {
    }

    /** Starts a run; interrupting the thread returned ends it without a result. */
    static Thread start(final DashcamStub stub, final DashcamStub.Client client) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    runTest(stub, client);
                } catch (IOException | InterruptedException ignored) {
                }
            }
        }, "dashcam-accelerate");
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static void runTest(DashcamStub stub, DashcamStub.Client client) throws IOException, InterruptedException {
        client.send(41075, "0,0".getBytes(DashcamStub.UTF8));
        StringBuilder samples = new StringBuilder("[");
        long reached = -1;
        for (int i = 0; i <= STEPS; i++) {
            long time = RUN_MILLIS * i / STEPS;
            // Speed here is computed rather than read from a car. Each step is 200 ms and adds 4
            // km/h, so 100 km/h is first reached at step 25 (5000 ms). Each step sleeps only 20
            // ms, so a whole run takes about half a second of wall time, not 5.2 s.
            int speed = (int) (time * 104 / RUN_MILLIS);
            if (reached < 0 && speed >= 100) {
                reached = time;
            }
            String z = String.format(Locale.US, "%.2f", -4.9 + i * 0.1);
            client.send(41076, DashcamStub.obdReadings(speed, 1500 + speed * 40));
            client.send(41083, ("{\"dx\":\"0.4\",\"dz\":\"" + z + "\"}").getBytes(DashcamStub.UTF8));
            samples.append(i == 0 ? "" : ",").append("{\"time\":\"").append(time).append("\",\"type\":0,\"vss\":\"")
                    .append(speed).append("\"},{\"time\":\"").append(time).append("\",\"type\":1,\"z\":\"").append(z).append("\"}");
            Thread.sleep(20);
        }
        if (Thread.currentThread().isInterrupted()) {
            return;
        }
        File file = new File(stub.getCardDir(), RUN_FILE);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), samples.append("]").toString().getBytes(DashcamStub.UTF8));
        client.send(41075, ("1," + reached + "," + RUN_FILE).getBytes(DashcamStub.UTF8));
    }
}
