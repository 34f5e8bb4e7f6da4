/*
 * A Runnable that downloads one URL through DownloadService, numbering each run with the service's
 * shared downloadCount.
 */
package com.zaltetor.service;

class UpdateRunnable implements Runnable{
    final DownloadService service;
    private final String url;
    
    UpdateRunnable(DownloadService downloadservice, String url) {
        this.service = downloadservice;
        this.url = url;
    }
    
    //计数加一后开始下载
    @Override
    public void run() {
        this.service.download(url, ++this.service.downloadCount);
    }
    
}
