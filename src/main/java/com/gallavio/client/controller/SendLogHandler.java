/*
 * Uploads a diagnostic report to the server on a background thread. The report is a text intro
 * describing the device, account, storage and last crash, followed by the current application log.
 * Each sendLog call starts its own SendLogThread, which notifies the optional observer, builds the
 * body in getLogInfo and POSTs it to a client-log address derived from the sync URL, with basic
 * credentials and device id headers. The HTTP response code is mapped to one of the three status
 * constants, and any throwable becomes SEND_LOG_STATUS_KO, so a completion callback still follows
 * a failure.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.localization.Localization;
import com.gallavio.platform.DeviceInfoInterface;
import com.gallavio.platform.FileSystemInfo;
import com.gallavio.platform.HttpConnectionAdapter;
import com.gallavio.sync.BasicCredentials;
import com.gallavio.sync.CredentialsProvider;
import com.gallavio.util.Base64;
import com.gallavio.util.ConnectionManager;
import com.gallavio.util.Log;
import com.gallavio.util.LogContent;
import com.gallavio.util.MediaUtils;
import com.gallavio.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Vector;

/**
 * The collaborators are read once from the controller. Every send gets its own thread, so
 * concurrent calls produce independent uploads that share these fields.
 */
public class SendLogHandler {

    /**
     * Returned only when the server answers HTTP OK.
     */
    public static final int SEND_LOG_STATUS_OK            =  0;
    /**
     * Used for any other response code, and for any exception raised while building or sending the
     * report.
     */
    public static final int SEND_LOG_STATUS_KO            = -1;
    /**
     * Used when the server answers not found or not implemented.
     */
    public static final int SEND_LOG_STATUS_NOT_SUPPORTED = -2;

    private static final String TAG_LOG = SendLogHandler.class.getSimpleName();

    private Localization      localization;
    private Configuration     configuration;
    private ConnectionManager connectionManager;
    private MediaUtils        mediaUtils;

    /**
     * Keeps the Configuration object rather than its values, so the URL, username and credentials
     * are read again at send time and later changes are picked up.
     */
    public SendLogHandler(Controller controller) {
        this.localization  = controller.getLocalization();
        this.configuration = controller.getConfiguration();
        this.connectionManager = ConnectionManager.getInstance();
        this.mediaUtils = controller.getMediaUtils();
    }

    /**
     * Sends without an observer, so the outcome appears only in the application log.
     */
    public void sendLog() {
        sendLog(null);
    }

    /**
     * Returns at once; both observer callbacks run on the new thread, not on the caller's.
     */
    public void sendLog(SendLogObserver observer) {
        SendLogThread thread = new SendLogThread(observer);
        thread.start();
    }

    /**
     * sendLogStarted comes before any work; sendLogCompleted then carries one of the
     * SEND_LOG_STATUS constants.
     */
    public interface SendLogObserver {
        public void sendLogStarted();
        public void sendLogCompleted(int status);
    }

    private class SendLogThread extends Thread {

        private SendLogObserver observer;

        public SendLogThread(SendLogObserver observer) {
            this.observer = observer;
        }

        /**
         * Catching Throwable also covers errors thrown by the observer's start callback or while
         * building the body; these are reported as KO instead of ending the thread with no
         * callback.
         */
        public void run() {
            try {
                sendLogStarted();
                int status = sendLogInternal();
                sendLogCompleted(status);
            } catch (Throwable t) {
                sendLogCompleted(SEND_LOG_STATUS_KO);
            }
        }

        private void sendLogStarted() {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Send log started");
            }
            if (observer != null) {
                observer.sendLogStarted();
            }
        }

