/*
 * List adapter for refill rows, each a RefillMoneyBean holding a denomination and an amount. type
 * picks the mode. Type 1 shows a read-only count with a total of amount times denomination. Other
 * types hide the total and show the count field. Type 2 also writes typed counts back into the
 * beans. alertPostion records which row's count field gained focus last, and only that row writes
 * back. Row views are reused through a Holder kept in each view's tag, and each Holder stores the
 * position it currently shows.
 */
package com.aldezo.selfpay.custom;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldezo.selfpay.R;
import com.aldezo.selfpay.bean.RefillMoneyBean;

import java.util.ArrayList;
import java.util.List;

public class RepairAdapter extends BaseAdapter {
    private Context context;
    private int type;
    public List<RefillMoneyBean> amountList;
    /**
     * -1 means no count field has gained focus yet, so no watcher stores input until one does.
     */
    public int alertPostion=-1;



    public RepairAdapter(Context context, int type, ArrayList<RefillMoneyBean> amountList) {
        this.context = context;
        this.type = type;
        // Kept by reference and public, so type 2 edits change the caller's beans directly.
        this.amountList=amountList;

    }

    @Override
    public int getCount() {
        // A null list gives zero rows.
        if (amountList != null)
            return amountList.size();
        return 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns null for a null list or a position at or past the end.
        if (amountList != null && position < amountList.size())
            return amountList.get(position);
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        Holder holder = null;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_repair_dialog, null);
            holder = new Holder();
            initView(holder, view);
            view.setTag(holder);
            // Final copy for the listeners. Its position field is updated on every reuse, so they
            // always see the row now shown.
            final Holder rowHolder = holder;
            if(type==2){
                holder.item_number_et.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                        // Empty text is ignored, so clearing the field keeps the amount stored
                        // before.
                        if (!TextUtils.isEmpty(charSequence)) {
                            // Only the row that has focus writes back. Text that getView sets on
                            // other rows is therefore not stored as input. A recycled row reads
                            // the position it shows now.
                            if(alertPostion==rowHolder.position){
                                // Surrounding spaces are trimmed before parsing, so "12 " is
                                // stored as 12.
                                amountList.get(rowHolder.position).setAmount(Integer.parseInt(charSequence.toString().trim()));
                            }
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                    }
                });
                holder.item_number_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        if (hasFocus) {
                            // Losing focus leaves alertPostion unchanged, so the row stays the
                            // writer until another count field gains focus.
                            alertPostion = rowHolder.position;
                        }
                    }
                });
            }else{
                // For types other than 2, typed counts are never stored in the beans.
                holder.item_number_et.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                    }
                });
            }
        } else {
            holder = (Holder) view.getTag();
        }
        // Set before the setText calls below: if the type 2 watcher fires for the focused row, it
        // writes to the bean now shown.
        holder.position = position;

        holder.item_denomination.setText(String.valueOf(amountList.get(position).getDenomination()));
        // Both fields are made non-focusable, so in this mode the count and total are read-only.
        if (type == 1) {//Banknote refill
            holder.item_number_et.setText(String.valueOf(amountList.get(position).getAmount()));
            holder.item_amount_unit_tv.setText(R.string.note_amount_unit);
            holder.item_amount_ll.setVisibility(View.VISIBLE);
            // The total is amount times denomination, computed by multiplyDouble; for example, 3
            // notes of 50 give 150.
            setTotalMoney(holder.item_amount_et, position);
            setUnit(holder.item_total_amounts);
            holder.item_number_et.setFocusable(false);
            holder.item_amount_et.setFocusable(false);
        } else {
            holder.item_amount_unit_tv.setText(R.string.coin_amount_unit);
            holder.item_amount_ll.setVisibility(View.GONE);
            // A zero count shows an empty field. The type 2 watcher ignores empty text, so the
            // bean keeps 0.
            if(amountList.get(position).getAmount()==0){
                holder.item_number_et.setText("");
            }else {
                holder.item_number_et.setText(String.valueOf(amountList.get(position).getAmount()));
            }


        }

        return view;
    }

    /**
     * Caches the row's child views together with the position the row currently shows.
     */
    private class Holder {
        private TextView item_denomination, item_total_amounts, item_amount_unit_tv;
        private EditText item_amount_et, item_number_et;
        private LinearLayout item_amount_ll;
        private int position;

    }

    private void setTotalMoney(EditText et, int position) {
        et.setText(String.valueOf(com.aldezo.selfpay.util.TextUtils.multiplyDouble(amountList.get(position).getAmount(),
                amountList.get(position).getDenomination())));
    }

    /**
     * 设置金额单位
     *
     * @param tv 单位TextView
     */
    private void setUnit(TextView tv) {
        tv.setText(String.format(context.getString(R.string.amount_unit), "", ""));
    }

    ///////////////////////////////////////////////////////////////////////////
    // 初始化View
    ///////////////////////////////////////////////////////////////////////////
    private void initView(Holder holder, View view) {
        holder.item_denomination = view.findViewById(R.id.item_denomination);
        holder.item_number_et = view.findViewById(R.id.item_number_et);
        holder.item_amount_unit_tv = view.findViewById(R.id.item_amount_unit_tv);
        holder.item_amount_ll = view.findViewById(R.id.item_amount_ll);
        holder.item_amount_et = view.findViewById(R.id.item_amount_et);
        holder.item_total_amounts = view.findViewById(R.id.item_total_amounts);
    }


}
