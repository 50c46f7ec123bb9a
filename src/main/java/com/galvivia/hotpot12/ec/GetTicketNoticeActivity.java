/*
 * Shows the online ticket-number notice screen, replacing the action bar with a custom grey title
 * bar. The bar has a fixed title, a close button that finishes the activity, and hidden info and
 * reload buttons. The system back key goes through that same close button, so both exits share one
 * path.
 */
package com.galvivia.hotpot12.ec;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class GetTicketNoticeActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_ticket_notice);
        initTitleBar();
    }

    @Override
    public void onBackPressed() {
        // Back is sent through the close button's listener instead of super, so any change to
        // closing applies to both. It depends on initTitleBar having installed the custom view.
        Button btn = (Button) getSupportActionBar().getCustomView().findViewById(R.id.btn_back);
        btn.performClick();
    }

    private void initTitleBar() {
        ActionBar bar = getSupportActionBar();
        bar.setDisplayShowHomeEnabled(false);
        bar.setDisplayShowTitleEnabled(false);
        // The custom view must be set here before getCustomView below can return it.
        bar.setCustomView(R.layout.titlebar);
        bar.setDisplayShowCustomEnabled(true);

        View v = getSupportActionBar().getCustomView();
        v.setBackground(null);
        v.setBackgroundColor(Color.rgb(229, 228, 227));

        // Zero insets on the parent Toolbar let the custom bar span the full width.
        Toolbar parent =(Toolbar)v.getParent();
        parent.setContentInsetsAbsolute(0,0);

        TextView tv = (TextView) v.findViewById(R.id.text_toolbar_title);
        tv.setText("線上取號須知");
        tv.setBackground(null);
        tv.setTextColor(Color.rgb(92,93,93));

        Button btn = (Button) v.findViewById(R.id.btn_back);
        btn.setBackgroundResource(R.drawable.btn_webview_close);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button btnInfo = (Button) v.findViewById(R.id.btn_info);
        btnInfo.setVisibility(View.GONE);

        Button btnReload = (Button) v.findViewById(R.id.btn_reload);
        btnReload.setVisibility(View.GONE);
    }
}
