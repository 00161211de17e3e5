/*
 * Builds in code a dialog with no title that shows a message, the app name in quotes below it, and
 * two equal-width buttons. One shared click listener tells the buttons apart by their string tags.
 * Tag "1" only closes the dialog. Tag "2" has the hosting activity open the store page for the
 * app's package and then closes. Touching outside does not dismiss it.
 */
package co.kr.ixdador.palmbox.filesecurity.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.kr.ixdador.palmbox.filesecurity.Activity_SecurityFileOpen;
import co.kr.ixdador.palmbox.filesecurity.view.applist.AppInfo;
import co.kr.ixdador.palmbox.filesecurity.view.applist.LayoutUtil;

public class MyMessageDlg extends Dialog {

	private static final String TAG = MyMessageDlg.class.getSimpleName();
	private String m_strMessage;

	private AppInfo m_appInfo;
	
	private Activity_SecurityFileOpen m_Activity;
	
	/**
	 * Sets no fields and no content view, so the dialog shows nothing and its click listener has
	 * no activity or app to use.
	 */
	public MyMessageDlg(Context context) {
		super(context);
	}

	public MyMessageDlg(Context context, String strMessage, AppInfo appInfo) {
		super(context);
		
		m_strMessage = strMessage;
		m_appInfo = appInfo;
		// The context must be an Activity_SecurityFileOpen, or this cast throws
		// ClassCastException; it is kept to start the store intent for a result.
		m_Activity = (Activity_SecurityFileOpen) context;
		
		// Android requires window features to be requested before setContentView, so this call
		// must come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCanceledOnTouchOutside(false);
		setContentView(addView());
	}
	
	private View addView()
	{
		RelativeLayout view = new RelativeLayout(getContext());
		view.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		view.setBackgroundColor(Color.parseColor("#ffffff"));

		TextView tvMessage = new TextView(getContext());
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(0, 0);
		layoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		layoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layoutParams.setMargins(LayoutUtil.getDeviceDIP(getContext(), 16), LayoutUtil.getDeviceDIP(getContext(), 16), 
				LayoutUtil.getDeviceDIP(getContext(), 16), LayoutUtil.getDeviceDIP(getContext(), 16));
		tvMessage.setLayoutParams(layoutParams);
		// m_appInfo must not be null here, because its name is read while the view is built.
		tvMessage.setText(m_strMessage + "\n\n\"" + m_appInfo.strName + "\"");
		// A generated id is needed so the button row can be placed BELOW this text view.
		tvMessage.setId(LayoutUtil.generateViewId());
		tvMessage.setGravity(Gravity.CENTER_HORIZONTAL);
		tvMessage.setTypeface(Typeface.DEFAULT_BOLD);
		tvMessage.setTextColor(Color.parseColor("#2f4f4f"));
		tvMessage.setTextAppearance(getContext(), android.R.attr.textAppearanceMedium);
		view.addView(tvMessage);
		
		LinearLayout layoutButton = new LinearLayout(getContext());
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.BELOW, tvMessage.getId());
		layoutParams.setMargins(LayoutUtil.getDeviceDIP(getContext(), 5), LayoutUtil.getDeviceDIP(getContext(), 5), 
				LayoutUtil.getDeviceDIP(getContext(), 5), LayoutUtil.getDeviceDIP(getContext(), 5));
		// With a weight sum of 1 and 0.5 on each button, the two buttons split the row in half.
		layoutButton.setWeightSum(1);
		layoutButton.setLayoutParams(layoutParams);
		layoutButton.setOrientation(LinearLayout.HORIZONTAL);
		
		Button btnCancle = new Button(getContext());
		LinearLayout.LayoutParams layoutParamsLL = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParamsLL.weight = (float) 0.5;
		btnCancle.setLayoutParams(layoutParamsLL);
		btnCancle.setOnClickListener(m_btnOkClick);
		btnCancle.setText("취소");
		// Tags, not view ids, decide the action in the listener: "1" cancels and "2" confirms.
		btnCancle.setTag("1");
		layoutButton.addView(btnCancle);
		
		Button btnOk = new Button(getContext());
		layoutParamsLL = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParamsLL.weight = (float) 0.5;
		btnOk.setLayoutParams(layoutParamsLL);
		btnOk.setOnClickListener(m_btnOkClick);
		btnOk.setText("확인");
		btnOk.setTag("2");
		layoutButton.addView(btnOk);
		
		view.addView(layoutButton);
		
		return view;
	}
	

	/**
	 * Shared by both buttons despite its name. A view whose tag is neither "1" nor "2" does
	 * nothing.
	 */
	private View.OnClickListener m_btnOkClick = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
				Object tag = view.getTag();
			
			if( tag.equals("2") ) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
	   		 	intent.setData(Uri.parse("market://details?id=" + m_appInfo.strPackage));
				// Request code 3 lets the activity recognise this result; the dialog closes right
				// after the intent is started.
				m_Activity.startActivityForResult(intent, 3);
				dismiss();
			} else if(tag.equals("1")) {
				dismiss();
			}
		}
	};
}
