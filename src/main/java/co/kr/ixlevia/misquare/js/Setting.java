/*
 * Shows the app's settings screen from R.xml.setting and wires three of its entries: the
 * auto-login list, the language list and the version item. Turning auto-login on opens a dialog
 * that stores the user ID and password in the default SharedPreferences; blank input finishes the
 * screen and sets the static bgLoginAuto flag, so the next onCreate reopens the dialog. A language
 * change updates Lib.enmLanguage, applies the locale to the main activity and to this screen, then
 * finishes. Tapping the version item either opens the store URI or downloads the APK on a worker
 * thread and launches the installer. Slot 0 of Lib.getResultLast() carries "BACK" or "RESET" out
 * to whoever reads it after this screen closes.
 */
package co.kr.ixlevia.misquare.js;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

//설정 화면
public class Setting extends PreferenceActivity  
{
	private String TAG = "Setting";
	
	/**
	 * Reassigned by ResetPasswordWhenNonAuto and AutoLoginInfoShow; the dialog button handlers
	 * read it later, so AutoLoginInfoShow must set it before they run.
	 */
	SharedPreferences spref;
	
	/**
	 * When this is null, the auto-login policy check below is skipped and the preference stays
	 * editable.
	 */
	public static CoviMobileApp act_covimobileapp;	//activity
	/**
	 * Static so it survives finish(): the confirm handler sets it on blank input, and the next
	 * onCreate clears it and reopens the credential dialog.
	 */
	private static boolean bgLoginAuto = false;	//variable for checking showing ID/PW input screen. 
	/**
	 * Created anew for each download in AppUpdate; the worker thread dismisses it on both success
	 * and failure.
	 */
	ProgressDialog progressDialog = null;	//메시지 박스 형태 설정.
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);	//capture (X)
		Lib.WriteLog(TAG, "onCreate");
		
		try
		{
			Lib.LocaleSet(getBaseContext(), Lib.enmLanguage);	//set language
			// Both result slots are reset to empty on every creation, so a later read sees "BACK"
			// or "RESET" only if this instance wrote it.
			Lib.setResultLast(new String[]{"",""});
			Lib.getResultLast()[0]="";
			Lib.getResultLast()[1]="";
			addPreferencesFromResource(R.xml.setting);					
			// The root adapter yields the preferences in order, and the loop matches them by their
			// displayed titles, so titles in R.xml.setting must equal these string resources.
			ListAdapter mainMenuAdapter = getPreferenceScreen().getRootAdapter();			
			ListPreference prf_autologin = null, prf_language = null;	
			Preference prf_actversion = null;			
			
			//basic setting
			for (int i = 0; i < mainMenuAdapter.getCount(); i++) 
			{
				Object o = mainMenuAdapter.getItem(i);
				// ListPreference is tested first because it is a subclass of Preference; in the
				// other order every list entry would fall into the plain Preference branch.
				if (o instanceof ListPreference) 
				{
					// An exception here, for example from a null dialog title, is swallowed so one
					// odd entry does not stop the scan.
					try
					{						
						ListPreference lab = (ListPreference) o;
						String prefName = lab.getDialogTitle().toString();
						if(prefName.equals(getString(R.string.lbl_loginsetting)))
						{
							prf_autologin = (ListPreference) o;
						}
						else if(prefName.equals(getString(R.string.lbl_language)))
						{							
							prf_language = (ListPreference) o;
						}
					} 
					catch (Exception e) 
					{						
					}
				} 
				else if (o instanceof Preference) 
				{
					Preference lab = (Preference) o;
					String prefName = lab.getTitle().toString();
					if(prefName.equals(getString(R.string.lbl_version)))
					{
						prf_actversion = (Preference)o;
					}
				}
			}
			
			// Auto login can't be changed when the policy does not allow it.
			if(act_covimobileapp != null && act_covimobileapp.getPol_AutoLogIn() == false)
			{
				prf_autologin.setEnabled(false);
				prf_autologin.setSelectable(false);
			}
			
			// auto login
			prf_autologin.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() 
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) 
				{
					CoviMobileApp.UpdateClose();
					// "0" means off and changes nothing here; any other value opens the credential
					// dialog, and returning true lets the new value be stored.
					if(newValue.toString().equals("0"))
					{
						//OFF
					}
					else
					{
						AutoLoginInfoShow(); //Show username&password input screen.
					}
					
					return true;
				}
			});
			prf_autologin.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
			{
				@Override
				public boolean onPreferenceClick(Preference preference) 
				{					
					CoviMobileApp.UpdateClose();
					// Returning false keeps the default handling, so the list dialog still opens.
					return false;
				}
			});			
			// Set by the confirm handler when an ID or password was left blank, so the screen
			// reopens straight into the dialog.
			if(bgLoginAuto == true)
			{
				bgLoginAuto = false;
				AutoLoginInfoShow(); //Show username&password input screen.
			}						
			
			// language
			prf_language.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() 
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) 
				{
					CoviMobileApp.UpdateClose();
					// "0" maps to Korean; every other value maps to English.
					if(newValue.toString().equals("0"))
					{
						Lib.enmLanguage = Lib.enmgLanguage.Korean;
					}
					else
					{
						Lib.enmLanguage = Lib.enmgLanguage.English;
					}

					Lib.LocaleSet(act_covimobileapp, Lib.enmLanguage);
					Lib.LocaleSet(getBaseContext(), Lib.enmLanguage);
					
					// Marks this exit as a language change, as opposed to the "RESET" written by
					// the credential dialog.
					Lib.getResultLast()[0] = "BACK";
					finish();	//close this page					
					return true;
				}
			});
			prf_language.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
			{
				@Override
				public boolean onPreferenceClick(Preference preference) 
				{
					CoviMobileApp.UpdateClose();
					return false;
				}
			});
			
			//version			
			try
			{
				PackageManager packageManager = getBaseContext().getPackageManager();
				PackageInfo packageInfo = packageManager.getPackageInfo( getBaseContext().getPackageName(), 0);				
				prf_actversion.setSummary(packageInfo.versionName);
			} 
			catch (PackageManager.NameNotFoundException e) 
			{
				// Used when the package manager cannot find this app's own package.
				prf_actversion.setSummary("0.0.0.0");				
				Lib.WriteLog(TAG, "onCreate| catch(4.버전): " + e.toString());
			}			
			prf_actversion.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
			{
				@Override
				public boolean onPreferenceClick(Preference preference) 
				{	
					CoviMobileApp.ResetClose();
					// AppUpdate decides between opening the store and downloading the APK
					// directly.
					AppUpdate();
					return false;
				}
			});
		}
		catch(Exception e)
		{
			// Any exception stops the remaining wiring; listeners attached before it stay in
			// place.
			Lib.WriteLog(TAG, "onCreate| catch:" + e.toString());			
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		Lib.WriteLog(TAG, "onPrepareOptionsMenu");
		CoviMobileApp.UpdateClose();
		return super.onPrepareOptionsMenu(menu);
	}
	
	//When manualLogin Setting, it resets username/password. 
	private void ResetPasswordWhenNonAuto()
	{
		Lib.WriteLog(TAG, "ResetPasswordWhenNonAuto");
		spref = PreferenceManager.getDefaultSharedPreferences(Setting.this);
		SharedPreferences.Editor editor = spref.edit();					
		
		// A missing key counts as "0", so with no stored choice the saved ID and password are
		// blanked; commit writes synchronously.
		String set_login = spref.getString("set_login", "0"); //basic value is 0.
		if(set_login.equals("0"))
		{
			editor.putString("setting_cred_uid", "");
			editor.putString("setting_cred_pwd", "");
			editor.commit();
		}		
	}
	
	@Override
	public void onBackPressed() 
	{
		Lib.WriteLog(TAG, "onBackPressed");
		
		// Runs before the activity closes, so leaving with auto-login off never keeps stored
		// credentials.
		ResetPasswordWhenNonAuto();
		
		setResult(Activity.RESULT_OK);
		super.onBackPressed();
	}

	private void AutoLoginInfoShow()
	{
		Lib.WriteLog(TAG, "AutoLoginInfoShow");
		
		final View v = LayoutInflater.from(Setting.this).inflate(R.layout.autologin, null);
		
		// 기존에 저장되어 있던 아이디를 읽어 화면에 출력
		spref = PreferenceManager.getDefaultSharedPreferences(Setting.this);
		EditText editTextId = (EditText)v.findViewById(R.id.et_userid); 
		// Both fields are prefilled from stored values; the same variable is reused for the
		// password field.
		editTextId.setText(spref.getString("setting_cred_uid", ""));
		editTextId = (EditText)v.findViewById(R.id.et_pwd); 
		editTextId.setText(spref.getString("setting_cred_pwd", ""));		
				
		new AlertDialog.Builder(Setting.this)
		   .setTitle(getString(R.string.lbl_input_logininfo))
		   .setView(v)
		   .setPositiveButton(R.string.lbl_confirm,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The ID is checked first, so with both fields blank only the ID toast
						// appears.
						boolean accountYN = true;			
						SharedPreferences.Editor editor = spref.edit();	// Credential 정보를 저장하기 위한 객체설장
						
						// 아이디와 비밀번호는 빈값을 허용하지 않음
						String user = ((EditText)v.findViewById(R.id.et_userid)).getText().toString();
						String pwd = ((EditText)v.findViewById(R.id.et_pwd)).getText().toString();
						if(user.equals(""))
						{
							Toast.makeText(getBaseContext(), getString(R.string.msg_userID_no), Toast.LENGTH_SHORT).show();accountYN = false;
						}
						else if(pwd.equals(""))
						{
							Toast.makeText(getBaseContext(), getString(R.string.msg_userPW_no), Toast.LENGTH_SHORT).show();accountYN = false;
					 	}				 	
				 	
					 	// Stored credentials are left untouched; the flag and "RESET" make the
					 	// next start of this screen show the dialog again.
					 	if(accountYN == false)
					 	{
					 		// 계정정보를 제대로 입력하지 않은 경우 다음에 입력 화면을 다시 표시
					 		bgLoginAuto = true;
					 		Lib.getResultLast()[0] = "RESET";
					 		Setting.this.finish();
					 	}
					 	else
					 	{
							// Autologin 정보를 제대로 입력한 경우 user와 pwd정보를 저장
							Intent intent = getIntent();
							Setting.this.setResult(Activity.RESULT_OK, intent);
							
							editor.putString("setting_cred_uid", ((EditText)v.findViewById(R.id.et_userid)).getText().toString());
							editor.putString("setting_cred_pwd", ((EditText)v.findViewById(R.id.et_pwd)).getText().toString());
							editor.commit();					 	
					 	}
					}
							
				})
		   .setNegativeButton(R.string.lbl_cancel, 
		    				new DialogInterface.OnClickListener() { 				
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						// If both stored values are present, cancel just closes the dialog and
						// writes nothing; otherwise auto-login is forced to "0", both values are
						// blanked and the screen finishes with "RESET".
						SharedPreferences.Editor editor = spref.edit();	// Credential 정보를 삭제하기 위한 객체설장
						String set_login, user, pwd;
						user = spref.getString("setting_cred_uid", "");
						pwd = spref.getString("setting_cred_pwd", "");
						if(user.equals("") || pwd.equals(""))
						{
							// 계정정보가 없으면 OFF하는 것만 가능함.
							set_login = "0";
							editor.putString("set_login", set_login);
							editor.putString("setting_cred_uid", "");
							editor.putString("setting_cred_pwd","");
							editor.commit();
							
							Lib.getResultLast()[0] = "RESET";
				    		Setting.this.finish();
						}
					}
					})
		   .show();	
	}
	
	private void AppUpdate()
	{
		if(getString(R.string.Uri_AppUpdate).startsWith("market://"))
		{
			Intent goMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.Uri_AppUpdate)));
			startActivity(goMarket);
		}
		else
		{
			try
			{
				Lib.CreateFolder(getBaseContext());
				
				progressDialog = new ProgressDialog(this);				
				progressDialog.setMessage(getString(R.string.msg_wait));
				progressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.procircle));
				progressDialog.show();
				
				// The download runs off the main thread, where Android forbids network access.
				Thread t = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							String apkUrl = getString(R.string.Uri_AppUpdate) + getString(R.string.MDM_APK_NAME);
							String apkFilePath = Environment.getExternalStorageDirectory() + "/" + getString(R.string.APP_FOLDER_DIRECTORY) + "/" + getString(R.string.MDM_APK_NAME); 
							
							URL url = new URL(apkUrl);
							
							byte[] fileData;
							try (DataInputStream dis = new DataInputStream(url.openStream()))
							{
								ByteArrayOutputStream bytes = new ByteArrayOutputStream();
								byte[] part = new byte[8192];
								// Reads 8192-byte chunks until read returns -1, holding the whole
								// APK in memory before writing it.
								for (int n; (n = dis.read(part)) != -1; ) bytes.write(part, 0, n);
								fileData = bytes.toByteArray();
							}
							
							File f = new File(apkFilePath);
							// Replaces any earlier file at the same path.
							try (FileOutputStream fos = new FileOutputStream(f))
							{
								fos.write(fileData);
							}
							
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setDataAndType(Uri.fromFile(new File(apkFilePath)), "application/vnd.android.package-archive");
							
							// The dialog is dismissed before the installer activity is launched.
							progressDialog.dismiss();
							startActivity(i);
						}
						catch(Exception e)
						{
							Lib.WriteLog(TAG, "AppUpdate| catch: " + e.toString());
							progressDialog.dismiss();
							Lib.DlgShow(getString(R.string.lbl_fail), e.toString(), Setting.this);
						}
					}
				});					
				t.start();
			}
			catch(Exception e)
			{
				// If setting up the download throws, the URI is opened with a view intent instead.
				Intent goMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.Uri_AppUpdate)));
				startActivity(goMarket);
			}
		}
		return;
	}
}
