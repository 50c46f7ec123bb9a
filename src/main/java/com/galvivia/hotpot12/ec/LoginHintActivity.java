/*
 * Shows a login prompt for a members-only feature, picked by the NextView extra ("Coupon" or
 * "Order") that onCreate reads before anything else. That value sets the description text, the
 * title-bar title and the NextView passed on to LoginActivity, so initTitleBar must run after it
 * is set. The title bar is a custom action-bar view whose back button finishes the activity, and
 * the hardware back key goes through that same button. Any other value keeps the layout's default
 * texts and forwards no NextView.
 */
package com.galvivia.hotpot12.ec;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class LoginHintActivity extends AppCompatActivity {

    /**
     * Feature key from the launching intent; read in onCreate, then used by initTitleBar and
     * onClick.
     */
    private String NextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_hint);

        Intent intent = this.getIntent();
        NextView = intent.getStringExtra("NextView");

        TextView tv = (TextView) findViewById(R.id.text_login_description);
        // Only the two known keys change the text; any other key keeps the layout's default
        // description.
        if (NextView.equals("Coupon")) {
            tv.setText("只要登入會員，\n就可以不定期享有優惠卷唷！");
        } else if (NextView.equals("Order")) {
            tv.setText("只要登入會員，\n就可以進行我要點餐功能！");
        }

        initTitleBar();
    }

    @Override
    public void onBackPressed() {
        // Reuses the title-bar back button's click handler so both paths end in finish(); this
        // needs initTitleBar to have installed the custom view first.
        Button btn = (Button) this.getSupportActionBar().getCustomView().findViewById(R.id.btn_back);
        btn.performClick();
    }

    private void initTitleBar() {
        ActionBar actionbar = this.getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayShowHomeEnabled(false);
            actionbar.setDisplayShowTitleEnabled(false);
            actionbar.setCustomView(R.layout.titlebar);
            actionbar.setDisplayShowCustomEnabled(true);
            actionbar.setBackgroundDrawable(null);
        }

        View v = this.getSupportActionBar().getCustomView();
        v.setBackground(null);
        v.setBackgroundColor(Color.rgb(229, 228, 227));
        Toolbar parent = (Toolbar) v.getParent();
        // Zero insets let the custom view start at the Toolbar's left edge instead of after its
        // default inset.
        parent.setContentInsetsAbsolute(0, 0);
        TextView tv = (TextView) v.findViewById(R.id.text_toolbar_title);
        if (NextView.equals("Coupon")) {
            tv.setText("我的優惠卷");
        } else if (NextView.equals("Order")) {
            tv.setText("我要點餐");
        }
        tv.setTextColor(Color.rgb(92, 93, 93));
        tv.setBackground(null);

        Button btn = (Button) v.findViewById(R.id.btn_back);
        btn.setBackgroundResource(R.drawable.btn_webview_close);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_START, 1);
        params.addRule(RelativeLayout.CENTER_VERTICAL, 1);
        // applyDimension turns dp into pixels for the current screen, e.g. 15dp at a density of
        // 2.0 gives 30px, then cast to int.
        params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, this.getResources().getDisplayMetrics());
        params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, this.getResources().getDisplayMetrics());
        params.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, this.getResources().getDisplayMetrics());
        btn.setLayoutParams(params);
        // The back button closes this screen and returns to whatever started it.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Info and reload buttons from the shared title-bar layout are hidden here.
        btn = (Button) v.findViewById(R.id.btn_info);
        btn.setVisibility(View.GONE);

        btn = (Button) v.findViewById(R.id.btn_reload);
        btn.setVisibility(View.GONE);
    }

    /**
     * Handles clicks for the login button and the register text; other view ids are ignored.
     */
    public void onClick(View v) {
        Intent intent;

        switch (v.getId()) {
            case R.id.btn_login:
                intent = new Intent(LoginHintActivity.this, LoginActivity.class);
                // Forwards the same feature key so LoginActivity knows which feature follows; an
                // unknown key is not forwarded.
                if (NextView.equals("Coupon")) {
                    intent.putExtra("NextView", "Coupon");
                } else if (NextView.equals("Order")) {
                    intent.putExtra("NextView", "Order");
                }
                startActivity(intent);
                break;

            // Registration is opened without the feature key.
            case R.id.text_register:
                intent = new Intent(LoginHintActivity.this, RegisterActivity.class);
                startActivity(intent);
                break;
        }
    }
}
