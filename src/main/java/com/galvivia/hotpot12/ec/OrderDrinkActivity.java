/*
 * Builds the drink-selection step of an order from the order held in the DataHolder singleton.
 * onCreate fills in the store name, the order type and a two-line prompt with the required drink
 * count enlarged and colored. It lists the menu's drinks through DrinkAdapter, then sets up the
 * custom title bar. The title bar's back button finishes the activity, and the system back key
 * goes through that same button. The repurposed Next button checks that the drinks chosen in the
 * combo detail add up to the required count before it starts OrderConfirmActivity.
 */
package com.galvivia.hotpot12.ec;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class OrderDrinkActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_drink);

        TextView textStoreName = (TextView) findViewById(R.id.text_store_name);
        textStoreName.setText(DataHolder.getInstance().getOrderInfo().getStoreName());

        TextView textType = (TextView) findViewById(R.id.text_type);
        // The order type has to be set before this screen opens. For a value matching neither
        // constant, neither branch runs, and the type and description texts keep whatever the
        // layout gives them.
        if (DataHolder.getInstance().getOrderInfo().getType().equals(OrderInfo.ORDER_TYPE_TOGO)) {
            textType.setText("外帶");

            // For takeout, the required drink count is the combo detail's main course total,
            // summed over every group.
            int mainCourseCount = DataHolder.getInstance().getOrderInfo().getComboOrderDetail().getMainCourseCount();
            // The count sits at index 5 and again 7 characters after its end (份, newline, 5 chars).
            // With 3 the text is "您已點套餐3份\n請選擇飲品3杯", digits at 5 and 13.
            int digits = String.valueOf(mainCourseCount).length();
            SpannableString spannableString = new SpannableString("您已點套餐"+mainCourseCount+"份"+"\n"+"請選擇飲品"+mainCourseCount+"杯");
            // The color and size spans share one range, so the count is drawn orange at 1.5 times
            // the normal size. SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge from
            // taking the style.
            spannableString.setSpan(new ForegroundColorSpan(Color.rgb(241, 136, 47)), 5, 5 + digits, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new RelativeSizeSpan(1.5f), 5, 5 + digits, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // A two-digit count moves both ranges: with 12 combos the first span is 5 to 7 and
            // this one 14 to 16.
            spannableString.setSpan(new ForegroundColorSpan(Color.rgb(241, 136, 47)), 12 + digits, 12 + 2 * digits, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new RelativeSizeSpan(1.5f), 12 + digits, 12 + 2 * digits, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            TextView textDescription = (TextView) findViewById(R.id.text_description);
            textDescription.setText(spannableString);
        }
        else if (DataHolder.getInstance().getOrderInfo().getType().equals(OrderInfo.ORDER_TYPE_DINEIN)) {
            // The party is shown as adults then children, so 2 adults and 1 child give "內用-2大1小".
            textType.setText("內用-" + DataHolder.getInstance().getOrderInfo().getAdultCount() + "大" + DataHolder.getInstance().getOrderInfo().getChildCount() + "小");

            TextView textChannel = (TextView) findViewById(R.id.text_channel);
            // The channel line is made visible only on the dine-in path.
            textChannel.setVisibility(View.VISIBLE);
            textChannel.setText(DataHolder.getInstance().getOrderInfo().getChannelName());

            // For dine-in, getMaxMainCourseCount returns adults plus children, so one drink is
            // required per guest.
            int mainCourseCount = DataHolder.getInstance().getOrderInfo().getMaxMainCourseCount();
            // The prefix is 7 characters, so the count sits at index 7 and again 7 characters after
            // its end. For example, 4 guests give "您的內用人數為4位\n請選擇飲品4杯", digits at 7 and 15.
            int digits = String.valueOf(mainCourseCount).length();
            SpannableString spannableString = new SpannableString("您的內用人數為"+mainCourseCount+"位"+"\n"+"請選擇飲品"+mainCourseCount+"杯");
            spannableString.setSpan(new ForegroundColorSpan(Color.rgb(241, 136, 47)), 7, 7 + digits, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new RelativeSizeSpan(1.5f), 7, 7 + digits, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // With 12 guests digits is 2, so the first span runs 7 to 9 and this one 16 to 18.
            spannableString.setSpan(new ForegroundColorSpan(Color.rgb(241, 136, 47)), 14 + digits, 14 + 2 * digits, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new RelativeSizeSpan(1.5f), 14 + digits, 14 + 2 * digits, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            TextView textDescription = (TextView) findViewById(R.id.text_description);
            textDescription.setText(spannableString);
        }

        ListView listView = (ListView) findViewById(R.id.drink_list);
        // The list shows the drinks of the menu held in DataHolder.
        DrinkAdapter drinkAdapter = new DrinkAdapter(this, DataHolder.getInstance().getOrderMenu().getDrinks());
        listView.setAdapter(drinkAdapter);

        initTitleBar();
    }

    @Override
    public void onBackPressed() {

        // This looks up the button inside the custom title bar view, so it depends on initTitleBar
        // having installed that view in onCreate.
        Button btnBack=(Button) getSupportActionBar().getCustomView().findViewById(R.id.btn_back);
        btnBack.performClick();
    }

    private void initTitleBar(){
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setCustomView(R.layout.titlebar);
            actionBar.setDisplayShowCustomEnabled(true);
        }
        // The custom view sits inside the action bar's Toolbar. Zeroing that Toolbar's content
        // insets lets the title bar layout reach both edges instead of starting after the default
        // inset.
        View viewActionBar = getSupportActionBar().getCustomView();
        Toolbar parent = (Toolbar) viewActionBar.getParent();//first get parent toolbar of current action bar
        parent.setContentInsetsAbsolute(0,0);// set padding programmatically to 0dp

        TextView tvTitle=(TextView) viewActionBar.findViewById(R.id.text_toolbar_title);
        if (DataHolder.getInstance().getOrderInfo().getType().equals(OrderInfo.ORDER_TYPE_TOGO))
            tvTitle.setText("外帶點餐");
        else if (DataHolder.getInstance().getOrderInfo().getType().equals(OrderInfo.ORDER_TYPE_DINEIN))
            tvTitle.setText("內用預點");
        tvTitle.setBackground(null);

        // Back only finishes this activity, leaving the order state in DataHolder as it is.
        Button btnBack=(Button) viewActionBar.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button btnInfo=(Button) viewActionBar.findViewById(R.id.btn_info);
        btnInfo.setVisibility(View.GONE);

        Button btnReload=(Button) viewActionBar.findViewById(R.id.btn_reload);
        // The button gets RelativeLayout params, so its parent in the title bar layout must be a
        // RelativeLayout for the end and center rules to take effect.
        RelativeLayout.LayoutParams buttonLayoutParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        buttonLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        // applyDimension turns dp into pixels with the screen density, and the cast truncates. At
        // density 2.0 the width is 100 px and the right margin 40 px; these values replace the
        // WRAP_CONTENT width given to the constructor.
        buttonLayoutParams.width=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50.0f, getResources().getDisplayMetrics());
        buttonLayoutParams.rightMargin=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20.0f, getResources().getDisplayMetrics());
        btnReload.setLayoutParams(buttonLayoutParams);
        btnReload.setBackground(null);
        btnReload.setText("下一步");
        btnReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The count stays 0 for any other order type, so the check then passes only when
                // no drink is chosen.
                int mainCourseCount=0;
                if (DataHolder.getInstance().getOrderInfo().getType().equals(OrderInfo.ORDER_TYPE_TOGO))
                    mainCourseCount=DataHolder.getInstance().getOrderInfo().getComboOrderDetail().getMainCourseCount();
                else if (DataHolder.getInstance().getOrderInfo().getType().equals(OrderInfo.ORDER_TYPE_DINEIN))
                    mainCourseCount=DataHolder.getInstance().getOrderInfo().getMaxMainCourseCount();

                int drinkCount=0;
                // This sums the quantities of every drink in the combo detail. For example, {A:2,
                // B:1} gives 3, which matches a takeout order of 3 main courses, while {A:2} gives
                // 2 and brings up the reminder dialog.
                for (String key:DataHolder.getInstance().getOrderInfo().getComboOrderDetail().getDrinkList().keySet()){
                    drinkCount=drinkCount+DataHolder.getInstance().getOrderInfo().getComboOrderDetail().getDrinkList().get(key);
                }

                // A mismatch keeps the user on this screen. Only an exact match moves on to the
                // confirmation step.
                if(mainCourseCount!=drinkCount) {
                    MessageDialog.showMessage(OrderDrinkActivity.this, "貼心提醒", "您點的飲品數量不正確！請重新選擇！");
                }
                else {
                    Intent intent = new Intent(OrderDrinkActivity.this, OrderConfirmActivity.class);
                    startActivity(intent);
                }
            }
        });
    }
}
