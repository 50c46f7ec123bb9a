/*
 * Lets a diner choose a dine-in table type and head count, then opens OrderMenuActivity with that
 * choice. onCreate builds a custom title bar, tints the two radio buttons on Android 5.0 and
 * above, and sets up the adult and child pickers. Those two picker fields are the activity's
 * shared state: initNumberPicker fills them, onValueChange links their ranges, and onClick reads
 * them. The store and ticket extras this activity was started with are passed on unchanged to the
 * menu screen. The back key clicks the title bar's back button, so both paths end in finish().
 */
package com.galvivia.hotpot12.ec;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.lang.reflect.Field;

public class QRCodeOrderActivity extends AppCompatActivity implements NumberPicker.OnValueChangeListener {

    /**
     * Limit on adults plus children. The picker ranges below keep the sum at or under this value.
     */
    static final int MAX_PEOPLE_FOR_A_TABLE = 5;

    NumberPicker child_picker;
    NumberPicker adult_picker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_order);
        initTitleBar();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//5.0 or above
            RadioButton radioButtonSingle = (RadioButton) findViewById(R.id.radioButton_single);
            radioButtonSingle.setButtonTintList( ColorStateList.valueOf( Color.rgb(142,195,31) ) );
            RadioButton radioButtonBig = (RadioButton) findViewById(R.id.radioButton_big);
            radioButtonBig.setButtonTintList( ColorStateList.valueOf( Color.rgb(142,195,31) ) );
        }

        initNumberPicker();
    }

    @Override
    public void onBackPressed() {
        // Goes through the title bar button's click handler instead of calling finish() here, so
        // the back key and the on-screen button share one exit path.
        Button btn = (Button) getSupportActionBar().getCustomView().findViewById(R.id.btn_back);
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

        // getCustomView() is called without a null check, so an action bar must exist. The cast on
        // the next line requires the custom view's parent to be a Toolbar.
        View v = getSupportActionBar().getCustomView();
        Toolbar parent = (Toolbar) v.getParent();
        // Zero content insets let the custom title bar span the whole toolbar width.
        parent.setContentInsetsAbsolute(0, 0);

        TextView tv = (TextView) v.findViewById(R.id.text_toolbar_title);
        tv.setText("內用預點");
        tv.setBackground(null);

        Button btn = (Button) v.findViewById(R.id.btn_back);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });

        btn = (Button) v.findViewById(R.id.btn_info);
        btn.setVisibility(View.GONE);

        btn = (Button) v.findViewById(R.id.btn_reload);
        btn.setVisibility(View.GONE);
    }

    private void initNumberPicker()
    {
        adult_picker = (NumberPicker) findViewById(R.id.numberPicker_adult);
        adult_picker.setMinValue(1);
        // Adults run from 1 to MAX-1, so at least one seat is always left for the child picker.
        adult_picker.setMaxValue(MAX_PEOPLE_FOR_A_TABLE - 1);
        // Wrapping is turned off after the range is set, because changing the min or max can turn
        // wrapping back on.
        adult_picker.setWrapSelectorWheel(false);
        adult_picker.setOnValueChangedListener(this);
        adult_picker.setValue(1);
        // Blocking descendant focus stops the picker's inner EditText from taking focus, so values
        // change only by scrolling the wheel.
        adult_picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        // set the text color & text size of adult_picker
        int childCount = adult_picker.getChildCount();
        // The loop looks for the inner EditText, which shows the selected value. The private wheel
        // paint is read by reflection to style the neighbouring values in the same colour and
        // size. If the field is missing or inaccessible, the exception is logged and the picker
        // keeps its default look.
        for(int i = 0 ; i < childCount ; i++)
        {
            View child = adult_picker.getChildAt(i);
            if(child instanceof EditText) {
                try {
                    Field selectorWheelPaintField = adult_picker.getClass().getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);

                    Paint paint = ((Paint) selectorWheelPaintField.get(adult_picker));
                    paint.setTextSize(72);
                    paint.setColor(Color.rgb(83, 127, 170));
                    ((EditText) child).setTextSize(24);
                    ((EditText) child).setTextColor(Color.rgb(83, 127, 170));
                    // Redraws the picker so the changed paint is used right away.
                    adult_picker.invalidate();
                } catch (NoSuchFieldException e) {
                    Log.w("setTextColor", e);
                } catch (IllegalAccessException e) {
                    Log.w("setTextColor", e);
                } catch (IllegalArgumentException e) {
                    Log.w("setTextColor", e);
                }
            }
        }

        // Children may be zero. The first max of MAX-1 (4) fits the adult default of 1, because 1
        // + 4 = 5.
        child_picker = (NumberPicker) findViewById(R.id.numberPicker_child);
        child_picker.setMinValue(0);
        child_picker.setMaxValue(MAX_PEOPLE_FOR_A_TABLE - 1);
        child_picker.setWrapSelectorWheel(false);
        child_picker.setOnValueChangedListener(this);
        child_picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        // set the text color & text size of child_picker
        childCount = child_picker.getChildCount();
        for(int i = 0 ; i < childCount ; i++)
        {
            View child = child_picker.getChildAt(i);
            if(child instanceof EditText) {
                try {
                    Field selectorWheelPaintField = child_picker.getClass().getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);

                    Paint paint = ((Paint) selectorWheelPaintField.get(child_picker));
                    paint.setTextSize(72);
                    paint.setColor(Color.rgb(81, 162, 126));
                    ((EditText) child).setTextSize(24);
                    ((EditText) child).setTextColor(Color.rgb(81, 162, 126));
                    child_picker.invalidate();
                } catch (NoSuchFieldException e) {
                    Log.w("setTextColor", e);
                } catch (IllegalAccessException e) {
                    Log.w("setTextColor", e);
                } catch (IllegalArgumentException e) {
                    Log.w("setTextColor", e);
                }
            }
        }

    }

    /**
     * Handles only btn_next. Any other view id falls through the switch and does nothing.
     */
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.btn_next:
            RadioGroup radioGroup = (RadioGroup)findViewById(R.id.radio_group);
            // If neither radio button is checked, the channel stays empty and the minimum stays at
            // 1.
            String channelNo = ""; // default value
            int least_person_count = 1;
            if (radioGroup.getCheckedRadioButtonId() == R.id.radioButton_single) {
                channelNo = String.valueOf(TicketInfo.CHANNEL_PERSONAL);
                least_person_count = 1;
            }
            else if (radioGroup.getCheckedRadioButtonId() == R.id.radioButton_big) {
                channelNo = String.valueOf(TicketInfo.CHANNEL_BIG);
                least_person_count = 2;
            }

            int adults = adult_picker.getValue();
            int children = child_picker.getValue();
            // Example: big table with 1 adult and 0 children gives 1 < 2, so a reminder dialog is
            // shown and no screen is opened.
            if (adults + children < least_person_count) {
                MessageDialog.showMessage(this, "貼心提醒", "至少要" + least_person_count +"人以上用餐");
                return;
            }
            else {
                Intent intent = new Intent(QRCodeOrderActivity.this, OrderMenuActivity.class);
                // Counts and the channel are passed as strings, not ints, so the receiver must
                // read them with getStringExtra.
                intent.putExtra("channelno", channelNo);
                intent.putExtra("childcount", String.valueOf(children));
                intent.putExtra("adultcount", String.valueOf(adults));
                intent.putExtra("storeno", getIntent().getStringExtra("storeno"));
                intent.putExtra("ticket_no", getIntent().getStringExtra("ticket_no"));
                intent.putExtra("ticket_code", getIntent().getStringExtra("ticket_code"));
                intent.putExtra("type", OrderInfo.ORDER_TYPE_DINEIN);
                startActivity(intent);
            }
            break;
        }
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal)
    {
        // Only adult changes reshape the child range. Example: adults set to 3 gives a child range
        // of 0–2, and the child value resets to 0. Any earlier child count is dropped.
        if (picker.equals(adult_picker)) {
            child_picker.setMinValue(0);
            child_picker.setMaxValue(MAX_PEOPLE_FOR_A_TABLE - newVal);
            child_picker.setWrapSelectorWheel(false);
            child_picker.setValue(0);
        }
    }

}
