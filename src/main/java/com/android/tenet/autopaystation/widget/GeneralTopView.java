/*
 * Title bar that inflates a top layout into itself. It holds a return button that finishes the
 * hosting activity, a title, an optional right-hand text, and an icon that opens LoginActivity
 * after five quick taps. Every constructor stores the context and runs init. In the layout editor
 * init stops after inflating, so the click handlers and most view references stay unset. The
 * background setters are redirected to the inner top layout.
 */
package com.android.tenet.autopaystation.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldezo.selfpay.R;
import com.aldezo.selfpay.ui.LoginActivity;

public class GeneralTopView extends RelativeLayout{
	private ImageView mComtopReturn,mComtopIcon;
	private TextView mComtopTitle,customer_right_button;
    /**记录第一次点击时间 **/  
    private long firstTime;
    /**点击次数**/
    private int clickNum = 0;
    /**
     * Window in milliseconds measured from the first tap of a run, not between consecutive taps.
     */
    private static final int MAX_CLICK_TIME = 2000;
    private static final int MAX_CLICK_COUNT = 5;
    private Context cxt;
    private RelativeLayout mTopLayout;
	public GeneralTopView(Context context, AttributeSet attrs) {
		super(context, attrs);
		cxt = context;
		init(context);
	}

	public GeneralTopView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		cxt = context;
		init(context);
	}
	public GeneralTopView(Context context, boolean flag) {
		super(context);
		cxt = context;
		init(context);
	}
	
    private void init(final Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.activity_top, this);
        mTopLayout = view.findViewById(R.id.top);//用来更改标题栏的背景颜色

        // In editor preview only mTopLayout is set, and the other view fields remain null.
        if (isInEditMode())
        	return;
        
        mComtopReturn = view.findViewById(R.id.comtop_return);
        mComtopReturn.setOnClickListener(new OnClickListener() {
			
			// The view must be created with an Activity context for this cast to succeed.
			@Override
			public void onClick(View v) {
				((Activity) cxt).finish();
			}
		});
        mComtopIcon = view.findViewById(R.id.comtop_icon);
        mComtopIcon.setOnClickListener(new OnClickListener() {
			 
			@Override
			public void onClick(View v) {
              
                // A gap of more than 2000 ms since the first tap restarts the count. For example,
                // taps at 0, 500, 1000, 1500 and 1900 ms reach five and open LoginActivity. If the
                // fifth tap comes at 2100 ms instead, the count resets and that tap becomes the
                // first of a new run.
                long secondTime = System.currentTimeMillis();  
                if ((secondTime - firstTime) > MAX_CLICK_TIME){
                    clickNum = 0;
                }
                if ((clickNum == 0)){  
                    firstTime =  System.currentTimeMillis();
                }  
  
                clickNum++;  
                if (clickNum >=MAX_CLICK_COUNT) {  
                    Intent intent = new Intent(context, LoginActivity.class);
                    context.startActivity(intent);
                    // Reset so that the next five-tap run starts from zero.
                    clickNum = 0;
                }  
			}
		});
        mComtopTitle= view.findViewById(R.id.comtop_title);
        customer_right_button = view.findViewById(R.id.customer_right_button);
    }
    
    public ImageView getmComtopIcon() {
        return mComtopIcon;
    }

    @Override
    public void setBackgroundColor(int colorId) {
		// Expects a color resource id, not a color value, and resolves it through the resources
		// before applying it.
		mTopLayout.setBackgroundColor(getResources().getColor(colorId));
	}
    @Override
    public void setBackgroundResource(int drawableid) {
    	mTopLayout.setBackgroundResource(drawableid);
	}
    public void setTitle(String title){
    	mComtopTitle.setText(title);

    }
    public String getTitle(){
    	return mComtopTitle.getText().toString();
    }
    /**
     * Makes the right-hand text visible. Nothing in this class hides it again.
     */
    public void setRight(String info){
    	customer_right_button.setText(info);
    	customer_right_button.setVisibility(View.VISIBLE);
	}
}
