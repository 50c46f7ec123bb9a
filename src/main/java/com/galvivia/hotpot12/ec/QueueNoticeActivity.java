/*
 * Shows the queue notice layout under a custom title bar with a grey background and a close icon
 * on its back button. Clicking that button finishes the activity, and the info and reload buttons
 * are hidden. The back key clicks the same button, so both exits go through one handler.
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

public class QueueNoticeActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_queue_notice);
		initTitleBar();
	}

    @Override
	public void onBackPressed(){
		Button btn = (Button) getSupportActionBar().getCustomView().findViewById(R.id.btn_back);
		btn.performClick();
	}

	private void initTitleBar(){
		ActionBar bar= getSupportActionBar();
		// The action bar is used without a null check, so the theme must provide one.
		bar.setDisplayShowHomeEnabled(false);
		bar.setDisplayShowTitleEnabled(false);
		bar.setCustomView(R.layout.titlebar);
		bar.setDisplayShowCustomEnabled(true);

		View v = getSupportActionBar().getCustomView();
		// The background is cleared first so the solid colour set next replaces the layout's
		// background.
		v.setBackground(null);
		v.setBackgroundColor( Color.rgb(229, 228, 227) );

		Toolbar parent = (Toolbar) v.getParent();
		parent.setContentInsetsAbsolute(0, 0);

		TextView tv = (TextView) v.findViewById(R.id.text_toolbar_title);
		tv.setText("候位須知");
		tv.setTextColor( Color.rgb(92, 93, 93) );
		tv.setBackground(null);

		Button btn = (Button) v.findViewById(R.id.btn_back);
		btn.setBackgroundResource(R.drawable.btn_webview_close);
		btn.setOnClickListener(new View.OnClickListener() {	//監聽

			@Override
			public void onClick(View view) {
				QueueNoticeActivity.this.finish();
			}
		});


		btn = (Button) v.findViewById(R.id.btn_info);
		btn.setVisibility(View.GONE);

		btn = (Button) v.findViewById(R.id.btn_reload);
		btn.setVisibility(View.GONE);
	}

}
