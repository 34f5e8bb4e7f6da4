/*
 * Shows a payment page in a WebView. onCreate reads the "url" extra, sets up the WebView for
 * scripts, DOM storage, a wide viewport and no caching, and starts a loader task. It then attaches
 * custom view and chrome clients that get this activity. On Back, the page walks back through the
 * WebView's history, except on the two callback-return pages, where the screen closes instead.
 */
package com.zaltetor.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.zaltetor.application.GHCApplication;
import com.zaltetor.client.book.R;
import com.umeng.analytics.MobclickAgent;

public class PayTenPayActivity extends Activity {
    WebView web;
    String url;
    ProgressBar progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        GHCApplication.getInstance().addActivity(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pop_webview);

        web = (WebView) findViewById(R.id.web);
        // Clears the cache, disk files included; with LOAD_NO_CACHE below, each load comes from
        // the network.
        web.clearCache(true);
        progress = (ProgressBar) findViewById(R.id.progress);
        // 设置水平滚动条的最大刻度为 100
        progress.setMax(100);
        // Needs an extras bundle holding a "url" string.
        url = this.getIntent().getExtras().getString("url");

        progress.setVisibility(View.VISIBLE);

        // 打开支持Javascript
        WebSettings webSettings = web.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSavePassword(false);
        // The limit is 1024 * 1024 * 5 = 5,242,880 bytes, or 5 MB.
        webSettings.setAppCacheMaxSize(1024 * 1024 * 5);
        webSettings.setPluginsEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        // 不显示缩放控件
        webSettings.setBuiltInZoomControls(false);


        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        web.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        // The loader task starts here with this activity; the WebView clients are only attached
        // afterwards.
        startCheckThread();

        web.setWebViewClient(new PayTenPayWebViewClient(this));
        web.setWebChromeClient(new PayTenPayChromeClient(this));
    }

    public void loadUrl(WebView wv, String url) {
        // State is saved from web, not from wv, into a local bundle that is not kept afterwards.
        Bundle state = new Bundle();// only view instance state is hold
        web.saveState(state);
        wv.loadUrl(url);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (handleBackPress()) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private boolean handleBackPress() {
        // With no history this returns false, so the default Back handling runs. On either
        // callback-return page the activity finishes instead of going back.
        if ((web != null) && (web.canGoBack())) {
            if (web.getUrl() != null
                    && web.getUrl().contains(
                    "http://www.ticketapp.example/www/clienttenpaycallbackreturn")) {// 屏蔽后退按钮点击事件
                this.finish();
            } else if (web.getUrl() != null
                    && web.getUrl().contains(
                    "http://www.ticketapp.example/www/clientalipaycallbackreturn")) {// 屏蔽后退按钮点击事件
                this.finish();
            } else {
                web.goBack();// 返回前一个页面
            }
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);

    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Mirrors addActivity at the start of onCreate.
        GHCApplication.getInstance().removeActivity(this);
        super.onDestroy();
    }

    protected void startCheckThread() {

        new PayTenPayLoadTask(this).start();// 开启线程
    }

}
