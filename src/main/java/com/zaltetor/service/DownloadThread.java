/*
 * A Thread that runs the given runnable and keeps a reference to its DownloadService.
 */
package com.zaltetor.service;

class DownloadThread extends Thread {
    final DownloadService service;

    DownloadThread(DownloadService downloadservice, Runnable runnable) {
        super(runnable);
        this.service = downloadservice;
    }


}
