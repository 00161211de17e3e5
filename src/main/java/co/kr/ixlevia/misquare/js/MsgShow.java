/*
 * Handles a push message passed in the extras Title, Msg, NotiId and LinkMsg. It first cancels the
 * notification with that ID. For a LINK message whose third pipe field is a URL, it opens the link
 * in CoviMobileApp or an external viewer and finishes without showing a dialog. Every other case
 * shows a dialog with the title and message, and the confirm button finishes the screen.
 */
package co.kr.ixlevia.misquare.js;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

public class MsgShow extends Activity {
	private String TAG = "MsgShow";
	private int notiID = 0;
	
    @Override
    public void onCreate(Bundle icicle) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        Lib.WriteLog(TAG, "onCreate");
        super.onCreate(icicle);
        
        // Requested before any content is added, as Android requires; the screen shows only the
        // dialog.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        Intent intent = getIntent();
        String sMsgTitle = intent.getStringExtra("Title");
        String sMsg = intent.getStringExtra("Msg");
        notiID = intent.getIntExtra("NotiId", 0);
        String LinkMsg = intent.getStringExtra("LinkMsg");
        
        
        //1.noti id 취소
        NotificationManager notiManager = (NotificationManager)MsgShow.this.getSystemService(NOTIFICATION_SERVICE);
		notiManager.cancel(notiID);
		
		if (LinkMsg != null && !LinkMsg.equals("") && LinkMsg.length() > 8 && LinkMsg.substring(0, 4).equals("LINK")) {
			try {
				if (LinkMsg.split("\\|").length > 2) {
					// A URL that matches the Uri_LinkChk prefix once http(s):// is removed goes to
					// CoviMobileApp as the groupLink extra. CLEAR_TOP reuses an existing instance
					// by closing the activities above it.
					if (LinkMsg.split("\\|")[2].replaceFirst("^https?://", "").startsWith(getString(R.string.Uri_LinkChk))) {
						Intent intentLink = new Intent(this, CoviMobileApp.class);
						intentLink.putExtra("groupLink", LinkMsg.split("\\|")[2]);
						intentLink.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
						startActivity(intentLink);
						finish();
						return;
						
					} else if (LinkMsg.split("\\|")[2].contains("http://") ||
							LinkMsg.split("\\|")[2].contains("https://")) {
						Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(LinkMsg.split("\\|")[2]));
						startActivity(i);
						finish();
						return;
					}
				}
			} catch (Exception e) {
				Lib.WriteLog(TAG, "onCreate| catch:" + e.toString());
				// Any failure cancels the notification again and closes the screen without a
				// dialog.
				notiManager.cancel(notiID);
				finish();
				return;
			}
				
		}
			
		AlertDialog alertDisplay = new AlertDialog.Builder(this) 
	    	.setTitle(sMsgTitle)						// Dialog Title Setting
	    	.setIcon(R.drawable.icon)							// Dialog Icon Setting
	    	.setMessage(sMsg)							// Dialog Contents Setting
	        
			.setPositiveButton(getString(R.string.lbl_confirm), new DialogInterface.OnClickListener() { 
	            public void onClick(DialogInterface dialog, int whichButton){ 
	                                     // OK 버튼이 눌러졌을때의 이벤트 처리루틴 
	            	if (notiID == 444 ) {
	            		Intent mainIntent = new Intent(MsgShow.this, CoviMobileApp.class); 
	                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
	                    MsgShow.this.startActivity(mainIntent);
	                    dialog.dismiss();
	                    MsgShow.this.finish();
	                    
					} else {
						dialog.dismiss();
		                MsgShow.this.finish();
					}
	            } 
	        }).show();  
		
    }
}
