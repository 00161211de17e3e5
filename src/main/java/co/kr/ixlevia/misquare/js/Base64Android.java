package co.kr.ixlevia.misquare.js;

import android.util.Base64;

//Base64 text of a byte array.
public class Base64Android
{
    public static String encodeBytes(byte[] source)
    {
        return Base64.encodeToString(source, Base64.NO_WRAP);
    }
}
