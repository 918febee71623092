/*
 * Drives the Recorder service under Robolectric as the app would. setUp makes the receiver look
 * initialized, points the Download folder at a temporary folder and collects the service's local
 * broadcasts. Each test then starts a recording, feeds fixes and datagrams through RecordExample's
 * helpers, stops it and inspects the .urw files, the job databases, the broadcasts, the
 * notification, the wake lock and the location listeners. Tests that send data keep the order
 * start, first fix, awaitWorker, since the worker starts on the first fix. tearDown stops a
 * recording still running, so no worker outlives its test.
 */
package com.renveren.ublox;

import static com.renveren.ublox.RecordExample.PORT;
import static com.renveren.ublox.RecordExample.awaitWorker;
import static com.renveren.ublox.RecordExample.device;
import static com.renveren.ublox.RecordExample.fix;
import static com.renveren.ublox.RecordExample.idle;
import static com.renveren.ublox.RecordExample.send;
import static com.renveren.ublox.RecordExample.start;
import static com.renveren.ublox.RecordExample.stopWith;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.support.v4.content.LocalBroadcastManager;

import com.renveren.mobilemapperfield.MapActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {

    /**
     * Fix times fed to the service; the rows of raw_sessions give them back as start and stop, and
     * a distinct T2 shows which fix set the stop.
     */
    private static final long T1 = 1700000000000L;
    private static final long T2 = T1 + 5000;

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every DATA_UPDATE and SESSION_CRITICAL_ERROR intent in arrival order; JUnit makes one
     * instance per test, so each test starts with an empty list.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver listener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Set by each test that starts the service, so tearDown has a recording to stop; it stays null
     * where no test assigns it.
     */
    private ServiceController<Recorder> service;

    @Before
    public void setUp() {
        device(storage.getRoot().toPath());
        IntentFilter filter = new IntentFilter(Recorder.DATA_UPDATE);
        filter.addAction(Recorder.SESSION_CRITICAL_ERROR);
        LocalBroadcastManager.getInstance(context).registerReceiver(listener, filter);
    }

    @After
    public void tearDown() throws Exception {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(listener);
        if (service != null) {
            // Runs the stop while empty datagrams keep arriving, as the receiver's stream would
            // during a stop.
            stopWith(service.get()::stopRecording);
        }
    }

    private File folder(String name) {
        return new File(storage.getRoot(), "Download/" + name);
    }

    /**
     * Expected file name: device id, today's date as yyMMdd and a two-digit index, so AB12 with
     * index 1 gives AB12, six date digits, then 01.urw.
     */
    private static String session(String deviceId, int index) {
        return String.format(Locale.US, "%s%s%02d.urw", deviceId, new SimpleDateFormat("yyMMdd", Locale.US).format(new Date()), index);
    }

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Reads a job's raw_sessions from the app's database folder, where a plain job name lands, as
     * "name.urw start stop" lines comparable to session() plus fix times; a null stop reads as the
     * text null.
     */
    private List<String> rows(String job) {
        List<String> rows = new ArrayList<>();
        SQLiteDatabase data = SQLiteDatabase.openDatabase(context.getDatabasePath(job).getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = data.rawQuery("SELECT name, start, stop FROM raw_sessions", null)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0) + ".urw " + cursor.getString(1) + " " + cursor.getString(2));
            }
        } finally {
            data.close();
        }
        return rows;
    }

    /**
     * Sends JOB_CHANGED as the app would and runs the main looper so the service handles it before
     * the next step.
     */
    private void jobChanged(String job) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(Recorder.JOB_CHANGED).putExtra(Recorder.JOB_NAME, job));
        idle();
    }

    /** Lets the main looper run until the worker has sent the given number of broadcasts. */
    private void awaitBroadcasts(int count) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds, and returns quietly on timeout, so
        // too few broadcasts fail the test's own assertions instead.
        for (int i = 0; i < 500 && broadcasts.size() < count; ++i) {
            Thread.sleep(10);
            idle();
        }
    }

    @Test
    public void startHoldsWakeLockShowsNotificationAndRequestsGps() {
        service = start("Site.job", "AB12");
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(R.drawable.urw, notification.icon);
        assertEquals(context.getString(R.string.recording), shadowOf(notification).getContentTitle().toString());
        assertEquals(context.getString(R.string.scanning), shadowOf(notification).getContentText().toString());
        // Exactly one GPS listener right after start, before any fix or worker.
        assertEquals(1, shadowOf(locationManager()).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
    }

    @Test
    public void withoutJobOrDeviceIdRecordsToRawDataAsNNNNAndLogsNoSession() throws Exception {
        // An empty job name and no device id: the file falls back to NNNN in Raw Data, and with no
        // job no database may be created.
        service = start("", null);
        fix(T1);
        stopWith(service::destroy);
        assertTrue(new File(folder("Raw Data"), session("NNNN", 0)).exists());
        assertEquals(0, context.databaseList().length);
    }

    @Test
    public void firstFixSendsTheConfigurationToTheReceiver() throws Exception {
        service = start("Site.job", "AB12");
        fix(T1);
        awaitWorker();
        List<String> sent = new ArrayList<>();
        // Only lines starting with write are commands; the stub's open and close lines are left
        // out.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PoGoPin")) {
            if (item.msg.startsWith("write")) {
                sent.add(item.msg);
            }
        }
        List<String> expected = new ArrayList<>();
        // Order matters, as list equality checks it: dynamic model, SBAS, four message rates in
        // classes 2 and 1, then the AID-HUI poll.
        for (byte[] command : Arrays.asList(Message.setDynamicMode(Message.DynModel.PORTABLE), Message.enableSbasCorrection(),
                Message.setMessageRate((byte) 2, (byte) 0x15, (byte) 1), Message.setMessageRate((byte) 2, (byte) 0x13, (byte) 1),
                Message.setMessageRate((byte) 1, (byte) 7, (byte) 1), Message.setMessageRate((byte) 1, (byte) 0x22, (byte) 1),
                Message.pollAidHui())) {
            // Same hex form as the stub's log, two upper-case digits per byte after the word
            // write.
            StringBuilder hex = new StringBuilder("write");
            for (byte b : command) {
                hex.append(String.format(" %02X", b));
            }
            expected.add(hex.toString());
        }
        assertEquals(expected, sent);
    }

    @Test
    public void everyByteOfEveryDatagramLandsInTheFile() throws Exception {
        service = start("Site.job", "AB12");
        fix(T1);
        awaitWorker();
        // Thirty bytes of 0xB5, the first UBX sync char; the file must still hold them byte for
        // byte.
        byte[] first = new byte[30];
        Arrays.fill(first, (byte) 0xB5);
        send(first);
        send(new byte[] {1, 2, 3, 4, 5});
        // Two datagrams must give two DATA_UPDATE broadcasts, one each.
        awaitBroadcasts(2);
        stopWith(service::destroy);
        byte[] expected = Arrays.copyOf(first, 35);
        System.arraycopy(new byte[] {1, 2, 3, 4, 5}, 0, expected, 30, 5);
        assertArrayEquals(expected, Files.readAllBytes(new File(folder("Site"), session("AB12", 0)).toPath()));
        assertEquals(2, broadcasts.size());
        // RAW_DATA_CHUNK is each datagram's size and READ_RAW_DATA the running total: 30, then 30
        // + 5 = 35; TIME carries the last fix, T1.
        assertEquals(30, broadcasts.get(0).getIntExtra(Recorder.RAW_DATA_CHUNK, 0));
        assertEquals(30, broadcasts.get(0).getIntExtra(Recorder.READ_RAW_DATA, 0));
        assertEquals(5, broadcasts.get(1).getIntExtra(Recorder.RAW_DATA_CHUNK, 0));
        assertEquals(35, broadcasts.get(1).getIntExtra(Recorder.READ_RAW_DATA, 0));
        assertEquals(T1, broadcasts.get(1).getLongExtra(Recorder.TIME, 0));
    }

    @Test
    public void sessionTakesTheNextFreeIndexAndIsLoggedInTheJob() throws Exception {
        // Index 00 is already taken by a file, so the new session must take 01.
        assertTrue(folder("Site").mkdirs() && new File(folder("Site"), session("AB12", 0)).createNewFile());
        service = start("Site.job", "AB12");
        fix(T1);
        awaitWorker();
        // The second fix sets the row's stop to T2 while its start stays T1.
        fix(T2);
        stopWith(service::destroy);
        assertTrue(new File(folder("Site"), session("AB12", 1)).exists());
        assertEquals(Arrays.asList(session("AB12", 1) + " " + T1 + " " + T2), rows("Site.job"));
    }

    @Test
    public void jobChangeStartsASessionInTheNewJob() throws Exception {
        service = start("Site.job", "AB12");
        fix(T1);
        awaitWorker();
        // The empty job moves recording to Raw Data; Other.job sent twice must give Other a single
        // file, so a repeated job change starts no further session.
        jobChanged("");
        jobChanged("Other.job");
        jobChanged("Other.job");
        fix(T2);
        stopWith(service::destroy);
        assertTrue(new File(folder("Raw Data"), session("AB12", 0)).exists());
        // Site.job ends with two rows, one more than the first session alone.
        assertEquals(2, rows("Site.job").size());
        assertArrayEquals(new String[] {session("AB12", 0)}, folder("Other").list());
        // The session in Other.job starts at T1, the last fix before the change, and stops at T2.
        assertEquals(Arrays.asList(session("AB12", 0) + " " + T1 + " " + T2), rows("Other.job"));
    }

    @Test
    public void stopEndsTheWorkerAndReleasesWhatStartTook() throws Exception {
        service = start("Site.job", "AB12");
        fix(T1);
        awaitWorker();
        // No datagram arrives during the stop: the worker, waiting in receive, ends all the same.
        service.destroy();
        idle();
        assertFalse(service.get().isRawRecordActive());
        // With a single fix, start and stop are both T1.
        assertEquals(Arrays.asList(session("AB12", 0) + " " + T1 + " " + T1), rows("Site.job"));
        // No datagram arrived, so no DATA_UPDATE may have been sent.
        assertTrue(broadcasts.isEmpty());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void portTakenIsACriticalErrorThatStopsTheRecording() throws Exception {
        // Holding PORT on localhost keeps the worker from binding it; the socket closes only after
        // the error broadcast has come in.
        try (DatagramSocket taken = new DatagramSocket(PORT, InetAddress.getByName("localhost"))) {
            service = start("Site.job", "AB12");
            fix(T1);
            awaitBroadcasts(1);
        }
        // The first broadcast must be the error, and everything start took is given back as after
        // a normal stop.
        assertEquals(Recorder.SESSION_CRITICAL_ERROR, broadcasts.get(0).getAction());
        assertFalse(service.get().isRawRecordActive());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void boundClientStartsAndStopsARecording() throws Exception {
        // Built without onStartCommand, so no extras arrive and startRecording alone starts the
        // recording.
        service = Robolectric.buildService(Recorder.class).create();
        Recorder recorder = ((Recorder.LocalBinder) service.get().onBind(new Intent())).getLocalService();
        recorder.startRecording("Site.job", "Site");
        fix(T1);
        awaitWorker();
        assertTrue(recorder.isRawRecordActive());
        stopWith(recorder::stopRecording);
        assertFalse(recorder.isRawRecordActive());
        // No device id is given anywhere, so the file in Site is named with NNNN.
        assertTrue(new File(folder("Site"), session("NNNN", 0)).exists());
    }

    @Test
    public void notificationTapOpensTheMap() {
        service = start("Site.job", "AB12");
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        Intent[] opened = shadowOf(notification.contentIntent).getSavedIntents();
        // The last saved intent is the one at the top, which must open MapActivity.
        assertEquals(MapActivity.class.getName(), opened[opened.length - 1].getComponent().getClassName());
    }

    @Test
    public void publicHelpersNameFilesInTheDownloadFolder() throws Exception {
        // Compared with the canonical path, so getRawDataPath must return one.
        String site = folder("Site").getCanonicalPath() + File.separator;
        assertEquals(site + "AB1200.urw", Recorder.getRawDataPath("Site", "AB1200"));
        // getRawDataPath must also create the folder.
        assertTrue(new File(site).isDirectory());
        assertTrue(Recorder.isDeviceSupported());
        // A plain file named Blocked makes Blocked/Site impossible; reaching the AssertionError
        // means getRawDataFolder returned instead of throwing.
        assertTrue(folder("Blocked").createNewFile());
        try {
            Recorder.getRawDataFolder("Blocked/Site");
            throw new AssertionError("a folder under a file was made");
        } catch (FileNotFoundException e) {
            // No folder can stand under a file.
        }
    }
}
