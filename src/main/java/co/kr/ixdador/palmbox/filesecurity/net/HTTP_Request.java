/*
 * Fetches a URL over HTTP or HTTPS with a GET request. It either reads the file name a server
 * offers in its Content-Disposition header, or saves the response body to a local file. Both
 * public methods first rewrite the URL through encodeHAN. They then open, configure and query the
 * one static connection field, and disconnect and clear it in finally before rethrowing any caught
 * IOException. Header parsing cuts the offered name down to its last path segment through
 * baseName.
 */
package co.kr.ixdador.palmbox.filesecurity.net;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

@SuppressLint("DefaultLocale")
public class HTTP_Request {

	private static final String TAG = HTTP_Request.class.getSimpleName();
	/**
	 * Set only while one of the public methods runs; each finally block resets it to null.
	 */
	private static java.net.HttpURLConnection m_conn;
	
	public static String getFileName(String targetURL) throws Exception {

        if (( targetURL = encodeHAN(targetURL)) == null ) return null;
        if( !targetURL.startsWith("http") ) targetURL = "http://" + targetURL;

		String strName = null;

		IOException exception = null;
		// Built outside the try, so a malformed URL is thrown straight to the caller instead of
		// being stored.
		URL url = new URL(targetURL);
		try {
			if( url.getProtocol().toLowerCase().equals("https") ) {
				HttpsURLConnection https = (HttpsURLConnection)url.openConnection();
				m_conn = https;
			}
			else {
				m_conn = (java.net.HttpURLConnection)url.openConnection();
			}

			if( m_conn != null ) {
				// open the connection and set some properties
				m_conn.setConnectTimeout(60000);
				m_conn.setReadTimeout(30000);
				m_conn.setUseCaches(false);
				m_conn.setRequestMethod( "GET" );
				m_conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				m_conn.setDoInput(true);

				// get the response
				int iResponCode = m_conn.getResponseCode();
				Log.d(TAG, "getFileName, iResponCode : " + iResponCode);
				// Any status other than 200 is raised as UnknownHostException, which the catch
				// below stores and rethrows after the disconnect.
				if ( iResponCode == java.net.HttpURLConnection.HTTP_OK) {
					// The name stays null when no Content-Disposition filename part is found.
					strName = getFileName(m_conn.getHeaderFields());
				}
				else {
					throw new UnknownHostException();
				}
			}

		}
		catch (ConnectException Ce) {
			exception = Ce;
		}
		catch (UnknownHostException hostException) {
			exception = hostException;
		}
		catch (IOException connectException) {
			exception = connectException;
		}
		finally {
			if( m_conn != null ) {
				m_conn.disconnect();
				m_conn = null;
			}
		}

		// Rethrowing only after finally has run means the connection is released before the caller
		// sees the error.
		if (exception != null)
			throw exception;

		return strName;
	}
	
	public static void getResultStream(String targetURL, String strPath) throws Exception {
		
        // Same URL preparation as getFileName, but a null from encodeHAN returns without writing
        // any file.
        if (( targetURL = encodeHAN(targetURL)) == null ) return;
        if( !targetURL.startsWith("http") ) targetURL = "http://" + targetURL;

		IOException exception = null;
		URL url = new URL(targetURL);
		try {
			if( url.getProtocol().toLowerCase().equals("https") ) {
				HttpsURLConnection https = (HttpsURLConnection)url.openConnection();
				m_conn = https;
			}
			else {
				m_conn = (java.net.HttpURLConnection)url.openConnection();
			}
			
			if( m_conn != null ) {	
				
				// open the connection and set some properties
				m_conn.setConnectTimeout(60000);
				m_conn.setReadTimeout(30000);
				m_conn.setUseCaches(false);
				m_conn.setRequestMethod( "GET" );
				m_conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				m_conn.setDoInput(true);
				
				// get the response
				int iResponCode = m_conn.getResponseCode();
				Log.d(TAG, "getResult, iResponCode : " + iResponCode);
				if ( iResponCode == java.net.HttpURLConnection.HTTP_OK) {
					// The body is copied to strPath while the connection is still open; doCopy
					// replaces any file already there.
					InputStream is = m_conn.getInputStream();
					doCopy(new File(strPath), is);
				}
				else {
					throw new UnknownHostException();
				}
			}
		}
		catch (ConnectException Ce) {
			exception = Ce;
		}
		catch (UnknownHostException hostException) {
			exception = hostException;
		}
		catch (IOException connectException) {
			exception = connectException;
		}
		finally {
			
			if( m_conn != null ) {
				m_conn.disconnect();
				m_conn = null;
			}
		}

		if ( exception != null )
			throw exception;

		return;
	}
	
