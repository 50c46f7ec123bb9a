/*
 * Shows the soup-base items of the à-la-carte menu with per-row counts held by AddStockAdapter,
 * then copies those counts into the shared OrderInfo and moves on. The order and the menu are read
 * from DataHolder, so both must be set before this screen starts. Counts stay in the adapter until
 * nextStep runs, from the "下一步" title button or, for take-out and the big-pot channel, from a
 * single row tap. The next screen depends on the order type.
 */
package com.galvivia.hotpot12.ec;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Lets the user pick the soup-base pots earned by the à-la-carte order, up to the order's add-stock
 * count. The counts are written to the order only on "下一步".
 */
public class OrderStockActivity extends AppCompatActivity {
    /**
     * The same list the adapter shows, so when nextStep runs, the count at index i belongs to
     * stockList.get(i).
     */
    private List<OrderMenu.Item> stockList;
    private AddStockAdapter stockAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_stock);

        TextView textStoreName = (TextView) findViewById(R.id.text_store_name);
        // OrderInfo is read without a null check, so the screen before this one must have stored
        // it.
        textStoreName.setText(DataHolder.getInstance().getOrderInfo().getStoreName());

        TextView textDescription = (TextView) findViewById(R.id.text_description);
        textDescription.setText("單點滿218元\n可選擇湯底" + DataHolder.getInstance().getOrderInfo().getAddStockCount() + "鍋");

        stockList = DataHolder.getInstance().getOrderMenu().getAlacarteStock();

        ListView listView = (ListView) findViewById(R.id.stock_list);
        stockAdapter = new AddStockAdapter(this, stockList);
        listView.setAdapter(stockAdapter);

        // For take-out and "一大鍋" the adapter hides plus/minus, so a row tap chooses that single
        // pot and moves on.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Only these two cases react to a row tap. In every other case the tap does
                // nothing, and counts change only through the adapter's own controls.
                if (DataHolder.getInstance().getOrderInfo().getType().equals(OrderInfo.ORDER_TYPE_TOGO) || DataHolder.getInstance().getOrderInfo().getChannelName().equals(OrderInfo.CHANNEL_NAME_BIG)) {
                    List<Integer> countList = stockAdapter.getCountList();
                    for (int i = 0; i < countList.size(); i++) {
                        // Example: with four rows, a tap on position 2 gives counts [0, 0, 1, 0]
                        // and clears any earlier choice.
                        countList.set(i, i == position ? 1 : 0);
                    }
                    // nextStep writes every row, so the pots not chosen are written as 0.
                    nextStep();
                }
            }
        });

        initTitleBar();
    }

    @Override
    public void onBackPressed() {
        // This relies on initTitleBar having installed the custom title bar in onCreate.
        Button btnBack = (Button) getSupportActionBar().getCustomView().findViewById(R.id.btn_back);
        btnBack.performClick();
    }

    private void initTitleBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setCustomView(R.layout.titlebar);
            actionBar.setDisplayShowCustomEnabled(true);
        }
        // The custom view is read again here. Zeroing the Toolbar parent's insets lets the title
        // bar span the full width.
        View viewActionBar = getSupportActionBar().getCustomView();
        Toolbar parent = (Toolbar) viewActionBar.getParent();
        parent.setContentInsetsAbsolute(0, 0);

        TextView tvTitle = (TextView) viewActionBar.findViewById(R.id.text_toolbar_title);
        // Any other order type leaves the layout's default title text.
        if (DataHolder.getInstance().getOrderInfo().getType().equals(OrderInfo.ORDER_TYPE_TOGO))
            tvTitle.setText("外帶點餐");
        else if (DataHolder.getInstance().getOrderInfo().getType().equals(OrderInfo.ORDER_TYPE_DINEIN))
            tvTitle.setText("內用預點");
        tvTitle.setBackground(null);

        Button btnBack = (Button) viewActionBar.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button btnInfo = (Button) viewActionBar.findViewById(R.id.btn_info);
        btnInfo.setVisibility(View.GONE);

        // The reload button is reused as the "下一步" button, placed as in OrderDrinkActivity.
        Button btnReload = (Button) viewActionBar.findViewById(R.id.btn_reload);
        RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        buttonLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        // The 50dp width and the 20dp margin are converted to pixels for the screen density. At
        // density 2.0 they become 100px and 40px.
        buttonLayoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50.0f, getResources().getDisplayMetrics());
        buttonLayoutParams.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20.0f, getResources().getDisplayMetrics());
        btnReload.setLayoutParams(buttonLayoutParams);
        btnReload.setBackground(null);
        btnReload.setText("下一步");
        btnReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextStep();
            }
        });
    }

    /**
     * Writes every row's count back to the order (0 removes the stock), then goes on to the drinks
     * for dine-in, or to the confirmation for take-out. This screen is not finished, so backing
     * out of the next one returns here.
     */
    private void nextStep() {
        // The adapter keeps one count per stock row, in row order.
        List<Integer> countList = stockAdapter.getCountList();
        for (int i = 0; i < countList.size(); i++) {
            // This is called for every row, counts of 0 included, which the method comment says
            // removes that stock from the order.
            DataHolder.getInstance().getOrderInfo().addAlacarteStockOrderList(stockList.get(i).getNo(), countList.get(i));
        }

        Intent intent;
        // Any type other than dine-in, take-out included, goes to the confirmation screen.
        if (DataHolder.getInstance().getOrderInfo().getType().equals(OrderInfo.ORDER_TYPE_DINEIN))
            intent = new Intent(OrderStockActivity.this, OrderDrinkActivity.class);
        else
            intent = new Intent(OrderStockActivity.this, OrderConfirmActivity.class);
        startActivity(intent);
    }
}
