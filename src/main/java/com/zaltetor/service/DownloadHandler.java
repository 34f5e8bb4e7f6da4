/*
 * Turns download status messages into UI on the looper thread it was created on. Progress updates
 * keep one notification per URL in the service's notifications map. Failure shows an error toast.
 * Completion shows a success toast and calls installApk with the file URI. It reads and writes the
 * service's notificationManager and notifications map, so those must be ready before messages
 * arrive.
 */
package com.zaltetor.service;

import android.app.Notification;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

class DownloadHandler extends Handler {
    final DownloadService service;

    DownloadHandler(DownloadService downloadservice) {
        // The no-argument Handler constructor binds to the calling thread's looper, so the handler
        // must be built on a thread that has one.
        super();
        service=downloadservice;
    }

    @Override
    public void handleMessage(Message message) {
        // Every message must carry a DownloadService.DownloadMessage in obj, whatever its what
        // code; any other object throws ClassCastException here.
        DownloadService.DownloadMessage downloadmessage = (DownloadService.DownloadMessage) message.obj;
        // If the handling thread is interrupted, the whole switch is skipped, but
        // super.handleMessage still runs.
        if(!Thread.currentThread().isInterrupted()) {
            switch (message.what) {
            case 1:
                Log.i("TAG", "handlemessage\u4E2D\u7684 case 1: data.count     "+downloadmessage.progress);
                Log.i("TAG", "handlemessage\u4E2D\u7684 case 1: flag          "+ downloadmessage.notificationId);
                // Progress of 99 or more cancels the notification instead of updating it. For
                // example, progress 99 with notificationId 3 removes notification 3.
                if(downloadmessage.progress >= 99) {
                	this.service.notificationManager.cancel(downloadmessage.notificationId);
                } else {
                    // Later updates for a URL build on the stored notification. The first update
                    // for a URL uses the one carried in the message, and both results are stored
                    // back under the URL.
                    if( this.service.notifications.containsKey(downloadmessage.url)){
                        Notification storedNotification = this.service.notifications.get(downloadmessage.url);
                        Notification notification =  this.service.updateNotification(storedNotification, downloadmessage.progress, downloadmessage.notificationId, downloadmessage.url);
                        this.service.notifications.put(downloadmessage.url, notification);
                    } else {
                        Notification updatedNotification =  this.service.updateNotification(downloadmessage.notification, downloadmessage.progress, downloadmessage.notificationId, downloadmessage.url);
                        this.service.notifications.put(downloadmessage.url, updatedNotification);
                        }
                }
                break;
                
            // -1 signals a failed download.
            case -1:
                Toast.makeText(this.service.getApplication(), "\u4E0B\u8F7D\u9519\u8BEF,\u8BF7\u7A0D\u540E\u518D\u8BD5", Toast.LENGTH_LONG).show();
                break;
                
            case 2:
                Toast.makeText(this.service.getApplication(), "\u8D76\u706B\u8F66\u7F51\u5BA2\u6237\u7AEF\u4E0B\u8F7D\u6210\u529F", Toast.LENGTH_LONG).show();
                Log.i("TAG", "case 2\u4E2DUri \uFF1A  "+downloadmessage.fileUri);
                this.service.installApk(downloadmessage.fileUri);
                break;
                
            default:
                break;
            }
        }
        super.handleMessage(message);
    }
}
