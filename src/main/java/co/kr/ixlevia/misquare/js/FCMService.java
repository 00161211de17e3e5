/*
 * Receives cloud push messages, takes the optional "link" and "body" values from the data payload,
 * and passes one combined string to Lib.MsgShow with 0 as the second argument. Nothing is passed
 * when the result is empty.
 */
package co.kr.ixlevia.misquare.js;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FCMService extends FirebaseMessagingService {

    private static String TAG ="FCMService";


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {


        String sMsg = "", link ="";

        Lib.WriteLog(TAG, "onMessageReceived| From: " + remoteMessage.getFrom());

        if (remoteMessage.getData().size() > 0) {

            // Message payload 값
            Lib.WriteLog(TAG, "onMessageReceived| Message data payload: " + remoteMessage.getData());

            if( remoteMessage.getData().get("link") !=null ) link = remoteMessage.getData().get("link").toString();
            if( remoteMessage.getData().get("body") !=null ) sMsg = remoteMessage.getData().get("body").toString();

        }

        Lib.WriteLog(TAG, "onMessageReceived| getNotification: " + link + ", sMsg: " + sMsg);


        if(!link.equals("")){
            sMsg = "LINK|" + sMsg + "|" + link;
        }


        if(!sMsg.equals(""))  Lib.MsgShow(sMsg, 0, getBaseContext());

    }


}
