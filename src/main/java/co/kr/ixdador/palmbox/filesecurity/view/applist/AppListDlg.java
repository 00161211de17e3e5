/*
 * Shows a dialog listing candidate apps for opening a file and records the user's choice. The
 * constructor first matches each launcher activity on the device against the AppInfo names and
 * fills in the package, activity, icon and flags. It then sorts the list and builds the whole view
 * tree in code, storing each row's views back into its AppInfo. A row click marks at most one
 * installed, supported entry through IS_CLICK. The button tagged "2" copies that entry to
 * m_SelectAppInfo and dismisses the dialog; the button tagged "1" clears it and dismisses, so
 * callers read m_SelectAppInfo after dismissal.
 */
package co.kr.ixdador.palmbox.filesecurity.view.applist;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import co.kr.ixdador.palmbox.filesecurity.Activity_SecurityFileOpen;
import co.kr.ixdador.palmbox.filesecurity.MyFileUile;
import co.kr.ixdador.palmbox.filesecurity.view.MyMessageDlg;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppListDlg extends Dialog {
	/**
	 * The caller's list; this dialog changes its entries in place and reorders it by sorting.
	 */
	private ArrayList<AppInfo> m_appList = null;
	private String m_strOpenFileName = null;
	
	private Activity_SecurityFileOpen m_Activity = null;
	
	/**
	 * An ARGB value with partial alpha, so a selected row is tinted rather than opaque.
	 */
	private static final String COLOR_CLICK = "#406495ed";
	private static final String COLOR_NORMAL = "#ffffff";

	private static final String TAG = "AppListDlg";
	
	/**
	 * Stays true until at least one entry matches an installed launcher activity. While it is
	 * true, the open button returns a placeholder instead of requiring a selection.
	 */
	private boolean m_bAllNotInstall = true;
	
	private boolean m_bScreenRotation = false;
	
	/**
	 * The result read after dismissal: null after the button tagged "1", the clicked entry, or an
	 * AppInfo(false) placeholder when nothing installed matched. It stays null if the dialog is
	 * dismissed any other way.
	 */
	public AppInfo m_SelectAppInfo = null;

	public AppListDlg(Context context) {
		super(context);
	}
	
	/**
	 * The context must be an Activity_SecurityFileOpen, because it is cast here and a
	 * ClassCastException is thrown otherwise.
	 */
	public AppListDlg(Context context, ArrayList<AppInfo> _m_appList, String _m_strOpenFileName) {
		super(context);
		m_Activity = (Activity_SecurityFileOpen)context;
		m_appList = _m_appList;
		m_strOpenFileName = _m_strOpenFileName;
		
		// requestWindowFeature must come before setContentView, which runs at the end of this
		// constructor; otherwise the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCanceledOnTouchOutside(false);
		
		// Sorting must run before the view is built, because the rows read IS_INSTALL, IS_SUPPORT,
		// the icon and the name, and they are laid out in list order.
		doSortAppList();

		setContentView(addAppListView());
	}
	
	public void setScreenRotation(boolean bScreenRoatation) {
		m_bScreenRotation = bScreenRoatation;
	}
	
	public boolean getScreenRoatation() {
		return m_bScreenRotation;
	}
	
	/**
	 * Lays out a title, a scroll area fixed at 230dp below it, and a button bar below the scroll
	 * area. The RelativeLayout BELOW rules depend on the ids generated for the title and the
	 * scroll view.
	 */
	private View addAppListView() {
		RelativeLayout ret = new RelativeLayout(getContext());
		ret.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		ret.setBackgroundColor(Color.parseColor(COLOR_NORMAL));
		
		TextView mTvTitle = new TextView(getContext());
		RelativeLayout.LayoutParams titleLay = new RelativeLayout.LayoutParams(
				0,
				0);
		// The zero sizes passed to the constructor are placeholders, replaced here by
		// WRAP_CONTENT.
		titleLay.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		titleLay.width = LinearLayout.LayoutParams.WRAP_CONTENT;
		titleLay.addRule(RelativeLayout.CENTER_HORIZONTAL);
		titleLay.setMargins(
				LayoutUtil.getDeviceDIP(getContext(), 16),
				LayoutUtil.getDeviceDIP(getContext(), 16),
				LayoutUtil.getDeviceDIP(getContext(), 16),
				LayoutUtil.getDeviceDIP(getContext(), 16));
		mTvTitle.setLayoutParams(titleLay);
		mTvTitle.setText("사용 가능한 어플리케이션");
		mTvTitle.setId(LayoutUtil.generateViewId());
		mTvTitle.setTypeface(Typeface.DEFAULT_BOLD);
		mTvTitle.setTextColor(Color.parseColor("#2f4f4f"));
		ret.addView(mTvTitle);
		
		RelativeLayout.LayoutParams scrParams = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				LayoutUtil.getDeviceDIP(getContext(), 230));
		scrParams.addRule(RelativeLayout.BELOW, mTvTitle.getId());
		
		ScrollView scrAppList = new ScrollView(getContext());
		scrAppList.setLayoutParams(scrParams);
		scrAppList.setBackgroundColor(Color.parseColor(COLOR_NORMAL));
		scrAppList.setId(LayoutUtil.generateViewId());
		

		LinearLayout linAppList = new LinearLayout(getContext());
		linAppList.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));
		linAppList.setBackgroundColor(Color.parseColor("#ffff00"));
		linAppList.setOrientation(LinearLayout.VERTICAL);
		scrAppList.addView(linAppList);
		
		int i = 0;
	    // When m_appList is null, no rows are built; only the title and buttons appear.
	    for (; m_appList != null && i < m_appList.size(); i++) {
			// item layout
			RelativeLayout.LayoutParams itemPamlParams = new RelativeLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			itemPamlParams.addRule(RelativeLayout.BELOW, mTvTitle.getId());
			RelativeLayout laytItemContents = new RelativeLayout(getContext());
			laytItemContents.setLayoutParams(itemPamlParams);
			laytItemContents.setBackgroundColor(Color.parseColor(COLOR_NORMAL));
			laytItemContents.setId(LayoutUtil.generateViewId());
			laytItemContents.setOnClickListener(m_ListClick);
	        laytItemContents.setPadding(
	        		LayoutUtil.getDeviceDIP(getContext(), 16),
	        		LayoutUtil.getDeviceDIP(getContext(), 3),
	        		LayoutUtil.getDeviceDIP(getContext(), 16),
	        		LayoutUtil.getDeviceDIP(getContext(), 3));
	        laytItemContents.setGravity(Gravity.CENTER_VERTICAL);

			//item icon
	        Button btnLink = null;
	        ImageView ivImage = null;
			// Installed entries get an icon. Other entries get a button whose tag carries the
			// AppInfo, so m_installClick knows which app it belongs to.
			if (m_appList.get(i).IS_INSTALL) {
		        ivImage = new ImageView(getContext());
				ivImage.setLayoutParams(new RelativeLayout.LayoutParams(
						LayoutUtil.getDeviceDIP(getContext(), 50), LayoutUtil.getDeviceDIP(getContext(), 50)));
				ivImage.setId(LayoutUtil.generateViewId());
	    		if (m_appList.get(i).DRAW_ICON != null) {
	    			ivImage.setImageDrawable(m_appList.get(i).DRAW_ICON);
	    		}
	    		laytItemContents.addView(ivImage);
		    } else {
		    	btnLink = new Button(getContext());
		    	btnLink.setLayoutParams(new RelativeLayout.LayoutParams(
		    			RelativeLayout.LayoutParams.WRAP_CONTENT,
		    			LayoutUtil.getDeviceDIP(getContext(), 50)));
		    	btnLink.setId(LayoutUtil.generateViewId());
		    	btnLink.setText("Link");
		    	btnLink.setTag(m_appList.get(i));
		    	btnLink.setOnClickListener(m_installClick);
		    	laytItemContents.addView(btnLink);
		    }
			
			TextView mTv1 = new TextView(getContext());
			RelativeLayout.LayoutParams tv1Params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			tv1Params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			tv1Params.addRule(RelativeLayout.CENTER_VERTICAL);
			tv1Params.setMargins(0, 0, LayoutUtil.getDeviceDIP(getContext(), 3), 0);
			mTv1.setLayoutParams(tv1Params);
			// Label rules: not installed gives "Not\ninstall"; installed and supported gives
			// "Install"; installed but unsupported gives "Not\nsupport".
			mTv1.setText(m_appList.get(i).IS_INSTALL ? (m_appList.get(i).IS_SUPPORT ? "Install" : "Not\nsupport") : "Not\ninstall");
			mTv1.setId(LayoutUtil.generateViewId());
			mTv1.setTextColor(Color.parseColor("#2f4f4f"));
			laytItemContents.addView(mTv1);

			boolean bAddView = false;
	    	// Rows for installed but unsupported apps are built but never added to the list. Their
	    	// views are still stored in the AppInfo below, so m_ListClick still finds a non-null
	    	// LAYOUT for them.
	    	if (mTv1.getText().equals("Install")
	    			|| mTv1.getText().equals("Not\ninstall")) {
	    		bAddView = true;
	    	} else if (mTv1.getText().equals("Not\nsupport")) {
	    		bAddView = false;
	    	}
			
			// item text
			TextView mTv2 = new TextView(getContext());
			RelativeLayout.LayoutParams tv2Params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			
			tv2Params.addRule(RelativeLayout.LEFT_OF, mTv1.getId());
	    	// Exactly one of ivImage and btnLink is non-null, chosen by the same IS_INSTALL test
	    	// as above, so the RIGHT_OF anchor always exists.
	    	if (m_appList.get(i).IS_INSTALL) {
	    		tv2Params.addRule(RelativeLayout.RIGHT_OF, ivImage.getId());
	    	} else {
	    		tv2Params.addRule(RelativeLayout.RIGHT_OF, btnLink.getId());
	    	}
			tv2Params.addRule(RelativeLayout.CENTER_VERTICAL);
			tv2Params.setMargins(LayoutUtil.getDeviceDIP(getContext(), 3), 0, 0, 0);
			mTv2.setLayoutParams(tv2Params);
			mTv2.setText(m_appList.get(i).strName);
			mTv2.setId(LayoutUtil.generateViewId());
			mTv2.setTextColor(Color.parseColor("#2f4f4f"));
			laytItemContents.addView(mTv2);
			
			// The row views are kept so the click handler can compare ids and recolor the rows.
			m_appList.get(i).LAYOUT = laytItemContents;
			m_appList.get(i).ICON = ivImage;
			m_appList.get(i).INSTALL = mTv1;
			m_appList.get(i).NAME = mTv2;
			
	    	if (bAddView) {
	    		linAppList.addView(laytItemContents);
	    	}

			// Each shown row is followed by a 1dp divider line.
			if (bAddView) {
				//구분선
				View vRow = new View(getContext());
				vRow.setLayoutParams(
						new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
														LayoutUtil.getDeviceDIP(getContext(), 1)));
				vRow.setBackgroundColor(Color.parseColor("#a9a9a9"));		
				linAppList.addView(vRow);
			}
	    }
		
        LinearLayout buttonLayout = new LinearLayout(getContext());
        RelativeLayout.LayoutParams linLayout = new RelativeLayout.LayoutParams(
        		LinearLayout.LayoutParams.MATCH_PARENT,
        		LinearLayout.LayoutParams.WRAP_CONTENT);
        linLayout.addRule(RelativeLayout.BELOW, scrAppList.getId());
        linLayout.setMargins(
        		LayoutUtil.getDeviceDIP(getContext(), 5),
        		LayoutUtil.getDeviceDIP(getContext(), 5),
        		LayoutUtil.getDeviceDIP(getContext(), 5),
        		LayoutUtil.getDeviceDIP(getContext(), 5));
        // With a weight sum of 1 and weight 0.5 on each button, any extra width is shared equally
        // between the two buttons.
        buttonLayout.setWeightSum(1.0f);
        buttonLayout.setLayoutParams(linLayout);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        

        Button btnOk = new Button(getContext());
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.WRAP_CONTENT,
        		LinearLayout.LayoutParams.WRAP_CONTENT);
        btnParams.weight = 0.5f;
        btnOk.setLayoutParams(btnParams);
        btnOk.setText("취소");
        btnOk.setOnClickListener(m_btnOkClick);
        // These tag strings are how m_btnOkClick tells the two buttons apart.
        btnOk.setTag("1");
        buttonLayout.addView(btnOk);
        Button btnOpen = new Button(getContext());
        LinearLayout.LayoutParams btnParams2 = new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.WRAP_CONTENT,
        		LinearLayout.LayoutParams.WRAP_CONTENT);
        btnParams2.weight = 0.5f;
        btnOpen.setLayoutParams(btnParams2);
        btnOpen.setText("열기");
        btnOpen.setOnClickListener(m_btnOkClick);
        btnOpen.setTag("2");
        buttonLayout.addView(btnOpen);
        
        // The scroll view and button bar are added after the rows are built; the title was added
        // first.
        ret.addView(scrAppList);
        ret.addView(buttonLayout);
        
		return ret;
	}
	
	/**
	 * Takes each launcher label, lowercased, and skips any label that fails to load. The label
	 * fills only the first AppInfo whose names prefix it, because of the break. A later label that
	 * matches the same entry overwrites the earlier data.
	 */
	private void doSortAppList() {
		List<ResolveInfo> rList = getInstallList();
		PackageManager pm = getContext().getPackageManager();
		
		for (ResolveInfo r : rList) {
			String strName = "";
			try {
				strName = r.activityInfo.loadLabel(pm).toString().toLowerCase();
			} catch (Exception e) {
				continue;
			}
			Log.e(TAG, "doSortAppList, strName : " + strName);
			for (AppInfo ai : m_appList) {
				if (ai.nameList.myIndoxOf(strName)) {
					// The MIME-like data type is worked out from the open file's extension and is
					// then used to ask whether the matched package can view it.
					ai.strDataType = MyFileUile.getSupportExs(MyFileUile.getFileExtension(m_strOpenFileName));
					ai.strName = strName;
					String[] strInfos = getPackageName(r.activityInfo.packageName, ai.strDataType);
					// A null result means no activity in that package handles viewing this type.
					// The launcher package and activity are kept, but the entry is marked
					// unsupported and so is hidden from the list.
					if (strInfos == null) {
						ai.strPackage = r.activityInfo.packageName; 
						ai.strActivity = r.activityInfo.name;
						ai.IS_SUPPORT = false;
					} else {
						ai.strPackage = strInfos[0];
						ai.strActivity = strInfos[1];
						ai.IS_SUPPORT = true;
					}
					ai.DRAW_ICON = r.activityInfo.loadIcon(pm);
					ai.IS_INSTALL = true;
					m_bAllNotInstall = false;
					break;
				}
			}
		}
		
		// Uses AppInfo.compareTo: installed entries first, then supported ones, then by name.
		Collections.sort(m_appList);
	}
	
	/**
	 * Returns every activity that appears in the launcher.
	 */
	private List<ResolveInfo> getInstallList() {
		final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		
		return getContext().getPackageManager().queryIntentActivities(mainIntent, 0);
	}

	/**
	 * Opens MyMessageDlg for the AppInfo taken from the clicked button's tag.
	 */
	private View.OnClickListener m_installClick = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			MyMessageDlg messageDlg = new MyMessageDlg(m_Activity, "어플리케이션 설치 페이지로 이동합니다.\n해당 어플리케이션을 설치해 주시기 바랍니다.", (AppInfo)v.getTag());
			messageDlg.show();
		}
	};
	
    /**
     * Single selection: only the clicked row is highlighted, and only if it is installed and
     * supported. Every other row is reset, so at most one entry has IS_CLICK set.
     */
    private View.OnClickListener m_ListClick = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			for (AppInfo ai : m_appList) {
				if (ai.LAYOUT.getId() == v.getId()
						&& ai.IS_INSTALL && ai.IS_SUPPORT) {
					ai.LAYOUT.setBackgroundColor(Color.parseColor(COLOR_CLICK));
					ai.IS_CLICK = true;
				} else {
					ai.LAYOUT.setBackgroundColor(Color.parseColor(COLOR_NORMAL));
					ai.IS_CLICK = false;
				}
			}
		}
	};
	
    private View.OnClickListener m_btnOkClick = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			// Tag "2" opens the selection and tag "1" cancels it; any other tag does nothing.
			if (v.getTag().equals("2")) {
				AppInfo openApp = null;
				// The last entry with IS_CLICK wins; the list handler leaves at most one set.
				for (AppInfo ai : m_appList) {
					if (ai.IS_CLICK) {
						openApp = ai;
					}
				}
				
				// If some app is installed but none is selected, a toast is shown and the dialog
				// stays open.
				if (openApp == null && !m_bAllNotInstall) {
					Toast.makeText(getContext(), "앱을 선택해 주세요", Toast.LENGTH_SHORT).show();
					return;
				}
				if (!m_bAllNotInstall) {
					m_SelectAppInfo = openApp;
				} else {
					// When no launcher app matched, a placeholder with IS_INSTALL false is
					// returned, so the caller can tell this case apart from a cancel, which gives
					// null.
					m_SelectAppInfo = new AppInfo(false);
				}
				dismiss();
			} else {
				if (v.getTag().equals("1")) {
					m_SelectAppInfo = null;
					dismiss();
				}
			}
		}
	};
	
    
    /**
     * Queries activities in package strAppName that accept ACTION_VIEW with a file Uri and
     * strDataType. It returns the first one whose label loads, as {packageName, activityName}, or
     * null if none qualifies. strName is computed only for logging.
     */
    public String[] getPackageName(String strAppName, String strDataType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setPackage(strAppName);
        intent.setDataAndType(Uri.fromFile(new File("")), strDataType);
        List<ResolveInfo> list = getContext().getPackageManager().queryIntentActivities(intent, PackageManager.GET_META_DATA);
        String strName = "";
        Log.e(TAG, "getPackageName, strDataType : " + strDataType + ", list size : " + list.size());
        for (ResolveInfo re : list) {
        	// One fixed package name is always excluded from the results.
        	if (re.activityInfo.packageName.equals("eu.chainfire.supersu")) {
        		continue;
        	}
        	try {
        		strName = re.activityInfo.loadLabel(getContext().getPackageManager()).toString();
        	} catch (Exception e) {
        		e.printStackTrace();
        		continue;
        	}
        	strName = strName.toLowerCase();
        	Log.e(TAG, "getPackageName, strName : " + strName);
        	Log.e(TAG, "getPackageName, strAppName : " + strAppName);
        	return new String[] {re.activityInfo.packageName, re.activityInfo.name};
        }
        return null;
    }
}
