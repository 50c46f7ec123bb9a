/*
 * Full-screen in-app browser that opens the "url" intent extra in a WebView, with a custom
 * action-bar title strip and back and forward buttons. A WebViewClient turns the back and forward
 * buttons off and greys them when a page starts to load, then re-enables each one by the WebView's
 * history when the page finishes. A WebChromeClient copies page titles into the title strip and
 * drives the progress bar. The title-strip close button and the system Back key both end the
 * activity; they do not step back through the page history.
 */
package com.galvivia.hotpot12.ec;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ADWebViewActivity extends AppCompatActivity {
    /**
     * Assigned in onCreate before loadUrl, so the client callbacks below never see these fields
     * null.
     */
    WebView webView;
    ProgressBar progressBar;
    Button btn_back;
    Button btn_forward;
    LinearLayout layout_toolbar;

    /**
     * initTitleBar must run right after setContentView, because later code reads the action bar's
     * custom view.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adweb_view);

        initTitleBar();
        layout_toolbar = (LinearLayout) findViewById(R.id.layout_toolbar);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Starts hidden; onProgressChanged shows it the first time progress is below 100.
        progressBar.setVisibility(View.GONE);

        btn_back = (Button) findViewById(R.id.btn_back);
        btn_forward = (Button) findViewById(R.id.btn_forward);

        webView = (WebView) findViewById(R.id.webView);
        webView.setWebChromeClient(new myWebChromeClient());
        webView.setWebViewClient(new myWebViewClient());
        // The address comes only from the "url" extra; the caller must supply it.
        webView.loadUrl(getIntent().getStringExtra("url"));

        // The bottom toolbar hides while a finger is down and comes back on release.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        layout_toolbar.setVisibility(View.GONE);
                        break;

                    case MotionEvent.ACTION_UP:
                        layout_toolbar.setVisibility(View.VISIBLE);
                        break;
                }
                // Returning false lets the WebView still handle the touch, so scrolling and link
                // taps keep working.
                return false;
            }
        });
    }

    /**
     * Clicks the title-strip button, whose listener calls finish(), so Back closes the page
     * instead of going back in WebView history.
     */
    @Override
    public void onBackPressed() {
        Button btn = (Button) getSupportActionBar().getCustomView().findViewById(R.id.btn_back);
        btn.performClick();
    }

    private void initTitleBar() {
        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowHomeEnabled(false);
        ab.setDisplayShowTitleEnabled(false);
        ab.setCustomView(R.layout.titlebar);
        ab.setDisplayShowCustomEnabled(true);
        // The null drawable removes the action bar's own background, so only the custom view's
        // grey shows.
        ab.setBackgroundDrawable(null);

        View v = getSupportActionBar().getCustomView();
        v.setBackgroundColor(Color.rgb(229, 228, 227));

        Toolbar parent = (Toolbar) v.getParent();
        // Zero insets let the custom view span the Toolbar's full width, so the close button sits
        // flush at the 10dp margin.
        parent.setContentInsetsAbsolute(0, 0);

        TextView tv = (TextView) v.findViewById(R.id.text_toolbar_title);
        tv.setTextColor(Color.rgb(92, 93, 93));
        tv.setBackground(null);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        Button btn = (Button) v.findViewById(R.id.btn_back);
        btn.setBackgroundResource(R.drawable.btn_webview_close);
        params.addRule(RelativeLayout.ALIGN_PARENT_START, 1);
        params.addRule(RelativeLayout.CENTER_VERTICAL, 1);
        // The dp sizes become pixels by screen density; at density 2.0 the button is 30 by 30 px
        // with a 20 px left margin, and the int cast truncates any fraction.
        params.width = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                15,
                getResources().getDisplayMetrics());
        params.height = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                15,
                getResources().getDisplayMetrics());
        params.leftMargin = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                10,
                getResources().getDisplayMetrics());
        btn.setLayoutParams(params);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // This screen uses neither the info button nor the reload button from the shared title bar
        // layout.
        Button btnInfo = (Button) v.findViewById(R.id.btn_info);
        btnInfo.setVisibility(View.GONE);

        Button btnReload = (Button) v.findViewById(R.id.btn_reload);
        btnReload.setVisibility(View.GONE);
    }

    /**
     * Dispatches by view id; back and forward act only when the WebView has history that way, so a
     * click at either end does nothing.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                if (webView.canGoBack()) {
                    webView.goBack();
                }
                break;

            case R.id.btn_forward:
                if (webView.canGoForward()) {
                    webView.goForward();
                }
                break;

            case R.id.btn_reload:
                webView.reload();
                break;

            case R.id.btn_open_browser:
                // Hands the page now shown to the system's ACTION_VIEW handler.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(webView.getUrl()));
                startActivity(browserIntent);
                break;
        }
    }

    /**
     * Keeps each button's clickable state paired with its drawable: light means off, dark means
     * on.
     */
    private class myWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // While a page loads, both buttons are off, so no navigation starts mid-load.
            if (btn_back.isClickable()) {
                btn_back.setBackgroundResource(R.drawable.btn_webview_back_light);
                btn_back.setClickable(false);
            }

            if (btn_forward.isClickable()) {
                btn_forward.setBackgroundResource(R.drawable.btn_webview_forward_light);
                btn_forward.setClickable(false);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // History is read only after the load ends, when canGoBack and canGoForward reflect
            // the new page.
            if (view.canGoBack()) {
                btn_back.setBackgroundResource(R.drawable.btn_webview_back_dark);
                btn_back.setClickable(true);
            }
            else {
                btn_back.setBackgroundResource(R.drawable.btn_webview_back_light);
                btn_back.setClickable(false);
            }

            if (view.canGoForward()) {
                btn_forward.setBackgroundResource(R.drawable.btn_webview_forward_dark);
                btn_forward.setClickable(true);
            }
            else {
                btn_forward.setBackgroundResource(R.drawable.btn_webview_forward_light);
                btn_forward.setClickable(false);
            }
        }
    }

    /**
     * Feeds page titles to the action-bar title and load progress to the progress bar.
     */
    private class myWebChromeClient extends WebChromeClient {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            // Null or blank titles are skipped, so the strip keeps the last real title.
            if (title != null && title.trim().length() != 0) {
                TextView tv = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.text_toolbar_title);
                tv.setText(title);
                tv.setMaxLines(1);
                tv.setEllipsize(TextUtils.TruncateAt.END);
                // The 40dp left padding stops the title from running under the close button.
                tv.setPadding((int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        40,
                        getResources().getDisplayMetrics()),
                        0, 0, 0);
            }
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

            // The bar is shown for any value under 100 and hidden at exactly 100; setProgress runs
            // in every case, so the bar never lags.
            if (newProgress < 100 && progressBar.getVisibility() == View.GONE) {
                progressBar.setVisibility(View.VISIBLE);
            } else if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
            }

            progressBar.setProgress(newProgress);
        }
    }
}
