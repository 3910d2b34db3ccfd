/*
 * Shows a dimmed, modal dialog with a list of cash denominations held by a RepairAdapter, and
 * turns those counts into a CashDenom. The constructor inflates the layout, picks the adapter mode
 * from function and sets the content view at three fifths of the screen width, so the dialog's own
 * view lookups work from then on. Callers set the title and the OK button's action afterwards. As
 * cash is added, setNotififyDataSetChanged raises the matching count, and getCashDenom subtracts a
 * before snapshot from each count.
 */
package com.aldezo.selfpay.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.aldezo.selfpay.R;
import com.aldezo.selfpay.bean.RefillMoneyBean;
import com.aldezo.selfpay.custom.RepairAdapter;
import com.aldezo.selfpay.device.CashDenom;
import com.aldezo.selfpay.util.DialogUtil;

import java.util.ArrayList;

/**
 * 加钱自定义窗口类
 */
public class AddCashDialog extends Dialog {
	private Context context;
	private View view;
	private TextView dialog_title;
	private ListView dialog_list_view;
	private Button dialog_ok;
	private RepairAdapter repairAdapter;

	public AddCashDialog(Activity context, int function, ArrayList<RefillMoneyBean> list) {
		super(context, R.style.commonDialog);
		this.context = context;
		// 背景变暗
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.dimAmount = 0.5f;
		getWindow().setAttributes(params);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		view = LayoutInflater.from(context).inflate(R.layout.dialog_add_cash, null);
		initViews();
		// Only 1 and 2 create an adapter; with any other function value repairAdapter stays null
		// and the list gets a null adapter.
		if (function == 1) {
			repairAdapter = new RepairAdapter(context, 1, list);
		} else  if (function == 2) {
			repairAdapter = new RepairAdapter(context, 2, list);

		}
		dialog_list_view.setAdapter(repairAdapter);

		// This first setContentView call attaches the inflated view, which setTitleVisible needs
		// because it looks up the title layout through the dialog itself.
		setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
		this.setCanceledOnTouchOutside(false);
	}

	private void initViews() {
		dialog_title = view.findViewById(R.id.dialog_title);
		dialog_ok = view.findViewById(R.id.dialog_ok);
		dialog_list_view = view.findViewById(R.id.dialog_list_view);
	}

	public void setWidthHeight(LinearLayout.LayoutParams params) {
		setContentView(view, params);
	}

	public void setHeight(int height) {
		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
		// Integer math multiplies before dividing, so a 1080 px wide screen gives 1080*3/5 = 648
		// px.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dm.widthPixels*3/5, height);
		setWidthHeight(params);
	}

	@Override
	public void setTitle(int strID) {
		// Any id of zero or below hides the title instead of setting text.
		if (strID <= 0) {
			setTitleVisible(false);
		} else {
			setTitleVisible(true);
			dialog_title.setText(strID);
		}
	}

	public void setTitle(String title) {
		if (TextUtils.isEmpty(title)) {
			setTitleVisible(false);
		} else {
			setTitleVisible(true);
			dialog_title.setText(title);
		}
	}

	public void setTitleVisible(boolean visible) {
		findViewById(R.id.dialog_title_lay).setVisibility(
				visible ? View.VISIBLE : View.GONE);
		// Hiding the title calls setContentView again with a fixed dp_120 height in place of wrap
		// content.
		if (!visible) {
			setHeight(AddCashDialog.this.getContext().getResources()
					.getDimensionPixelOffset(R.dimen.dp_120));
		}
	}

	public void dealDialogBtn(int strID, final DialogUtil.ConfirmListener confirmListener) {
		// Zero or negative ids fall back to the sure string.
		if (strID <= 0) {
			strID = R.string.sure;
		}

		View.OnClickListener ok_OnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listener the dialog always closes; otherwise the listener's return value
				// decides, so returning false keeps it open.
				boolean canClose = true;
				if (confirmListener != null) {
					canClose = confirmListener.onClick(context, v);
				}
				if (canClose) {
					closeSoftInput();
					dismiss();
				}
			}
		};
		dialog_ok.setText(strID);
		dialog_ok.setOnClickListener(ok_OnClickListener);
	}

	public void dealDialogBtn(final DialogUtil.ConfirmListener confirmListener) {
		dealDialogBtn(R.string.sure, confirmListener);
	}

	/** 强制隐藏输入法窗口 */
	private void closeSoftInput() {
		// peekDecorView gives null before the window's decor exists, so the keyboard is only
		// hidden once there is a window token.
		View decorView = getWindow().peekDecorView();
		if (decorView != null) {
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(decorView.getWindowToken(), 0);
		}
	}

	/**
	 * 加币,各币种数量从新赋值-适配器内部刷新
	 * @param denomination 键值
	 */
	public void setNotififyDataSetChanged(double denomination) {
		if (repairAdapter.amountList != null && repairAdapter.amountList.size() > 0) {
			for (int i = 0; i < repairAdapter.amountList.size(); i++) {
				// Denominations are compared exactly as doubles, and every entry that matches gets
				// one more, so duplicate denominations all rise together.
				if (repairAdapter.amountList.get(i).getDenomination() == denomination) {
					repairAdapter.amountList.get(i).setAmount(repairAdapter.amountList.get(i).getAmount() + 1);
				}
			}
		}
		// alertPostion is reset to -1 before the redraw on every call, even when no entry matched.
		repairAdapter.alertPostion = -1;
		repairAdapter.notifyDataSetChanged();
	}

	/**
	 * 找零,设置找零结果
	 * @return cashDenom设置数据
	 */
	public CashDenom getCashDenom(int[] before) {
		CashDenom cashDenom = new CashDenom();
		// With a null or empty list, the CashDenom is returned without any setByIndex call.
		if (repairAdapter.amountList != null && repairAdapter.amountList.size() > 0) {
			for (int i = 0; i < repairAdapter.amountList.size(); i++) {
				// before is read by list position and needs at least amountList.size() entries;
				// each slot gets the stored count minus before, e.g. 10 held and 3 before gives 7.
				cashDenom.setByIndex(i, repairAdapter.amountList.get(i).getAmount() - before[i]);
			}
		}
		return cashDenom;
	}

	public CashDenom getCashDenom(int[] before, int[] slots) {
		CashDenom cashDenom = new CashDenom();
		// A null slots array also leaves the CashDenom untouched.
		if (repairAdapter.amountList != null && repairAdapter.amountList.size() > 0
				&& slots != null) {
			for (int i = 0; i < repairAdapter.amountList.size(); i++) {
				// slots maps each list position to its slot in CashDenom and in before, so slots
				// needs at least as many entries as amountList, and before must cover every slot
				// it names.
				cashDenom.setByIndex(slots[i], repairAdapter.amountList.get(i).getAmount() - before[slots[i]]);
			}
		}
		return cashDenom;
	}
}
