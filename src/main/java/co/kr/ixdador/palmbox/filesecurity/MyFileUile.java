/*
 * Maps file extensions to an icon name and a MIME type, and finds installed apps that can show
 * them. Each FILE_TYPE_* array holds the icon name, then the MIME type, then uppercase dotted
 * extensions. getFileFormat fills the shared FILE_FORMAT list once. getSupportExs searches that
 * list to turn an extension from getFileExtension (for example ".pdf") into a MIME type, and
 * getPackageName then asks the package manager for activities that view that type and picks one by
 * its label. Other helpers build a fixed viewer list, test image extensions, look for a launcher
 * label and change file permissions by reflection.
 */
package co.kr.ixdador.palmbox.filesecurity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import co.kr.ixdador.palmbox.filesecurity.view.applist.AppInfo;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MyFileUile {
	private static final String TAG = MyFileUile.class.getSimpleName();
	
	/**
	 * Shared list filled only by getFileFormat, in the order it adds entries. The PPT, MP3, AVI,
	 * MEDIA and PB arrays are never added, so getSupportExs returns null for their extensions.
	 */
	private static ArrayList<String[]> FILE_FORMAT = new ArrayList<String[]>();
	/**
	 * Index 0 is the icon name, index 1 the MIME type, and index 2 onward the extensions,
	 * uppercase with a leading dot, because callers uppercase the input before searching.
	 */
	public static final String[] FILE_TYPE_PDF = {"ic_pdf", "application/pdf", ".PDF"};
	public static final String[] FILE_TYPE_PPT = {	"ic_ppt", "application/vnd.ms-powerpoint", ".PPT", ".PPTX", ".PPTM", ".POTX", ".POTM", ".POT", 
													".PPSX", ".PPSM", ".PPS",".PPAM", ".PPA"};
	public static final String[] FILE_TYPE_TXT = {"ic_txt", "text/*", ".TXT"};
	public static final String[] FILE_TYPE_DOC = {"ic_doc", "application/msword", ".DOC", ".DOCX", ".DOTX", ".DOCM"};
	public static final String[] FILE_TYPE_XLS = {"ic_xls", "application/vnd.ms-excel", ".XLS", ".XLSX"};
	public static final String[] FILE_TYPE_BMP = {"ic_bmp", "image/*", ".BMP"};
	public static final String[] FILE_TYPE_JPG = {"ic_jpg", "image/*", ".JPG", ".JPEG", ".JPE", ".JFIF", ".EXIF", ".JNG", ".GIF"};
	public static final String[] FILE_TYPE_PNG = {"ic_png", "image/*", ".PNG"};
	public static final String[] FILE_TYPE_MP3 = {"ic_mp3", "audio/*", ".MP3", ".MP4" };
	public static final String[] FILE_TYPE_AVI = {"ic_avi", "video/*", ".AVI"};
	public static final String[] FILE_TYPE_MEDIA = {"ic_wmv", "video/*", ".WMV"};
	public static final String[] FILE_TYPE_PB = {"ic_PB", "application/PB", ".PB", ".ALZ", ".EGG", ".RAR", ".7Z", ".CAB", ".TAR", ".ACE"};
	public static final String[] FILE_TYPE_RTF = {"ic_rtf", "application/rtf", ".RTF"};
	public static final String[] FILE_TYPE_HWP = {"ic_hwp", "application/haansofthwp", ".HWP"};
	public static final String[] FILE_TYPE_FIF = {"ic_others", "image/tif", ".TIF", ".TIFF"};
	public static final String[] FILE_TYPE_PCX = {"ic_others", "image/pcx", ".PCX"};
	
	
	
	
	/* 지원 가능한 뷰어 리스트 */
	public static ArrayList<AppInfo> getViewList() {
		// Builds a new list on every call, so callers may change it freely. The last entry has an
		// empty package string and two labels.
		ArrayList<AppInfo> viewlist = new ArrayList<AppInfo>();
		AppInfo polaris = new AppInfo("com.infraware.office.link", "polaris");
		viewlist.add(polaris);
		
		AppInfo documentviewer = new AppInfo("de.joergjahnke.documentviewer.android.free",
				"Office Documents Viewe");
		viewlist.add(documentviewer);
		
		AppInfo Hwpviewer = new AppInfo("kr.co.hancom.hancomviewer.androidmarket", "한글 2010 뷰어", "hwp 2010 viewer");
		viewlist.add(Hwpviewer);
		
		AppInfo smartOffice = new AppInfo("com.picsel.tgv.app.smartoffice", "smart Office");
		viewlist.add(smartOffice);
		
		AppInfo imageView = new AppInfo("com.tdfsoftware.fivfree", "Fast Image Viewer");
		viewlist.add(imageView);
		
		AppInfo galleryView = new AppInfo("", "갤러리", "gallery");
		viewlist.add(galleryView);
		
		return viewlist;
	}
	
	/* 솔루션 파일 권한을 변경한다. */
	public static int filePermissonChange(File dstFile,
			int iPermission) throws Exception {

		// Looks up the static setPermissions(String, int, int, int) by reflection and passes -1
		// for both trailing ints. Any lookup or invoke failure propagates to the caller through
		// the throws clause.
		Class<?> clsForName = Class.forName("android.os.FileUtils");
		Method m = clsForName.getMethod("setPermissions", String.class,
				int.class, int.class, int.class);
		int iRet = (Integer) m.invoke(null, dstFile.getAbsolutePath(),
				iPermission, -1, -1);

		return iRet;
	}
	
	public static String getFileExtension(String strFileUrl) {
		Log.d(TAG, "getFileExtension, str : " + strFileUrl);
		if (strFileUrl == null)
			return null;

		// Returns the text from the last dot on, dot included: "a/b.tar.gz" gives ".gz". Input
		// with no dot gives null. A dot in a directory name also counts, so "dir.v2/file" gives
		// ".v2/file".
		int iIndex = strFileUrl.lastIndexOf(".");
		if (iIndex != -1)
			return strFileUrl.substring(iIndex);

		return null;
	}
	
	/* 파일을 보여줄 수 있는 폐키지 명과 name을 가져온다.
	 * @param Context context
	 * @param String viewAppName
	 * @param String type
	 * */
	public static String[] getPackageName(Context context, String viewAppName,
			String type) {

		// The intent pairs a file URI with the requested MIME type, so the query lists activities
		// that declare they view that type.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri uri = Uri.fromFile(new File(""));
		intent.setDataAndType(uri, type);

		List<ResolveInfo> list = context.getPackageManager()
				.queryIntentActivities(intent,
						PackageManager.GET_META_DATA);

		// Skips one fixed package and any activity whose label cannot be loaded. Returns
		// {packageName, activity class name} for the first label equal to viewAppName, ignoring
		// case, or null when none matches.
		for (ResolveInfo info : list) {
			if (info.activityInfo.packageName
					.equals("eu.chainfire.supersu"))
				continue;

			String strName = null;
			try {
				strName = info.activityInfo.loadLabel(
								context.getPackageManager()).toString();
			} catch (Exception e) {
				continue;
			}

			if (strName.equalsIgnoreCase(viewAppName)) {
				String[] str = new String[2];
				str[0] = info.activityInfo.packageName;
				str[1] = info.activityInfo.name;
				return str;
			}
		}
		return null;
	}
	
	/* DaView Indy 뷰어가 설치되어 있는지 확인 */
	public static boolean isPolaris(Context context) {

		// Scans every launcher activity and returns true on the first whose label equals the fixed
		// name, ignoring case. It uses the same skip rules as getPackageName.
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);

		List<ResolveInfo> run_list = context.getPackageManager()
				.queryIntentActivities(intent, 0);

		for (ResolveInfo info : run_list) {

			if (info.activityInfo.packageName
					.equals("eu.chainfire.supersu"))
				continue;

			String strName = null;
			try {
				strName = info.activityInfo.loadLabel(
						context.getPackageManager()).toString();
			} catch (Exception e) {
				continue;
			}

			if (strName.equalsIgnoreCase("DaView Indy"))
				return true;
		}
		return false;
	}
	
	/* 이미지 뷰어 관련 파일 형식 인지 확인한다. */
	public static boolean isGallery(String strExs) {
		
		// Sorts a clone so the shared constant keeps its order. binarySearch needs a sorted array
		// and returns a non-negative index only on a hit. strExs must be non-null: ".jpeg" becomes
		// ".JPEG" and is found in the JPG array.
		String[] strFormat1 = MyFileUile.FILE_TYPE_BMP.clone();
		
		Arrays.sort(strFormat1);
		int iRes = Arrays.binarySearch(strFormat1, strExs.toUpperCase());
		if (-1 < iRes)
			return true;
		
		String[] strFormat2 = MyFileUile.FILE_TYPE_JPG.clone();
		Arrays.sort(strFormat2);
		iRes = Arrays.binarySearch(strFormat2, strExs.toUpperCase());
		if (-1 < iRes)
			return true;
		
		return false;
	}
	
	/* 지원하는 파일 형식인지 확인한다. 
	 * @param String strExs 확장자 명
	 * */
	public static String getSupportExs(String strExs) {
		if (strExs == null)
			return null;
		
		// Copies each format array, sorts the copy and searches it for the uppercased extension.
		// The first matching array gives its index-1 MIME type, so ".docx" returns
		// "application/msword".
		for (int i = 0; i < MyFileUile.getFileFormat().size(); i++) {
			String[] strFormat = new String[MyFileUile.getFileFormat().get(i).length];
			
			for (int j = 0; j < strFormat.length; j++) {
				strFormat[j] = MyFileUile.getFileFormat().get(i)[j];
			}
			
			Arrays.sort(strFormat);
			int iRes = Arrays.binarySearch(strFormat, strExs.toUpperCase());
			
			if (-1 < iRes)
				return ((MyFileUile.FILE_TYPE_XLS == MyFileUile.getFileFormat().get(i)) ? 
									MyFileUile.FILE_TYPE_XLS[1] : MyFileUile.getFileFormat().get(i)[1]);
		}
		return null;
	}
	
	public static ArrayList<String[]> getFileFormat() {
		// Fills the list only while it is empty. Later calls return the same instance, so any
		// change a caller makes to it is seen by every other user.
		if (FILE_FORMAT.size() == 0) {
			FILE_FORMAT.add(FILE_TYPE_PDF);
			FILE_FORMAT.add(FILE_TYPE_PPT);
			FILE_FORMAT.add(FILE_TYPE_TXT);
			FILE_FORMAT.add(FILE_TYPE_DOC);
			FILE_FORMAT.add(FILE_TYPE_XLS);
			FILE_FORMAT.add(FILE_TYPE_BMP);
			FILE_FORMAT.add(FILE_TYPE_JPG);
			FILE_FORMAT.add(FILE_TYPE_PNG);
			FILE_FORMAT.add(FILE_TYPE_HWP);
			FILE_FORMAT.add(FILE_TYPE_RTF);
			FILE_FORMAT.add(FILE_TYPE_FIF);
			FILE_FORMAT.add(FILE_TYPE_PCX);
		}
		return FILE_FORMAT;
	}
	
}
