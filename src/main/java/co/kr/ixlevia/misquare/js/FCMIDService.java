/*
 * Sends the Firebase registration token, together with this device's ID, to the server each time
 * the token is refreshed. IdRegHandler is static and needs only a context, so it can also be
 * called from outside the service.
 */
package co.kr.ixlevia.misquare.js;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FCMIDService extends FirebaseInstanceIdService {
    private static String TAG = "FCMIDService";

    @Override
    public void onTokenRefresh() {
        // To display the current registration token in the log
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Lib.WriteLog(TAG, "onTokenRefresh| Refreshed token: " + refreshedToken);

        IdRegHandler(getBaseContext(), refreshedToken);
    }

    public static void IdRegHandler(Context ctx, String RegistrationID) {
        Lib.WriteLog(TAG, "IdRegHandler");
        String strsPst = "";

        //디바이스 ID와 푸시 토큰 정보를 서버에 등록
        strsPst = "{";
        // Example payload: {DvcId:"…",BcRegId:"<token>",Enabled:"1",Note:""}, posted under the
        // "PUSH" key to the same endpoint as the platform check, with the values inserted without
        // escaping.
        strsPst += "DvcId:\"" + Lib.DeviceIDGet(Lib.enmgDeviceID.Any, ctx) + "\",";
        strsPst += "BcRegId:\"" + RegistrationID + "\",";
        strsPst += "Enabled:\"1\",";
        strsPst += "Note:\"\"";
        strsPst +="}";
        Lib.HtpPst(ctx.getString(R.string.Uri_Vld2), Integer.parseInt(ctx.getString(R.string.Uri_PORT)), "PUSH", strsPst);
    }
}
