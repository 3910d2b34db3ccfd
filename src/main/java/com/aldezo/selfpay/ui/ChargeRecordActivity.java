/*
 * Lists every stored charge record. setView loads them all from ChargeRecordRepo and binds each
 * one to an item_order row through an anonymous CommonAdapter, whose convert fills the plate,
 * order, amount, time and status fields. Several row fields are fixed strings rather than record
 * values, so every row reads as a temporary cash charge that was paid successfully. The bottom
 * button closes the screen.
 */
package com.aldezo.selfpay.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.android.tenet.autopaystation.widget.GeneralTopView;
import com.aldezo.selfpay.R;
import com.aldezo.selfpay.base.BaseActivity;
import com.aldezo.selfpay.custom.CommonAdapter;
import com.aldezo.selfpay.custom.ViewHolder;
import com.aldezo.selfpay.db.entity.ChargeRecord;
import com.aldezo.selfpay.db.repo.ChargeRecordRepo;
import com.aldezo.selfpay.util.DateUtils;
import com.aldezo.selfpay.util.ResourcesUtils;
import com.aldezo.selfpay.util.SPUtils;
import com.aldezo.selfpay.util.TextUtils;
import com.aldezo.selfpay.util.image.ImageLoaderUtils;

import java.util.List;

public class ChargeRecordActivity extends BaseActivity implements View.OnClickListener{

    private GeneralTopView topView;
    private ListView listView;
    private Button btn_back;

    private CommonAdapter commonAdapter;
    private List<ChargeRecord> items;

    @Override
    public boolean isEventable() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // This uses the activity_pay_order layout, which supplies the top_view, listview and
        // bottom_btn ids looked up in initView.
        setContentView(R.layout.activity_pay_order);
    }


    @Override
    public void initView() {
        super.initView();

        topView=findViewById(R.id.top_view);
        listView=findViewById(R.id.listview);
        btn_back=findViewById(R.id.bottom_btn);
    }

    @Override
    public void setView() {
        super.setView();

        String logo = SPUtils.getInstance().getString("autopayLogo", "");
        // Without a stored logo, the default header icon stays.
        if (!TextUtils.isEmpty(logo))
            ImageLoaderUtils.loadImage(logo,topView.getmComtopIcon());

        items = ChargeRecordRepo.getInstance().findAll();
        // With a null or empty result the adapter is never set, so the list stays empty.
        if (items == null || items.size() <= 0)
            return;
        commonAdapter = new CommonAdapter<ChargeRecord>(ChargeRecordActivity.this, items, R.layout.item_order, false) {

            @Override
            public void convert(ViewHolder helper, ChargeRecord item) {

                // The plate field is filled with the card number, not a plate.
                helper.setText(R.id.plate_num_tv, item.getCardNo());
                // The order number is shown after the stored snPrefix, which defaults to empty.
                helper.setText(R.id.order_num_tv, SPUtils.getInstance().getString("snPrefix", "") + item.getOrderNo() + "");
                // Card type and pay type are the same fixed strings for every record.
                helper.setText(R.id.card_type_tv, ResourcesUtils.getString(R.string.charging_temp));
                helper.setText(R.id.pay_type_tv, ResourcesUtils.getString(R.string.nowpay_cash));
                helper.setText(R.id.payamount_tv, item.getPayedMoney() + "");
                helper.setText(R.id.paymentamount_tv, item.getNeedMoney() + "");
                // This is the change owed, paid minus needed; for example, 20 - 13.5 shows 6.5.
                // Unlike the change result screen, it is not passed through formatDouble, but
                // subtractDouble keeps 5 - 4.8 at 0.2.
                helper.setText(R.id.needpayoutamount_tv, TextUtils.subtractDouble(item.getPayedMoney(), item.getNeedMoney()) + "");
                // This is the stored change amount, shown beside the computed owed value above, so
                // any shortfall appears as a difference between the two.
                helper.setText(R.id.payoutamount_tv, item.getChangeamount() + "");
                helper.setText(R.id.intime_tv, DateUtils.format(item.getInTime(), "yyyy-MM-dd HH:mm:ss"));
                helper.setText(R.id.paymenttime_tv, DateUtils.format(item.getTime(), "yyyy-MM-dd HH:mm:ss"));
                // An upload state of 1 means uploaded; any other value, including 0, shows not
                // uploaded.
                helper.setText(R.id.uploadstatus_tv, item.getUploadState()==1?ResourcesUtils.getString(R.string.order_up_success):ResourcesUtils.getString(R.string.order_up_not));
                // Pay status is the success string for every record, whatever the record holds.
                helper.setText(R.id.paystatus_tv, ResourcesUtils.getString(R.string.order_pay_success));
            }

        };
        listView.setAdapter(commonAdapter);
    }

    @Override
    public void setListener() {
        super.setListener();

        btn_back.setOnClickListener(ChargeRecordActivity.this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            // The back button closes the list; other ids reach default and do nothing.
            case R.id.bottom_btn:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public String getTAG() {
        return "ChargeRecordActivity";
    }
}
