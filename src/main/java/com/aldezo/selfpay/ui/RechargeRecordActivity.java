/*
 * Shows the locally stored recharge records as a list, one row per record, under a header that can
 * show a configured logo. setView loads every record from RechargeRecordRepo and binds each one to
 * the item_order row through an anonymous CommonAdapter. setView reads the views that initView
 * assigned, so initView must run first. The bottom button closes the screen.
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
import com.aldezo.selfpay.db.entity.RechargeRecord;
import com.aldezo.selfpay.db.repo.RechargeRecordRepo;
import com.aldezo.selfpay.util.DateUtils;
import com.aldezo.selfpay.util.ResourcesUtils;
import com.aldezo.selfpay.util.SPUtils;
import com.aldezo.selfpay.util.TextUtils;
import com.aldezo.selfpay.util.image.ImageLoaderUtils;

import java.util.List;

public class RechargeRecordActivity extends BaseActivity implements View.OnClickListener {

    private GeneralTopView topView;
    private ListView listView;
    private Button btn_back;

    private List<RechargeRecord> items;
    private CommonAdapter commonAdapter;

    @Override
    public boolean isEventable() {
        return false;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This layout must contain top_view, listview and bottom_btn, because initView looks up
        // those IDs.
        setContentView(R.layout.activity_pay_order);

    }

    @Override
    public void initView() {
        super.initView();
        topView= findViewById(R.id.top_view);
        listView= findViewById(R.id.listview);
        btn_back= findViewById(R.id.bottom_btn);
    }

    @Override
    public void setView() {
        super.setView();
        // An unset "autopayLogo" preference gives the empty default, and then no image is loaded.
        String logo= SPUtils.getInstance().getString("autopayLogo","");
        if (!TextUtils.isEmpty(logo)){
            ImageLoaderUtils.loadImage(logo,topView.getmComtopIcon() );
        }
        items = RechargeRecordRepo.getInstance().findAll();
        // If the repository returns null or no rows, no adapter is set and the list stays empty.
        if (items != null && items.size() > 0) {
            commonAdapter = new CommonAdapter<RechargeRecord>(this, items, R.layout.item_order, false) {
                @Override
                public void convert(ViewHolder holder, RechargeRecord payOrder) {

                    holder.setText(R.id.plate_num_tv,payOrder.getCardNo());
                    // The stored "snPrefix" goes in front of the order number and is empty if
                    // unset, so prefix "A" and order 42 show as "A42".
                    holder.setText(R.id.order_num_tv, SPUtils.getInstance().getString("snPrefix","") + String.valueOf(payOrder.getOrderNo()));
                    // The card type and pay type are fixed strings, the same on every row.
                    holder.setText(R.id.card_type_tv, ResourcesUtils.getString(R.string.charging_month));
                    holder.setText(R.id.pay_type_tv, ResourcesUtils.getString(R.string.nowpay_cash));
                    holder.setText(R.id.payamount_tv, String.valueOf(payOrder.getPayedMoney()));
                    holder.setText(R.id.paymentamount_tv, String.valueOf(payOrder.getNeedMoney()));

                    // The change due is the amount paid minus the amount needed, so 100 paid
                    // against 80 needed shows 20, and underpayment shows a negative value.
                    holder.setText(R.id.needpayoutamount_tv, String.valueOf(payOrder.getPayedMoney() - payOrder.getNeedMoney()));
                    holder.setText(R.id.payoutamount_tv, String.valueOf(payOrder.getRealchangeamount()));

                    // The row layout's "intime" label slot is relabelled here to show the maturity
                    // date instead.
                    holder.setText(R.id.intime,  ResourcesUtils.getString(R.string.maturity_date));

                    holder.setText(R.id.intime_tv,   DateUtils.format(payOrder.getValidEndDate(), "yyyy-MM-dd HH:mm:ss"));

                    holder.setText(R.id.paymenttime_tv,   DateUtils.format(payOrder.getTime(), "yyyy-MM-dd HH:mm:ss"));


                    // Only an upload state of exactly 1 counts as uploaded; any other value shows
                    // the not-uploaded text.
                    holder.setText(R.id.uploadstatus_tv, ResourcesUtils.getString(payOrder.getUploadState() == 1 ? R.string.order_up_success : R.string.order_up_not));
                    holder.setText(R.id.paystatus_tv, ResourcesUtils.getString(R.string.order_pay_success));


                }
            };
            listView.setAdapter(commonAdapter);
        }
    }

    @Override
    public void setListener() {
        super.setListener();
        btn_back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The bottom button is the only view wired to this listener, so any click here ends
            // the activity.
            case R.id.bottom_btn:
                finish();
                break;
        }
    }

    @Override
    public String getTAG() {
        return "RechargeRecordActivity";
    }

}
