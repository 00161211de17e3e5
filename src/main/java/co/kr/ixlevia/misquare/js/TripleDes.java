/*
 * Encrypts and decrypts strings with Triple DES using the key and IV strings given to the
 * constructor; each call builds a new Cipher, so an instance holds only those two strings. Text,
 * key and IV are turned into bytes with the platform default charset, and decryptText rebuilds the
 * string the same way. Output is Base64-encoded with Base64Android and decoded with
 * android.util.Base64.
 */
package co.kr.ixlevia.misquare.js;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

//Triple DES (CBC, PKCS7 padding) with Base64 text: encryptText gives it, decryptText reads it.
public class TripleDes 
{
    private String initializationVector;
    private String key;
    
    public TripleDes(String k, String i)
    {
        this.key = k;
        this.initializationVector = i;
    }

    public String encryptText(String plainText) throws Exception 
    {	    	
    	byte[] plainTextbytes = plainText.getBytes();
    	// DESede needs a 16- or 24-byte key and an 8-byte IV; other lengths make init throw, and
    	// the caller receives that exception.
    	byte[] keyBytes = key.getBytes();
    	byte[] initializationVectorBytes = initializationVector.getBytes();  

    	SecretKeySpec oSecretKeySpec = new SecretKeySpec(keyBytes, "DESede");   
    	
    	Cipher c = Cipher.getInstance("DESede/CBC/PKCS7Padding");     	
    	c.init(Cipher.ENCRYPT_MODE, oSecretKeySpec, new IvParameterSpec(initializationVectorBytes));
    	
    	byte[] cipherText = c.doFinal(plainTextbytes);	       
    	String encodedCipherText = Base64Android.encodeBytes(cipherText);	        	    	
    	
    	return encodedCipherText;
    }    

    
    public String decryptText(String encodedCipherText) throws Exception 
    {  	
    	byte[] encodedCipherTextbytes = Base64.decode(encodedCipherText, Base64.DEFAULT);
    	byte[] keyBytes = key.getBytes();
    	byte[] initializationVectorBytes = initializationVector.getBytes();

    	SecretKeySpec k = new SecretKeySpec(keyBytes, "DESede");    	

    	Cipher c = Cipher.getInstance("DESede/CBC/PKCS7Padding");
    	c.init(Cipher.DECRYPT_MODE, k, new IvParameterSpec(initializationVectorBytes));	    	
    	byte[] cipherTextbytes = c.doFinal(encodedCipherTextbytes);
    	// Decoding with the default charset returns the original text only when both ends share
    	// that charset.
    	String decodedCipherText = new String(cipherTextbytes); 	    	
    	
    	return decodedCipherText;
    }    
}
