/*
 * Sends GET requests to the SDK services and returns the response body as text, or null on any
 * failure. When an app key, or failing that the device id, is available, the plain query string is
 * encrypted with AuthCodeCipher, URL-encoded and sent as a single "data" parameter instead.
 * Cookies stored through QuMiConnect are attached to each request, and Set-Cookie headers in the
 * response are merged into the stored set.
 */
package com.valneno.sdkoffer;

import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class UrlConnector
{	
	public String connectToURL(String url){
		return connectToURL(url,"");
	}
	
	public static String connectToURL(String url, String params){
		String result = null;
		HttpURLConnection conn = null;
		try {	
			String requestURL = url + params;
			// Spaces are escaped before encryption, so the encrypted payload carries %20 instead
			// of raw spaces.
			String paramsNew = params.replaceAll(" ", "%20");

			// The app key takes precedence over the device id; with neither, the params stay in
			// clear text after the url.
			if (QuMiConnect.myappkey.length() != 0) {
				
				String afStr = AuthCodeCipher.authcodeEncode(paramsNew, QuMiConnect.myappkey);// 加密
				afStr = Uri.encode(afStr);// URL编码
				requestURL = url + "data=" + afStr;
			} else {

				if (ConnectParams.dvid != null && ConnectParams.dvid.length() != 0) {
					String afStr = AuthCodeCipher.authcodeEncode(paramsNew,
							ConnectParams.dvid);// 加密
					afStr = Uri.encode(afStr);// URL编码
					requestURL = url + "data=" + afStr;
				}
			}

			requestURL = requestURL.replaceAll(" ", "%20");

			URL httpURL = new URL(requestURL);
			
			conn = (HttpURLConnection) httpURL
					.openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			
			
			
			String savedCookies = QuMiConnect.getcookie("qumicook","banqumicook");
			
			if(savedCookies != null){
				//如果本地存储有cookie，就要加到请求上
				conn.setRequestProperty("Cookie", savedCookies);
			}
			
			conn.setRequestProperty("imei", ConnectParams.dvid);
			
			// getResponseMessage already sends the request; the value stored here is overwritten
			// by the body read below.
			result = conn.getResponseMessage();
			
			
			conn.connect();
			

			StringBuilder stringBuilder = new StringBuilder();
			
			BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            String line;

            while ((line = in.readLine()) != null) {
               stringBuilder.append(line + '\n');
               
            }



            result = stringBuilder.toString();
            StringBuilder builder = new StringBuilder();

            // HttpURLConnection uses header index 0 for the status line, so the scan starts at 1
            // and ends at the first null key.
            for (int i = 1;;i++) {

               String header = conn.getHeaderFieldKey(i);

               if (header == null) break;

               if (header.equalsIgnoreCase("set-cookie")) {

                   String cookie = conn.getHeaderField(i);
                   // Keeps only the name=value part; attributes such as path or expiry are
                   // dropped.
                   String cookieVal=cookie.split(";")[0];
                    

                   if (cookieVal != null) {

                      builder.append(cookieVal);
                      builder.append(";");

                   }

               }

            }
            if(builder.toString().length() != 0){
            	String cookiesnew = mergeCookies(savedCookies,builder.toString());
            	QuMiConnect.savecookie("qumicook","banqumicook",cookiesnew);
            }
            

			in.close();

			conn.disconnect();
		} catch (Exception e) {
			Log.i("qumi", "1004");
			result = null;// 出错时没有响应内容
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		return result;
	}
	
	/**
	 * Old cookies whose name also appears in the new set are dropped, then each new cookie whose
	 * value is not "deleted" is appended, so a deleted cookie also removes its old value. E.g.
	 * saved "a=1;b=2;" and new "b=3;c=deleted;" gives "a=1;b=3;". With no saved cookies the new
	 * string is returned unchanged, deleted entries included.
	 */
	private static String mergeCookies(String savedCookies, String cookies) {
		
		StringBuffer tmpStr = new StringBuffer();
		
		if(savedCookies != null){
			String[] old_cookie = savedCookies.split(";");
			
			String[] new_cookie = cookies.split(";");
			
			
			for(int i=0;i<old_cookie.length;i++) {
				
				String[] old_cook = old_cookie[i].split("=");
				
				boolean flag = false;
				
				for(int j=0;j<new_cookie.length;j++){
					
					String[] new_cook = new_cookie[j].split("=");
					
					
					
					if(old_cook[0].equalsIgnoreCase(new_cook[0])){
						flag=true;
					
						break;
					}
						
				}
				
				if(!flag){
					
					tmpStr.append(old_cookie[i]);
					tmpStr.append(";");
				}
				
				
				
			}
			
			for(int j = 0;j<new_cookie.length;j++) {
				
				// The -1 limit keeps a trailing empty value, so "name=" still yields an index-1
				// element.
				String[] new_cook = new_cookie[j].split("=", -1);
				
				if(!new_cook[1].equalsIgnoreCase("deleted")){
					tmpStr.append(new_cookie[j]);
					tmpStr.append(";");
				}
				
			}
			
			cookies = tmpStr.toString();
			
			
		}
		
		return cookies;
	}
	
	
	
}