        private void sendLogCompleted(int status) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Send log completed with status: " + status);
            }
            if (observer != null) {
                observer.sendLogCompleted(status);
            }
        }

        /**
         * The body is built before the connection is opened because its byte count is needed for
         * the length headers, and every header must be set before execute sends the body.
         */
        private int sendLogInternal() throws Exception {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Sending log");
            }
            LogInfo logInfo = getLogInfo();

            String url                   = composeUrl();
            String deviceId              = configuration.getDeviceId();
            String contentTypeHeader     = "text/plain";
            // Content-Length and x-gallavio-file-size both carry the total body size in bytes.
            // That is the intro plus the log, as computed in getLogInfo.
            String contentLengthHeader   = String.valueOf(logInfo.contentLength);
            String authorizationHeader   = composeAuthHeader();

            HttpConnectionAdapter conn = connectionManager.openHttpConnection(url, null);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", contentTypeHeader);
            conn.setRequestProperty("Content-Length", contentLengthHeader);
            conn.setRequestProperty("Authorization", authorizationHeader);
            conn.setRequestProperty("Accept", "*/*");
            conn.setRequestProperty("x-gallavio-file-size", contentLengthHeader);
            conn.setRequestProperty("x-gallavio-syncdeviceid", deviceId);
            try {
                conn.execute(logInfo.inputStream, logInfo.contentLength);
            } finally {
                // execute closes the body once sent, but not when the connection cannot be made
                logInfo.inputStream.close();
            }
            // Reading the response code only after execute means the whole body has been handed to
            // the connection first.
            int responseCode = conn.getResponseCode();
            // Nothing of the answer is read: closing its stream releases the connection
            conn.openInputStream().close();

            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Response code is: " + responseCode);
            }

            // For example, OK gives 0, not-found or not-implemented gives -2, and anything else,
            // such as an authorization or server error, gives -1.
            return responseCode == HttpConnectionAdapter.HTTP_OK ? SEND_LOG_STATUS_OK :
                   responseCode == HttpConnectionAdapter.HTTP_NOT_FOUND         ||
                   responseCode == HttpConnectionAdapter.HTTP_NOT_IMPLEMENTED ? SEND_LOG_STATUS_NOT_SUPPORTED :
                   SEND_LOG_STATUS_KO;
        }

        /**
         * The sync URL is reduced by StringUtil.extractAddressFromUrl and then "/client-log" is
         * appended.
         */
        private String composeUrl() {
            String syncUrl = configuration.getSyncUrl();
            StringBuffer url = new StringBuffer();
            url.append(StringUtil.extractAddressFromUrl(syncUrl));
            url.append("/client-log");
            return url.toString();
        }

        /**
         * The header is built as "Basic " plus the Base64 of "username:password"; for example, "u"
         * and "p" give "Basic dTpw". The password is read only for basic credentials. An
         * unrecognized credential type is logged, but the header is still returned.
         */
        private String composeAuthHeader() {
            StringBuffer authHeader = new StringBuffer();
            String username = configuration.getUsername();
            String password = null;

            CredentialsProvider credentialsProvider = configuration.getCredentialsProvider();
            if (credentialsProvider.isBasicCredentials()) {
                BasicCredentials creds = credentialsProvider.getBasicCredentials();
                password = creds.getPassword();
            } else if (!credentialsProvider.isOAuth2Credentials()) {
                Log.error(TAG_LOG, "Unknown credentials type: " + credentialsProvider.getCredType());
            }

            StringBuffer credentials = new StringBuffer();
            credentials.append(username).append(":").append(password);

            String encodedCredentials = new String(Base64.encode(credentials.toString().getBytes()));
            authHeader.append("Basic ").append(encodedCredentials);
            return authHeader.toString();
        }

        /**
         * Every section heading is written even when its list is null, so an empty or unavailable
         * list shows only its heading. The body then depends on where Log keeps the current log.
         */
        private LogInfo getLogInfo() throws IOException {
            DeviceInfoInterface devInfo = configuration.getDeviceInfo();
            StringBuffer logContent = new StringBuffer();
            logContent.append(localization.getLanguage("app_name")).append(" Log");
            logContent.append("\n\nDevice model: ").append(devInfo.getDeviceModel());
            logContent.append("\nDevice manufacturer: ").append(devInfo.getManufacturer());
            logContent.append("\nOS version: ").append(devInfo.getOSVersion());
            logContent.append("\nCarrier: ").append(devInfo.getCarrier());
            logContent.append("\nTimezone: ").append(devInfo.getTimezone());
            logContent.append("\nUsername: ").append(configuration.getUsername());
            logContent.append("\nServer url: ").append(configuration.getSyncUrl());
            logContent.append("\n\nSD Card available: ").append(FileSystemInfo.isSDCardAvailable());
            // The SD card path line appears only when a root is reported.
            if (FileSystemInfo.getSDCardRoot() != null) {
                logContent.append("\nSD Card path: ").append(FileSystemInfo.getSDCardRoot());
            }
            Vector<String> storages = mediaUtils.getAllStorageCardsAvailable();

            logContent.append("\n\nAvailable storages:");
            if (storages != null) {
                for(String storage : storages) {
                    logContent.append("\n - ").append(storage);
                }
            }

            Vector<String> dcimBuckets = mediaUtils.getDCIMBuckets();
            logContent.append("\n\nDCIM Buckets");
            if (dcimBuckets != null) {
                for(String bucket : dcimBuckets) {
                    logContent.append("\n - ").append(bucket);
                }
            }

            Vector<String> dcimDirectories = mediaUtils.getDCIMDirectoriesPath();
            logContent.append("\n\nDCIM directories");
            if (dcimDirectories != null) {
                for(String dir : dcimDirectories) {
                    logContent.append("\n - ").append(dir);
                }
            }

            logContent.append("\n\nMount points:");
            Vector<String> mounts = FileSystemInfo.getMounts();
            if (mounts != null) {
                for(String point : mounts) {
                    logContent.append("\n - ").append(point);
                }
            }
            // A missing crash report is written as the word "none" so that the section is never
            // blank.
            String lastCrashReport = configuration.getLastCrashReport();
            logContent.append("\n\nLast crash report: ").append(lastCrashReport == null ? "none" : lastCrashReport);
            logContent.append("\n\n");

            LogInfo info = null;

            LogContent currentLog = Log.getCurrentLogContent();
            // Content type 0: the log is stored in a file
            if (currentLog.getContentType() == LogContent.FILE_CONTENT) {
                // File logs are streamed after the intro through a SequenceInputStream rather than
                // loaded into memory.
                File logFile = new File(currentLog.getContent());
                InputStream logFileInputStream = new FileInputStream(logFile);

                // The length must count encoded bytes, not characters, because a non-ASCII
                // character can take several bytes in the platform's default charset.
                byte[] introByteArray = logContent.toString().getBytes();
                InputStream introInputStream = new ByteArrayInputStream(introByteArray);

                // The declared length is the intro bytes plus the file size read now; for example,
                // a 300-byte intro and a 10,000-byte file give 10,300.
                long contentLength = introByteArray.length + logFile.length();
                info = new LogInfo(new SequenceInputStream(introInputStream, logFileInputStream), contentLength);
            } else {
                // In-memory logs are appended to the same buffer and encoded once, so the declared
                // length is exactly the length of the byte array sent.
                String log = currentLog.getContent();
                logContent.append(log);
                byte[] logByteArray = logContent.toString().getBytes();

                long contentLength = logByteArray.length;
                info = new LogInfo(new ByteArrayInputStream(logByteArray), contentLength);
            }
            return info;
        }
    }

    /**
     * Pairs the request body with its byte count; sendLogInternal uses the count for both length
     * headers and closes the stream after execute.
     */
    private class LogInfo {
        public InputStream inputStream;
        public long contentLength;

        public LogInfo(InputStream inputStream, long contentLength) {
            this.inputStream   = inputStream;
            this.contentLength = contentLength;
        }
    }
}
