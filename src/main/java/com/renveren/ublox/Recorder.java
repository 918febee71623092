/*
 * Records raw GNSS receiver output to files while the service runs in the foreground.
 * onStartCommand calls startRecording, which takes a wake lock, registers a RawSessionEvent
 * receiver for local broadcasts, asks for GPS fixes and shows a notification. The first fix, once
 * the system setting ublox_gps_initialized is 1, starts a Worker thread. The Worker configures the
 * receiver through PoGoPin, opens a numbered session file and appends each UDP datagram from
 * localhost port 46434 to it, broadcasting progress and session status. RawSessionEvent records
 * those sessions in a GisData job, switches folders on job change and stops recording on a
 * critical error.
 */
package com.renveren.ublox;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.PoGoPin;

import com.renveren.mobilemapperfield.GisData;
import com.renveren.mobilemapperfield.MapActivity;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Recorder extends Service {

    /**
     * Actions of local broadcasts: the worker sends DATA_UPDATE, NEW_SESSION, SESSION_STOPPED and
     * SESSION_CRITICAL_ERROR, while JOB_CHANGED is only listened for here.
     */
    public static final String DATA_UPDATE = "com.renveren.raw_data_service.data_update";
    public static final String JOB_CHANGED = "com.renveren.raw_data_service.new_job";
    public static final String SESSION_STOPPED = "com.renveren.raw_data_service.session_stopped";
    public static final String NEW_SESSION = "com.spectrapreicison.raw_data_service.new_session";
    public static final String SESSION_CRITICAL_ERROR = "com.com.renveren.raw_data_service.session_error";

    public static final String COMMAND = "com.renveren.ublox.command";
    /**
     * Intent extra holding the job path; its full value is opened as the GisData job, and its base
     * name without extension names the raw data folder.
     */
    public static final String JOB_NAME = "com.renveren.ublox.job_name";

    /**
     * Extra keys: the two raw data counts go with DATA_UPDATE, and the session name and fix time
     * go with status broadcasts.
     */
    public static final String READ_RAW_DATA = "readRawData";
    public static final String RAW_DATA_CHUNK = "rawDataChunk";
    public static final String SESSION_NAME = "sessionName";
    public static final String TIME = "time";
    public static final String X = "x";
    public static final String Y = "y";
    public static final String DEVICE_ID = "deviceID";

    private static final String DEFAULT_JOB_NAME = "Raw Data";

    /**
     * Notification id given to startForeground, so the same notification is replaced and removed
     * by stopForeground.
     */
    private final int RECORDING_NOTIFY = 2;
    private final String TAG = "RawRecorder";

    private BroadcastReceiver mEventHandler;
    private final IBinder mBinder;
    private String mRawDataSessionName;
    private Locationer mLocationListener;
    /**
     * Time of the latest GPS fix in milliseconds, written by the location callback and read by the
     * worker thread, both under the lock on SESSION_NAME.
     */
    private Long mLocationTime;
    /**
     * Stays null until a fix starts a worker; startRecording resets it to null when the old worker
     * has ended, so the next fix can start another.
     */
    private Worker mWorker;
    private String mRawFolder;
    private PowerManager.WakeLock mWakeLock;

    /**
     * Prefix of every session file name until an intent supplies DEVICE_ID.
     */
    private String mDeviceID;

    /**
     * Keeps activateForeground from building a second notification until stopRecording clears it.
     */
    private boolean mIsForeground;

    public Recorder() {
        mDeviceID = "NNNN";
        mIsForeground = false;
        mBinder = new LocalBinder();
    }

    /**
     * Shows the recording notification once; tapping it opens MapActivity with its parent stack,
     * and FLAG_UPDATE_CURRENT reuses any pending intent already made for request code 0.
     */
    private void activateForeground() {
        if (!mIsForeground) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.urw)
                .setContentTitle(getString(R.string.recording))
                .setContentText(getString(R.string.scanning));

            Intent intent = new Intent(this, MapActivity.class);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(MapActivity.class);
            stackBuilder.addNextIntent(intent);
            PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);

            startForeground(RECORDING_NOTIFY, builder.build());
            mIsForeground = true;
        }
    }

    /**
     * Reads the fix time under the same lock setLocationTime takes.
     */
    private long getLocationTime() {
        synchronized (SESSION_NAME) {
            return mLocationTime;
        }
    }

    public class LocalBinder extends Binder {
        public Recorder getLocalService() {
            return Recorder.this;
        }
    }

    /**
     * Adds the raw data extension, so "abc" becomes "abc.urw".
     */
    public static String getRawDataFilename(String path) {
        return path + ".urw";
    }

    /**
     * Reduces the job path to a folder name by cutting the last extension: "Survey.job" gives
     * "Survey", ".hidden" stays whole since its dot is at index 0, and null or empty gives "Raw
     * Data".
     */
    private String getRawDataFolder(Intent intent) {
        String jobName = intent.getStringExtra(JOB_NAME);
        if (jobName == null || jobName.isEmpty()) {
            jobName = DEFAULT_JOB_NAME;
        } else {
            int extensionIndex = jobName.lastIndexOf(".");
            if (extensionIndex > 0) {
                jobName = jobName.substring(0, extensionIndex);
            }
        }
        return jobName;
    }

    /**
     * Returns the canonical public Downloads path with folderName and a trailing separator
     * appended, creating the folders as needed; when the folder neither exists nor can be made it
     * throws FileNotFoundException.
     */
    public static String getRawDataFolder(String folderName) throws IOException {
        File rawDataFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        String result = rawDataFolder.getCanonicalPath();
        if (!result.endsWith(File.separator)) {
            result += File.separator;
        }
        result += folderName + File.separator;
        rawDataFolder = new File(result);
        if (rawDataFolder.exists() || rawDataFolder.mkdirs()) {
            return result;
        }
        throw new FileNotFoundException();
    }

    /**
     * Full file path, such as Downloads/Survey/abc.urw for folder "Survey" and file "abc".
     */
    public static String getRawDataPath(String folderName, String fileName) throws IOException {
        return getRawDataFolder(folderName) + getRawDataFilename(fileName);
    }

    /**
     * A missing native library gives UnsatisfiedLinkError and a PoGoPin without exist() gives
     * NoSuchMethodError; both count as an unsupported device.
     */
    public static boolean isDeviceSupported() {
        try {
            return PoGoPin.exist() == 1;
        } catch(UnsatisfiedLinkError e) {
            return false;
        } catch (NoSuchMethodError e) {
            return false;
        }
    }

    public boolean isRawRecordActive() {
        return mWorker != null && mWorker.isAlive();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate() {
        // Releases a wake lock still held before a new one replaces the field.
        if (mWakeLock != null && mWakeLock.isHeld())
            mWakeLock.release();
        PowerManager powerMan = (PowerManager)getSystemService(Context.POWER_SERVICE);
        mWakeLock = powerMan.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Recorder");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopRecording();
    }

    /**
     * START_STICKY lets the system restart the service with a null intent, in which case nothing
     * is started here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // The device id becomes the prefix of every session file name; without the extra the
            // service keeps the id it has.
            if (intent.hasExtra(DEVICE_ID))
                mDeviceID = intent.getStringExtra(DEVICE_ID);
            startRecording(intent.getStringExtra(JOB_NAME), getRawDataFolder(intent));
        }
        return START_STICKY;
    }

    /**
     * Does nothing while a worker thread is alive; the receiver and location listener are created
     * only when absent, so jobName matters only when the receiver is first built.
     */
    public void startRecording(String jobName, String rawFolder) {
        if (mWorker != null && mWorker.isAlive())
            return;

        // Drops an ended worker so that Locationer starts a fresh one on the next fix.
        mWorker = null;
        if (mWakeLock != null && !mWakeLock.isHeld())
            mWakeLock.acquire();
        mRawFolder = rawFolder;
        if (mEventHandler == null) {
            mEventHandler = new RawSessionEvent(jobName, this);
            IntentFilter intentFilter = new IntentFilter(JOB_CHANGED);
            intentFilter.addAction(NEW_SESSION);
            intentFilter.addAction(SESSION_STOPPED);
            intentFilter.addAction(SESSION_CRITICAL_ERROR);
            LocalBroadcastManager.getInstance(this).registerReceiver(mEventHandler, intentFilter);
        }
        if (mLocationListener == null) {
            LocationManager locationMan = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            mLocationListener = new Locationer();
            @SuppressWarnings("ResourceType") String provider = LocationManager.GPS_PROVIDER;
            // Zero minimum time and distance ask for every fix, and each fix refreshes the stored
            // fix time.
            locationMan.requestLocationUpdates(provider, 0, 0, mLocationListener);
        }
        activateForeground();
    }

    /**
     * Stops the worker first, waiting up to five seconds, then releases the wake lock, the
     * notification, the receiver and the GPS listener.
     */
    public void stopRecording() {
        stopWorker();
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        stopForeground(true);
        mIsForeground = false;
        if (mEventHandler != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mEventHandler);
            mEventHandler = null;
        }
        if (mLocationListener != null) {
            LocationManager locationMan = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            locationMan.removeUpdates(mLocationListener);
            mLocationListener = null;
        }
    }

    private void setLocationTime(Location location) {
        synchronized (SESSION_NAME) {
            mLocationTime = location.getTime();
        }
    }

    /**
     * Interrupts the thread, closes its socket and waits at most 5000 ms, so the thread may still
     * be running when this returns.
     */
    private void stopWorker() {
        if (mWorker != null && mWorker.isAlive()) {
            mWorker.interrupt();
            // Closing the socket ends a receive that waits for a datagram, which an interrupt does not.
            mWorker.close(mWorker.mSocket);
            try {
                mWorker.join(5000);
            } catch (InterruptedException e) {
                // Ignore
            }
        }
    }

    /**
     * Starts recording from a GPS fix rather than from startRecording; the setting lookup yields 0
     * when it is missing, so no worker starts until it reads 1.
     */
    private class Locationer implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            setLocationTime(location);
            boolean gpsIsInitialized = (Settings.System.getInt(getApplicationContext().getContentResolver(), "ublox_gps_initialized", 0) == 1);
            // The null check keeps one worker per recording even while later fixes arrive.
            if (mWorker == null && gpsIsInitialized) {
                mWorker = new Worker(mRawFolder);
                mWorker.start();
            }
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {
        }

        @Override
        public void onProviderDisabled(String s) {
        }
    }

    private final class Worker extends Thread {

        private final LocalBroadcastManager mCaster;
        /**
         * Replaced by onFolderChanged on the receiver's thread and written by run, both while
         * holding the lock on mCaster.
         */
        private FileOutputStream mRawDataFile;
        private String mFolderName;
        /**
         * Volatile so stopWorker, running on another thread, sees the socket that run created.
         */
        private volatile DatagramSocket mSocket;

        public Worker(String folderName) {
            mCaster = LocalBroadcastManager.getInstance(Recorder.this);
            mFolderName = folderName;
        }

        /**
         * Accepts null and swallows close errors, so cleanup paths never throw from here.
         */
        private void close(Closeable closable) {
            if (closable != null) {
                try {
                    closable.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }

        /**
         * Opens the serial port, sets the portable dynamic model, SBAS correction, the raw message
         * rates and one HUI poll, then closes the port again.
         */
        private void configure() {
            PoGoPin.openBeidou("dev/ttyHSL1");
            sendCommand(Message.setDynamicMode(Message.DynModel.PORTABLE));
            sendCommand(Message.enableSbasCorrection());
            enableRawData();
            sendCommand(Message.pollAidHui());
            PoGoPin.closeBeidou();
        }

        /**
         * Tries names built from the device id, six date digits and a counter, keeping the first
         * that has no file yet: with "NNNN" it tries the date plus "00", then "01", and from 100
         * on the counter has three digits. It sets mRawDataSessionName, which sendStatus reports,
         * and throws FileNotFoundException after 1000 taken names.
         */
        private FileOutputStream createRawDataFile(String folderName) throws IOException {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMdd", Locale.US);
            String dateStr = dateFormat.format(new Date());
            String prefix = mDeviceID + dateStr;
            for (int i = 0; i < 1000; ++i) {
                String sessionName = String.format(Locale.ENGLISH, "%s%02d", prefix, i);
                File rawDataFile = new File(getRawDataPath(folderName, sessionName));
                if (!rawDataFile.exists()) {
                    mRawDataSessionName = sessionName;
                    return new FileOutputStream(rawDataFile.getAbsolutePath());
                }
            }
            throw new FileNotFoundException();
        }

        /**
         * Sets the output rate of eight NMEA sentences to 0.
         */
        private void disableNMEA() {
            sendCommand(Message.setNmeaMessageRate(Message.NmeaMsg.GGA, (byte) 0));
            sendCommand(Message.setNmeaMessageRate(Message.NmeaMsg.GSV, (byte) 0));
            sendCommand(Message.setNmeaMessageRate(Message.NmeaMsg.GST, (byte) 0));
            sendCommand(Message.setNmeaMessageRate(Message.NmeaMsg.GLL, (byte) 0));
            sendCommand(Message.setNmeaMessageRate(Message.NmeaMsg.GSA, (byte) 0));
            sendCommand(Message.setNmeaMessageRate(Message.NmeaMsg.RMC, (byte) 0));
            sendCommand(Message.setNmeaMessageRate(Message.NmeaMsg.VTG, (byte) 0));
            sendCommand(Message.setNmeaMessageRate(Message.NmeaMsg.ZDA, (byte) 0));
        }

        /**
         * Sets rate 1 for four message class and id pairs.
         */
        private void enableRawData() {
            sendCommand(Message.setMessageRate((byte) 0x2, (byte) 0x15, (byte) 1));
            sendCommand(Message.setMessageRate((byte) 0x2, (byte) 0x13, (byte) 1));
            sendCommand(Message.setMessageRate((byte) 0x1, (byte) 0x7, (byte) 1));
            sendCommand(Message.setMessageRate((byte) 0x1, (byte) 0x22, (byte) 1));
        }

        /**
         * Reopens the port for the one poll, since configure leaves it closed.
         */
        private void pollAidHui() {
            PoGoPin.openBeidou("/dev/ttyHSL1");
            sendCommand(Message.pollAidHui());
            PoGoPin.closeBeidou();
        }

        private void sendCommand(byte[] command) {
            PoGoPin.writeDevice(command, command.length);
        }

        /**
         * Progress broadcast with the size of this datagram, the running total and the latest fix
         * time.
         */
        private void sendDataUpdate(int rawDataChunk, int readRawData) {
            Intent intent = new Intent(DATA_UPDATE);
            intent.putExtra(READ_RAW_DATA, readRawData);
            intent.putExtra(RAW_DATA_CHUNK, rawDataChunk);
            intent.putExtra(TIME, getLocationTime());
            mCaster.sendBroadcast(intent);
        }

        /**
         * Status broadcast named by message, carrying the current session name and fix time.
         */
        private void sendStatus(String message) {
            Intent intent = new Intent(message);
            intent.putExtra(SESSION_NAME, mRawDataSessionName);
            intent.putExtra(TIME, getLocationTime());
            mCaster.sendBroadcast(intent);
        }

        /**
         * Creates the new file before closing the old one. If creation fails, the finally block
         * still closes the old file and stores null, so run throws "No raw file" on the next
         * datagram and the session ends with a critical error; mFolderName is updated either way.
         */
        protected void onFolderChanged(String folderName) throws IOException {
            FileOutputStream rawDataFile = null;
            try {
                rawDataFile = createRawDataFile(folderName);
                sendStatus(NEW_SESSION);
            } finally {
                synchronized (mCaster) {
                    close(mRawDataFile);
                    mRawDataFile = rawDataFile;
                    mFolderName = folderName;
                }
            }
        }

        @Override
        public void run() {
            DatagramSocket sock = null;
            configure();
            try {
                onFolderChanged(mFolderName);
                int totalRead = 0;
                // The buffer holds a whole UDP datagram, and only datagram.getLength() bytes are
                // written and counted.
                byte[] buffer = new byte[65536];
                // The receiver thread listens on UDP port 46434 bound to localhost; the loop
                // checks for interruption between packets, and stopWorker closes the socket to end
                // a receive that waits.
                sock = mSocket = new DatagramSocket(46434, InetAddress.getByName("localhost"));
                DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
                // The HUI poll repeats every 10 * 60 * 1000 = 600000 ms, but it is only checked
                // after a receive returns, so without datagrams no poll is sent.
                long lastAidHuiPoll = System.currentTimeMillis();
                while (!isInterrupted()) {
                    // Hang on data retrieving
                    sock.receive(datagram);
                    // Empty datagrams are neither written nor counted.
                    if (datagram.getLength() > 0) {
                        synchronized (mCaster) {
                            if (mRawDataFile != null) {
                                mRawDataFile.write(buffer, 0, datagram.getLength());
                            } else {
                                // A missing file leaves the loop through the IOException path and
                                // raises SESSION_CRITICAL_ERROR.
                                throw new IOException("No raw file");
                            }
                        }
                        // Running byte total of this worker, counted as an int.
                        totalRead += datagram.getLength();
                        sendDataUpdate(datagram.getLength(), totalRead);
                    }
                    if (System.currentTimeMillis() - lastAidHuiPoll >= 10 * 60 * 1000) {
                        pollAidHui();
                        lastAidHuiPoll = System.currentTimeMillis();
                    }
                }
            } catch (IOException e) {
                // The receiver reacts to this status by stopping the whole recording; the socket
                // closed by stopWorker is no error.
                if (!isInterrupted())
                    sendStatus(SESSION_CRITICAL_ERROR);
            } finally {
                // The file is closed under the same lock that guards writes, then the socket;
                // SESSION_STOPPED is sent on every exit, also after an error.
                synchronized (mCaster) {
                    close(mRawDataFile);
                }
                if (sock != null)
                    sock.close();
                sendStatus(SESSION_STOPPED);
            }
        }
    }

    /**
     * Turns the worker's status broadcasts into session records of the open GisData job.
     */
    private class RawSessionEvent extends BroadcastReceiver {

        private Context mContext;
        private GisData mData;
        private GisData.RawSession mSession;

        /**
         * Opens a job only for a non-empty name; otherwise mSession stays null and session events
         * are ignored until a job change opens one.
         */
        public RawSessionEvent(String jobName, Context context) {
            mContext = context;
            mData = new GisData(mContext);
            if (jobName != null && !jobName.isEmpty()) {
                mData.open(jobName);
                mSession = mData.new RawSession();
            }
        }

        /**
         * Ignores a job path equal to the open file name. Otherwise the worker moves to a new file
         * in the new folder before the job is opened; local broadcasts are delivered later on the
         * main thread, so its NEW_SESSION arrives after mSession points at the new job. An empty
         * path still switches the folder, to "Raw Data", but keeps the old job.
         */
        private void onJobChanged(Intent intent) {
            try {
                if (mData == null) {
                    mData = new GisData(mContext);
                }
                String path = intent.getStringExtra(JOB_NAME);
                if (!path.equals(mData.getFilename())) {
                    String folderName = getRawDataFolder(intent);
                    if (mWorker != null) {
                        mWorker.onFolderChanged(folderName);
                    }
                    if (!path.isEmpty()) {
                        mData.open(path);
                        mSession = mData.new RawSession();
                    }
                }
            } catch (IOException e) {
                Log.d(TAG, e.toString());
            }
        }

        private void onSessionStarted(String session, long timeStamp) {
            if (mSession != null) {
                mSession.start(session, timeStamp);
            }
        }

        private void onSessionStopped(String session, long timeStamp) {
            if (mSession != null) {
                mSession.stop(session, timeStamp);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing time extra reads as 0.
            String sessionName = intent.getStringExtra(SESSION_NAME);
            long time = intent.getLongExtra(TIME, 0);
            String event = intent.getAction();

            if (event.equals(NEW_SESSION)) {
                onSessionStarted(sessionName, time);
            } else if (event.equals(SESSION_STOPPED)) {
                onSessionStopped(sessionName, time);
            } else if (event.equals(JOB_CHANGED)) {
                onJobChanged(intent);
            } else if (event.equals(SESSION_CRITICAL_ERROR)) {
                // A critical error from the worker ends the whole recording, including the
                // receiver itself.
                stopRecording();
            }
        }
    }
}
