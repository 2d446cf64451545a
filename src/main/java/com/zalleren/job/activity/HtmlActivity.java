/*
 * Displays the agreement page bundled in the app's assets with agree and reject buttons. Agree
 * records acceptance through UserDefaultData and opens MainActivity without finishing this screen.
 * Reject records refusal and closes this activity and those below it in the task.
 */
package com.zalleren.job.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.zalleren.job.R;
import com.zalleren.job.utils.UserDefaultData;

public class HtmlActivity extends BaseActivity {
    private WebView webView;
    private Button btnAgree, btnReject;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.html_activity);

            // setControls must run before loadUrl because it is where webView is assigned.
            setControls();
            addListeners();
            webView.loadUrl("file:///android_asset/agreement.html");
        } catch (Exception e) {

        }

    }
    @Override
    public void onStop() {
        super.onStop();

    }
    private void setControls() {
        webView = findViewById(R.id.html_webview);
        // A transparent background lets the layout's own background show behind the page.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        btnAgree = findViewById(R.id.confirm_agree);
        btnAgree.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The agreement flag is stored before navigating, so MainActivity can already read
                // it.
                UserDefaultData.getInstance().setContext(HtmlActivity.this).setUserAgreement(true);
                Intent intent = new Intent(HtmlActivity.this, MainActivity.class);
                HtmlActivity.this.startActivity(intent);
            }
        });

        btnReject = findViewById(R.id.reject_agree);
        btnReject.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                UserDefaultData.getInstance().setContext(HtmlActivity.this).setUserAgreement(false);
                // finishAffinity finishes this activity and every activity below it in the current
                // task that shares its affinity.
                HtmlActivity.this.finishAffinity();
            }
        });
    }

    private void addListeners() {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
