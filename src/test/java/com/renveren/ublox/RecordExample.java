package com.renveren.ublox;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.PortUnreachableException;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * The start: does the host's part around Recorder, as the app and the device would. Run it with
 * mvn test -Dtest=RecordExample -Djob=JOB -Ddevice=ID -Dinput=FILE; it prints the .urw file written.
 * Its helpers serve the tests too.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordExample {

    /**
     * The tests send the stream here on localhost and expect the worker to listen on this port.
     */
    static final int PORT = 46434;

    /** The receiver is initialized and the Download folder stands at the given path. */
    static void device(Path storage) {
        Context context = RuntimeEnvironment.getApplication();
        Settings.System.putInt(context.getContentResolver(), "ublox_gps_initialized", 1);
        // Recorder's folders then resolve to <storage>/Download/<name>.
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
    }

    static ServiceController<Recorder> start(String job, String deviceId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Recorder.class);
        intent.putExtra(Recorder.JOB_NAME, job);
        if (deviceId != null) {
            intent.putExtra(Recorder.DEVICE_ID, deviceId);
        }
        // Flags 0, start id 1, as the system would pass for a first start.
        return Robolectric.buildService(Recorder.class, intent).create().startCommand(0, 1);
    }

    /** Delivers one GPS fix; the worker starts on the first. */
    static void fix(long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setTime(time);
        Context context = RuntimeEnvironment.getApplication();
        // The location is delivered through the main looper, so the idle() that follows is what
        // hands it to Recorder.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends one datagram of the receiver's stream. */
    static void send(byte[] data) throws IOException {
        // Each datagram gets its own socket, closed after the send.
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("localhost"), PORT));
        }
    }

    /** Waits until the worker listens: an empty datagram, which it skips, is no longer refused. */
    static void awaitWorker() throws Exception {
        try (DatagramSocket probe = new DatagramSocket()) {
            // On a connected UDP socket, a refusal of one send surfaces as
            // PortUnreachableException on a later call. An unconnected socket would not report it.
            probe.connect(InetAddress.getByName("localhost"), PORT);
            probe.setSoTimeout(200);
            for (int i = 0; i < 100; ++i) {
                try {
                    probe.send(new DatagramPacket(new byte[0], 0));
                    // Nothing ever replies, so a timeout means the datagram was not refused.
                    probe.receive(new DatagramPacket(new byte[1], 1));
                } catch (PortUnreachableException e) {
                    // Worst case is roughly 100 tries at 50 ms each, about 5 s, before the
                    // AssertionError.
                    Thread.sleep(50);
                } catch (SocketTimeoutException e) {
                    return;
                }
            }
        }
        throw new AssertionError("the worker does not listen on " + PORT);
    }

    /** Runs a stop while empty datagrams arrive, as the receiver's stream goes on during a stop. */
    static void stopWith(Runnable stop) throws InterruptedException {
        // Sends an empty datagram every 20 ms until interrupted. An interrupted sleep or a failed
        // send ends the loop.
        Thread stream = new Thread(() -> {
            try {
                while (!Thread.interrupted()) {
                    send(new byte[0]);
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException e) {
                // The stop is over.
            }
        });
        stream.start();
        try {
            stop.run();
        } finally {
            stream.interrupt();
            stream.join();
        }
        // Runs the broadcasts and callbacks posted during the stop.
        idle();
    }

    @Test
    public void record() throws Exception {
        Path storage = Paths.get("target", "storage").toAbsolutePath();
        device(storage);
        // A property that is not given is null. A null device leaves DEVICE_ID out of the intent.
        ServiceController<Recorder> service = start(System.getProperty("job"), System.getProperty("device"));
        fix(System.currentTimeMillis());
        // Data sent before the worker listens would be refused and lost.
        awaitWorker();
        byte[] stream = Files.readAllBytes(Paths.get(System.getProperty("input")));
        // The stream is sent in 1024-byte datagrams, the last one shorter: 2500 bytes go as 1024,
        // 1024 and 452.
        for (int i = 0; i < stream.length; i += 1024) {
            send(Arrays.copyOfRange(stream, i, Math.min(stream.length, i + 1024)));
        }
        stopWith(service::destroy);
        try (Stream<Path> files = Files.walk(storage)) {
            // This picks the newest .urw file; get() throws when none was written.
            System.out.println(files.filter(file -> file.toString().endsWith(".urw"))
                    .max(Comparator.comparing(file -> file.toFile().lastModified())).get());
        }
    }
}
