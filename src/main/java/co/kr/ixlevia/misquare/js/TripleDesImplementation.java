/*
 * Builds the same Triple DES CBC cipher as TripleDes from constructor-supplied key and IV strings,
 * but only encrypts, returning Base64 text.
 */
package co.kr.ixlevia.misquare.js;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

//Triple DES (CBC, PKCS7 padding) encryption with Base64 output.
public class TripleDesImplementation 
{
    private String initializationVector;
    private String key;
    
    public TripleDesImplementation(String k, String i)
    {
        this.key = k;
        this.initializationVector = i;
    }

    public String encryptText(String plainText) throws Exception 
    {		   	
    	byte[] plainTextbytes = plainText.getBytes();
    	byte[] keyBytes = key.getBytes();
    	// Key and IV bytes come from the default charset; init throws unless they give a 16- or
    	// 24-byte key and an 8-byte IV.
    	byte[] initializationVectorBytes = initializationVector.getBytes();  

    	SecretKeySpec oSecretKeySpec = new SecretKeySpec(keyBytes, "DESede");   
    	    	
    	Cipher c = Cipher.getInstance("DESede/CBC/PKCS7Padding");     	
    	c.init(Cipher.ENCRYPT_MODE, oSecretKeySpec, new IvParameterSpec(initializationVectorBytes));
    	    	
    	byte[] cipherText = c.doFinal(plainTextbytes);	       
    	String encodedCipherText = Base64Android.encodeBytes(cipherText);	        	
    	
    	return encodedCipherText;
    }    
}
