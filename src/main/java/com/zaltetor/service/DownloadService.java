package com.zaltetor.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;

import com.zaltetor.client.book.R;
import com.zaltetor.config.AppConfig;
import com.zaltetor.util.AppUpdater;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads the apk named by the start Intent's "url" extra into AppConfig.apkFileName, with a
 * progress notification (layout notification_version), and hands the file to the installer.
 * Each start runs one download on its own DownloadThread; DownloadHandler, built here on the
 * main thread, shows its progress (what 1), its failure (-1) and its end (2).
 */
public class DownloadService extends Service {
    private static final String CHANNEL_ID = "download";

    NotificationManager notificationManager;
    /** The progress notification of each download, keyed by url. */
    Map<String, Notification> notifications = new HashMap<String, Notification>();
    /** Counts the downloads started; each number is its notification's id. */
    int downloadCount;
    private Handler handler;
    private int running;

    /** What a download tells DownloadHandler. */
    static class DownloadMessage {
        final int progress;
        final int notificationId;
        final String url;
        final Notification notification;
        final Uri fileUri;

        DownloadMessage(int progress, int notificationId, String url, Notification notification, Uri fileUri) {
            this.progress = progress;
            this.notificationId = notificationId;
            this.url = url;
            this.notification = notification;
            this.fileUri = fileUri;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        handler = new DownloadHandler(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String url = intent == null ? null : intent.getStringExtra("url");
        if (url != null && url.length() > 0) {
            synchronized (this) {
                running++;
            }
            new DownloadThread(this, new UpdateRunnable(this, url)).start();
        } else {
            stopIfIdle();
        }
        return START_NOT_STICKY;
    }

    /** Runs on the download's own thread; notificationId is the download's number. */
    void download(String url, int notificationId) {
        Notification notification = newNotification();
        notificationManager.notify(notificationId, notification);
        File apkFile = new File(apkDirectory(), AppConfig.apkFileName);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            long total = connection.getContentLengthLong();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(apkFile);
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                int shown = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    int progress = total > 0 ? (int) (done * 100 / total) : 0;
                    // Every 5 percent, so the notification is not redrawn for each buffer.
                    if (progress >= shown + 5 && progress < 99) {
                        shown = progress;
                        send(1, new DownloadMessage(progress, notificationId, url, notification, null));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // 100 removes the progress notification; 2 installs the file.
            send(1, new DownloadMessage(100, notificationId, url, notification, null));
            send(2, new DownloadMessage(100, notificationId, url, notification, Uri.fromFile(apkFile)));
        } catch (IOException e) {
            e.printStackTrace();
            notificationManager.cancel(notificationId);
            apkFile.delete();
            send(-1, null);
        } finally {
            if (connection != null)
                connection.disconnect();
            synchronized (this) {
                running--;
            }
            stopIfIdle();
        }
    }

    /** Shows progress in the notification and posts it again under notificationId. */
    Notification updateNotification(Notification notification, int progress, int notificationId, String url) {
        notification.contentView = progressViews(progress);
        notificationManager.notify(notificationId, notification);
        return notification;
    }

    void installApk(Uri fileUri) {
        AppUpdater.installApk(this, new File(fileUri.getPath()));
    }

    private Notification newNotification() {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        return builder.setSmallIcon(R.drawable.icon_28)
                .setTicker(getString(R.string.app_name) + "\u4E0B\u8F7D\u4E2D")
                .setOngoing(true)
                .setContent(progressViews(0))
                .build();
    }

    private RemoteViews progressViews(int progress) {
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.notification_version);
        views.setTextViewText(R.id.n_title, getString(R.string.app_name));
        views.setTextViewText(R.id.n_text, progress + "%");
        views.setProgressBar(R.id.n_progress, 100, progress, false);
        return views;
    }

    /** External app files when mounted, else internal files; neither needs a permission. */
    private File apkDirectory() {
        File dir = getExternalFilesDir(null);
        return dir != null ? dir : getFilesDir();
    }

    private void send(int what, DownloadMessage downloadMessage) {
        Message msg = handler.obtainMessage(what, downloadMessage);
        handler.sendMessage(msg);
    }

    private synchronized void stopIfIdle() {
        if (running == 0)
            stopSelf();
    }
}
