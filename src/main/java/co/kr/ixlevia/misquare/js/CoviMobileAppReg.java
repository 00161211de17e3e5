/*
 * Checks with the server whether this device's platform may register, then collects a user ID,
 * password and note and returns them to the calling activity as its result. onCreate posts the OS
 * name and version under the "PLF" key. An answer of "0" or an empty string shows an access-denied
 * alert; otherwise the register button opens the input dialog built by add(). Both outcomes finish
 * with RESULT_OK on the launching intent, so the caller tells them apart by the extras: "Plf" set
 * to "Denied", or DeviceID, USER_ID, USER_PWD and Note.
 */
package co.kr.ixlevia.misquare.js;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

public class CoviMobileAppReg extends Activity {
	private String TAG = "CoviMobileAppReg";
	private Dialog dialog = null;			// ID/PW 입력 창
	private TextView txtvw = null;
	private EditText et_userid = null, et_pwd = null, et_Note = null;
	private ImageButton btn = null, btn_ok = null, btn_cancle = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);//캡쳐방지
		Lib.WriteLog(TAG, "onCreate");
		String strsRtn = "";
		setContentView(R.layout.regconfirm);

		//##### 기기등록이 허용된 클라이언트인지 체크함
		boolean isResultValid = true;
		// The body sent is, for example, {OSName:"Android",VerName:"13"} on a device whose release
		// string is 13.
		strsRtn = Lib.HtpPst(this.getString(R.string.Uri_Vld2), Integer.parseInt(this.getString(R.string.Uri_PORT)), "PLF",
				"{OSName:\"Android\",VerName:\"" + Build.VERSION.RELEASE + "\"}");

		// Only the exact strings "0" and "" count as a refusal, so any other answer, including an
		// error text, lets registration go ahead.
		if (strsRtn.equals("0") || strsRtn.equals(""))
			isResultValid = false;
		if (isResultValid == true) {
			String strRtn;
			txtvw = (TextView) findViewById(R.id.tvreg);
			btn = (ImageButton) findViewById(R.id.imgbtnreg);
			
			String curLangs;
			curLangs = Locale.getDefault().toString();
			// Only Korean locales get the two-colour text; other locales keep the layout's own
			// text. The message must be at least 16 characters long, or the last substring throws
			// StringIndexOutOfBoundsException.
			if (curLangs.indexOf("ko") != -1 || curLangs.indexOf("한국어") != -1) {
				//TEXT를 나눠서 두가지 색상으로 표기
				strsRtn = CoviMobileAppReg.this.getString(R.string.msg_device_unregistered);
				// Worked example: for a 20-character message, characters 0 to 9 are white, 10 to
				// 15 orange and 16 to 19 white again, with a space inserted before the orange
				// span.
				strRtn = "<font color=#ffffff>" + strsRtn.substring(0, 10) + "</font>"
						+ " <font color=#ff6e2e>" + strsRtn.substring(10, 10+6) + "</font>"
						+ "<font color=#ffffff>" + strsRtn.substring(10 + 6, strsRtn.length()) + "</font>";// 기기등록이 필요합니다.
				txtvw.setText(Html.fromHtml(strRtn));
			}
			// Each tap builds a fresh dialog through add(), and the dialog and view fields then
			// point to the new one.
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					add();
				}
			});
		} else {
			new AlertDialog.Builder(this)
            .setTitle(this.getString(R.string.lbl_access) + " " + this.getString(R.string.lbl_denied)) //접근거부
            .setMessage(this.getString(R.string.msg_notsupported_platform)) //등록되지 않은 환경입니다.
            .setPositiveButton(R.string.lbl_confirm, new DialogInterface.OnClickListener() {  //확인
                public void onClick(DialogInterface dialog, int whichButton) {
                	// The launching intent is reused as the result, so its original extras go back
                	// to the caller along with Plf.
                	Intent intent = getIntent();
					intent.putExtra("Plf", "Denied");
					setResult(RESULT_OK, intent);
					finish();
                	}}).show();
        }
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
	/**
	 * Builds the input dialog. Its OK handler validates the input, returns the credentials as the
	 * activity result and closes the dialog and the activity, while cancel closes only the dialog.
	 */
	protected void add() {
		Lib.WriteLog(TAG, "add");
		dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Because the dialog is cancelable, the back key closes just this dialog and leaves the
		// register screen open for another try.
		dialog.setCancelable(true); // 취소 가능 여부 설정

		dialog.setContentView(R.layout.reginput);
		et_userid = (EditText) dialog.findViewById(R.id.et_userid);
		et_pwd = (EditText) dialog.findViewById(R.id.et_pwd);
		//vew가 패스워드인 것을 알수있게끔 설정
		et_pwd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
		//view에 입력된 text를 가려서 보이게한다.
		et_pwd.setTransformationMethod(new PasswordTransformationMethod());
		et_Note = (EditText) dialog.findViewById(R.id.et_Note);
		btn_ok = (ImageButton) dialog.findViewById(R.id.imgbtnreg_ok);
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only a completely empty field is rejected, so whitespace passes; the return
				// keeps the dialog open for correction.
				if (et_userid.getText().toString().equals("")) {
					Toast.makeText(CoviMobileAppReg.this.getBaseContext(),
							CoviMobileAppReg.this.getString(R.string.msg_userID_no), // 아이디를 입력하여 주십시요.
							Toast.LENGTH_SHORT).show();
					return;
				}
				if (et_pwd.getText().toString().equals("")) {
					Toast.makeText(CoviMobileAppReg.this.getBaseContext(),
							CoviMobileAppReg.this.getString(R.string.msg_userPW_no), // 비밀번호를 입력하여 주십시요.
							Toast.LENGTH_SHORT).show();
					return;
				}
				try {
					Intent intent = getIntent();
					intent.putExtra("DeviceID", Lib.DeviceIDGet(Lib.enmgDeviceID.Any, CoviMobileAppReg.this.getBaseContext()).toString());
					intent.putExtra("USER_ID", et_userid.getText().toString());
					String userPw = et_pwd.getText().toString();
					// The password travels as a plain string extra in the intent that the caller
					// receives through onActivityResult.
					intent.putExtra("USER_PWD", userPw);
					intent.putExtra("Note", et_Note.getText().toString());
					setResult(RESULT_OK, intent);
					CoviMobileAppReg.this.finish();
				} catch (Exception e) {
					// If building the result throws, the error is only logged and any steps after
					// the failing one are skipped; the dialog is still dismissed below and the
					// screen stays open.
					Lib.WriteLog(TAG, "add| catch:" + e.toString());
				}
				dialog.dismiss();
			}
		});

		btn_cancle = (ImageButton) dialog.findViewById(R.id.imgbtnreg_cancle);
		btn_cancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	/**
	 * Back without a completed dialog finishes without setResult, so the caller receives
	 * RESULT_CANCELED and no extras.
	 */
	@Override
	public void onBackPressed(){
		super.onBackPressed();
	}
}
