/*
 * Lets the signed-in member edit the profile cached by PreferenceManager. onCreate builds a custom
 * title bar, fills the form from the cached member JSON, and makes taps outside text fields hide
 * the keyboard. The birthday field opens a DatePickerDialog whose listener writes the date back as
 * yyyy/MM/dd. The send button runs updateMemberInfo, which validates the fields, encrypts each
 * value with AESClass and posts them through RestClient. On success the cache is rebuilt from the
 * form and the screen closes; a not-logged-in status clears the cache and restarts MainActivity.
 */
package com.galvivia.hotpot12.ec;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyMemberInfoActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_modify_member_info);

		initTitleBar();
		initMemberInfo();

		setupUI(findViewById(R.id.layout_modify_member_info));
	}

	@Override
	public void onBackPressed() {
		// Sends the system back key through the title bar's back button, whose listener finishes
		// the activity. This needs the custom view that initTitleBar installs.
		final Button btn = (Button) getSupportActionBar().getCustomView().findViewById(R.id.btn_back);
		btn.performClick();
	}

	private void initTitleBar() {
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			bar.setDisplayShowHomeEnabled(false);
			bar.setDisplayShowTitleEnabled(false);
			bar.setCustomView(R.layout.titlebar);
			bar.setDisplayShowCustomEnabled(true);
		}

		View v = getSupportActionBar().getCustomView();
		Toolbar parent =(Toolbar) v.getParent();
		// Zero insets let the custom title view span the full toolbar width.
		parent.setContentInsetsAbsolute(0, 0);

		TextView tv = (TextView) v.findViewById(R.id.text_toolbar_title);
		tv.setBackground(null);
		tv.setText("修改會員資料");

		Button btn = (Button) v.findViewById(R.id.btn_back);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		btn = (Button) v.findViewById(R.id.btn_info);
		btn.setVisibility(View.GONE);

		btn = (Button) v.findViewById(R.id.btn_reload);
		btn.setVisibility(View.GONE);
	}

	/**
	 * Handles clicks by view id. Ids other than the birthday field and the send button do nothing.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.editText_birthday: {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				// Hides the keyboard first, because tapping the birthday field would otherwise
				// bring it up over the picker.
				imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);

				Calendar myCalendar = Calendar.getInstance();
				EditText editText = (EditText) findViewById(R.id.editText_birthday);
				// The picker opens on the date already in the field. When the field is empty, or
				// its text does not parse, it opens on today.
				if (!editText.getText().toString().equals("")) {
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.TAIWAN);
					try {
						Date convertedDate = dateFormat.parse(editText.getText().toString());
						myCalendar.setTime(convertedDate);
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}

				// Calendar.MONTH is zero-based, the same as the monthOfYear that the picker hands
				// to the date listener.
				new DatePickerDialog(
						this,
						date,
						myCalendar.get(Calendar.YEAR),
						myCalendar.get(Calendar.MONTH),
						myCalendar.get(Calendar.DAY_OF_MONTH))
						.show();

				break;
			}
			case R.id.btn_send:
				updateMemberInfo();
				break;
			default:
				break;
		}
	}

	/**
	 * Fills the form from the cached member JSON. A cached empty string makes the JSONObject
	 * constructor throw, so nothing is filled. A missing key throws at getString, so fields after
	 * it stay blank.
	 */
	private void initMemberInfo() {
		try {
			JSONObject memberinfo = new JSONObject(PreferenceManager.getMemberInfo(this));

			TextView tv = (TextView) findViewById(R.id.text_account_content);
			tv.setText(memberinfo.getString("email"));

			EditText editText = (EditText) findViewById(R.id.editText_name);
			editText.setText(memberinfo.getString("name"));

			tv = (TextView) findViewById(R.id.text_mobile_content);
			tv.setText(memberinfo.getString("cellphone"));

			editText = (EditText) findViewById(R.id.editText_birthday);
			editText.setText(memberinfo.getString("birthday"));

			RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radio_group);
			// Gender "0" checks female and "1" checks male. Any other value leaves the group
			// unchecked, and updateMemberInfo then rejects the form until a choice is made.
			if (memberinfo.getString("gender").equals("0")) {
				radioGroup.check(R.id.radioButton_female);
			} else if (memberinfo.getString("gender").equals("1")) {
				radioGroup.check(R.id.radioButton_male);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Validates in order: name, then gender, then birthday. The first failure shows a message
	 * dialog and returns before any request is made. Every value put into postData is
	 * AESClass-encrypted, including the read-only email.
	 */
	private void updateMemberInfo() {
		JSONObject postData = new JSONObject();

		try {
			postData.put("email", AESClass.encrypt(((TextView) findViewById(R.id.text_account_content)).getText().toString()));
			EditText edit_text = (EditText) findViewById(R.id.editText_name);
			if (TextUtils.isEmpty(edit_text.getText())) {
				MessageDialog.showMessage(ModifyMemberInfoActivity.this, "修改會員資料", "請輸入姓名！");
				return;
			}
			postData.put("name", AESClass.encrypt(edit_text.getText().toString()));

			RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radio_group);
			if (radioGroup.getCheckedRadioButtonId() == R.id.radioButton_female) {
				postData.put("gender", AESClass.encrypt("0"));
			} else if (radioGroup.getCheckedRadioButtonId() == R.id.radioButton_male) {
				postData.put("gender", AESClass.encrypt("1"));
			} else {
				MessageDialog.showMessage(ModifyMemberInfoActivity.this, "修改會員資料", "請選擇性別！");
				return;
			}

			edit_text = (EditText) findViewById(R.id.editText_birthday);
			if (TextUtils.isEmpty(edit_text.getText())) {
				MessageDialog.showMessage(ModifyMemberInfoActivity.this, "修改會員資料", "請選擇生日");
				return;
			}
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.TAIWAN);
			try {
				Date convertedDate = dateFormat.parse(edit_text.getText().toString());

				// Today is formatted and parsed back so that it lands on 00:00 of the current day.
				// A birthday equal to today therefore passes, and only later dates are rejected.
				if (convertedDate.after(dateFormat.parse(dateFormat.format(new Date())))) {
					MessageDialog.showMessage(ModifyMemberInfoActivity.this, "修改會員資料", "生日日期不可以大於今天");
					return;
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
			postData.put("birthday",AESClass.encrypt(edit_text.getText().toString()));
		} catch (JSONException | NoSuchAlgorithmException | IllegalBlockSizeException | UnsupportedEncodingException | BadPaddingException | NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException e) {
			e.printStackTrace();
		}

		// Shown before the request. Both the Success and the Fail callback dismiss it.
		final LoadingDialog loadingDialog = new LoadingDialog(this);
		loadingDialog.show();

		RestClient restClient = new RestClient(this, API.POST, APICode.UpdateMemberInfo, API.UpdateMemberInfo, postData.toString(), new RestClient.Result() {
			@Override
			public void Success(String data) {
				loadingDialog.dismiss();

				try {
					JSONObject json = new JSONObject(data);
					// The outer "code" must equal API.HTTP_Status_OK before "data.status" is read.
					// A different code shows the response's "error" value, and a malformed body
					// shows the exception text.
					if (API.HTTP_Status_OK.equals(json.get("code").toString())) {
						json = json.getJSONObject("data");
						String status = json.getString("status");
						if (API.API_Status_SUCCESS.equals(status)) {
							// Rewrites the cache from the form, not from the server reply, before
							// the confirmation dialog is shown. The screen closes only when the
							// dialog button is pressed.
							updatePreferenceMemberInfo();

							AlertDialog.Builder dialog = new AlertDialog.Builder(ModifyMemberInfoActivity.this);
							dialog.setTitle("修改會員資料");
							dialog.setMessage("資料已修改成功");
							dialog.setNegativeButton("確定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									finish();
								}
							});
							dialog.show();
		        		} else if (API.API_Status_NONLOGIN.equals(status)) {
							CommonDialog dialog = new CommonDialog(ModifyMemberInfoActivity.this, "系統通知", "非登入狀態或已於其他裝置登入");
							dialog.setPositiveButton("確定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									// Empty token and member info mark the app as logged out.
									// NEW_TASK together with CLEAR_TASK drops the existing back
									// stack before MainActivity starts.
									PreferenceManager.setMemberToken(ModifyMemberInfoActivity.this, "");
									PreferenceManager.setMemberInfo(ModifyMemberInfoActivity.this, "");

									Intent intent = new Intent(ModifyMemberInfoActivity.this, MainActivity.class);
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
									startActivity(intent);
								}
							});
							dialog.show();
						} else {
							MessageDialog.showMessage(ModifyMemberInfoActivity.this, "修改會員資料", json.getString("message"));
						}
					} else {
						MessageDialog.showMessage(ModifyMemberInfoActivity.this, "修改會員資料", json.get("error").toString());
					}
				} catch (JSONException e) {
					MessageDialog.showMessage(ModifyMemberInfoActivity.this, "修改會員資料", e.toString());
				}
			}

			@Override
			public void Fail(String error) {
				loadingDialog.dismiss();

				// The network-error dialog is posted to the UI thread with runOnUiThread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						NetworkDialog.show(ModifyMemberInfoActivity.this, "連線異常", "您沒有連接網路或網路發生異常，請連上網路後重新再試！");
					}
				});
			}
		});
		restClient.execute();
	}

	/**
	 * Builds a new cache object. Only "uid" is carried over from the old cache, so any other
	 * stored key is dropped. Every other value is read back from the views as plain text.
	 */
	private void updatePreferenceMemberInfo() {
		try {
			JSONObject oldMemberinfo = new JSONObject(PreferenceManager.getMemberInfo(this));
			JSONObject newMemberinfo = new JSONObject();
			newMemberinfo.put("uid", oldMemberinfo.getString("uid"));

			RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radio_group);
			newMemberinfo.put("name", ((EditText) findViewById(R.id.editText_name)).getText().toString());
			// Gender is left out when no button is checked. After updateMemberInfo's validation
			// has passed, one button is always checked.
			if (radioGroup.getCheckedRadioButtonId() == R.id.radioButton_female) {
				newMemberinfo.put("gender", "0");
			} else if (radioGroup.getCheckedRadioButtonId() == R.id.radioButton_male) {
				newMemberinfo.put("gender", "1");
			}
			newMemberinfo.put("cellphone", ((TextView) findViewById(R.id.text_mobile_content)).getText());
			newMemberinfo.put("email", ((TextView) findViewById(R.id.text_account_content)).getText().toString());
			newMemberinfo.put("birthday", ((EditText) findViewById(R.id.editText_birthday)).getText());

			PreferenceManager.setMemberInfo(this, newMemberinfo.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void hideSoftKeyboard(Activity activity) {
		InputMethodManager inputMethodManager =
				(InputMethodManager)  activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// With no focused view there is no window token to pass, so the method returns without
		// hiding anything.
		if (activity.getCurrentFocus() == null)
			return;
		inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
	}

	/**
	 * Walks the view tree recursively from the given root. Each view that is not an EditText gets
	 * a touch listener that hides the keyboard, so tapping into a text field keeps it open. The
	 * listener returns false, so the touch still reaches the view's normal handling and buttons
	 * keep working. Views added after onCreate are not covered.
	 */
	public void setupUI(View view) {
		if(!(view instanceof EditText)) {
			view.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					hideSoftKeyboard(ModifyMemberInfoActivity.this);
					return false;
				}
			});
		}

		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View innerView = ((ViewGroup) view).getChildAt(i);
				setupUI(innerView);
			}
		}
	}

	/**
	 * The listener behind the birthday DatePickerDialog. For example, a pick of year 1990,
	 * monthOfYear 4 and day 3 writes "1990/05/03", which the parsers above read back.
	 */
	DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			Calendar newCalendar = Calendar.getInstance();
			newCalendar.set(year, monthOfYear, dayOfMonth);

			DateFormat format = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());

			EditText editText_birthday = (EditText) findViewById(R.id.editText_birthday);
			editText_birthday.setText(format.format(newCalendar.getTime()));
		}
	};
}
