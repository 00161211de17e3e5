/*
 * Holds one candidate app for opening a file: the names it can be matched by, the package and
 * activity found for it on the device, its icon, and the row views built for it in the list
 * dialog. It also holds flags for installed, supported and clicked. Its natural order puts
 * installed entries first; among installed entries, supported ones come first; each group is
 * ordered by name.
 */
package co.kr.ixdador.palmbox.filesecurity.view.applist;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

public class AppInfo implements Comparable<AppInfo> {
	/**
	 * Starts as the first constructor name; the dialog overwrites it with the lowercased launcher
	 * label when an installed app matches.
	 */
	public String strName = "";
	public String strDataType = "";
	public String strPackage = "";
	public String strActivity = "";
	public Drawable DRAW_ICON = null;
	/**
	 * Holds every constructor name; each one is used as a lowercase prefix when launcher labels
	 * are matched.
	 */
	public MyArrayList nameList = new MyArrayList();
	
	public RelativeLayout LAYOUT = null;
	public ImageView ICON = null;
	public TextView NAME = null;
	public TextView INSTALL = null;
	
	public boolean IS_CLICK = false;
	public boolean IS_INSTALL = false;
	public boolean IS_SUPPORT = false;

	/**
	 * At least one name is required, because _strName[0] is read; with none, an
	 * ArrayIndexOutOfBoundsException is thrown.
	 */
	public AppInfo(String _strPackage, String... _strName) {
		strPackage = _strPackage;
		strName = _strName[0];
		Collections.addAll(nameList, _strName);
	}
	
	public AppInfo(boolean _IS_INSTALL) {
		IS_INSTALL = _IS_INSTALL;
	}


	@Override
	public int compareTo(AppInfo compare) {
		if (!IS_INSTALL && !compare.IS_INSTALL) {
			return strName.compareTo(compare.strName);
		} else if (IS_INSTALL && !compare.IS_INSTALL) {
			return -1;
		}else if (!IS_INSTALL && compare.IS_INSTALL) {
			return 1;
		}
		
		// Only reached when both entries are installed.
		if (!IS_SUPPORT && !compare.IS_SUPPORT) {
			return strName.compareTo(compare.strName);
		} else if (IS_SUPPORT && !compare.IS_SUPPORT) {
			return -1;
		}else if (!IS_SUPPORT && compare.IS_SUPPORT) {
			return 1;
		}

		// Only reached when both entries are installed and supported.
		return this.strName.compareTo(compare.strName);
	}
	
    class MyArrayList extends ArrayList<String>{
        /**
         * Returns true if strName begins with any stored name lowercased. For example, a stored
         * "Viewer" matches "viewer pro". strName itself is not lowercased, so callers must pass it
         * in lowercase; an empty list returns false.
         */
        public boolean myIndoxOf(String strName) {
        	for (String s : this) {
        		if (strName.startsWith(s.toLowerCase())){
        			return true;
        		}
        	}
            return false;
        }
    }

}