	/**
	 * Percent-encodes only Hangul characters as UTF-8 with lowercase hex and keeps every other
	 * character as is. It then turns each space into %20 and each run of newlines into %5Cn, so "a
	 * b" becomes "a%20b". A null input fails on length() inside the try and yields null.
	 */
	private static String encodeHAN(String str) {
		String resultString = "";
		try {
			for (int i = 0; i < str.length(); i++) {
				char temp = str.charAt(i);
				Character.UnicodeBlock ub = Character.UnicodeBlock.of(temp);
				if (Character.UnicodeBlock.HANGUL_SYLLABLES.equals(ub)
						|| Character.UnicodeBlock.HANGUL_COMPATIBILITY_JAMO.equals(ub)
						|| Character.UnicodeBlock.HANGUL_JAMO.equals(ub)) {
                    resultString += URLEncoder.encode(Character.toString(temp), "utf-8").toLowerCase();
                } else {
                    resultString += Character.toString(temp);
                }
			}
						
		} catch (Exception e) {
			Log.d(TAG, "encodeHAN, Exception e : " + e);
			return null;
		}

		// Spaces are replaced after the loop, so they never pass through URLEncoder, which would
		// turn them into '+'.
		resultString = resultString.replaceAll(" ", "%20");
		resultString = resultString.replaceAll("\\n+", "%5Cn");
		
		return resultString;
	}
    
	/**
	 * Any existing target is deleted first. A read or write error is logged and thrown on, so
	 * getResultStream fails when the copy stops early.
	 */
	private static void doCopy(File fileTarget, InputStream is) throws IOException {
		FileOutputStream fos = null;
		
		if (fileTarget.exists() == true) {
			fileTarget.delete();
		}
		try {
			fos = new FileOutputStream(fileTarget);

			// Reads in 1 MiB chunks; read returns -1 only at end of stream, which ends the loop.
			byte[] byteBuffer = new byte[1024*1024];
			while(true){
				int iReadLength = is.read(byteBuffer);
				if ( iReadLength == -1 )
					break;
                fos.write(byteBuffer, 0, iReadLength);
            }
			
		} catch (java.io.IOException io) {
			Log.d("doCopy", "doCopy, IOException : " + io);
			throw io;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					// A failure to close is only printed, so it does not replace an exception
					// already thrown by the copy.
					e.printStackTrace();
				}
			}
		}
	}
	
	
	 /**
	  * Scans every header for Content-Disposition, ignoring case, and splits each of its values on
	  * ';'. It takes the text after the first '=' of any part starting with "filename", removes
	  * quotes and keeps the last path segment. For example, attachment; filename="docs/a.pdf"
	  * gives "a.pdf". A later match overwrites an earlier one. A matching part with no '=' throws
	  * inside the try and makes the result null.
	  */
	 private static String getFileName(Map<String, List<String>> map) {
		 
		 String strName = null;

		 try
		 {
			 Iterator<String> keys = map.keySet().iterator();
			 while(keys.hasNext())
		     {
		       String key = keys.next();
		       // HttpURLConnection reports the status line under a null key, which is skipped
		       // here.
		       if(key != null) 
		       {
		    	   System.out.println("KEY : " + key);
		    	   System.out.println("VAL : " + map.get(key));
		    	   
		    	   if (key.equalsIgnoreCase("content-disposition")) {
		    		   
						for (int i = 0; i < map.get(key).size(); i++) {
							String str = map.get(key).get(i);
							
							String arrTemp[] = str.split(";");
							for( String value: arrTemp )
							{
								value = value.trim();
								if( value.toLowerCase().startsWith("filename") )
								{
									String arrTemp_val[] = value.split("=");
									strName = baseName(arrTemp_val[1].replaceAll("\"", ""));
								}

							}
						}
					}
		       }
		     }
		 }
		 catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		 
	        return strName;
	    }

	/**
	 * Cuts at the later of the last '/' or '\'. With neither present the index is -1 and the whole
	 * name is kept; C:\tmp\x.txt gives x.txt. Empty, "." and ".." results become null.
	 */
	private static String baseName(String name) {
		int idx = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		String base = name.substring(idx + 1).trim();
		if (base.isEmpty() || base.equals(".") || base.equals("..")) return null;
		return base;
	}

}
