/*
 * Sends an HTTP request that carries the saved cookies. It returns the response body as lines,
 * each ending in a newline, or null on any exception. Set-Cookie headers are cut to their
 * name=value part, merged with the saved cookies and written back, so each call carries the
 * cookies from earlier ones.
 */
package com.valneno.sdkoffer;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class CookieUrlConnection {
	
	
	
	public String connectToURL(String s) {
		return connectToURL(s, "");
	}

	public String connectToURL(String url1, String params) {
		String result = null;
		HttpURLConnection connection = null;
		try {
			String s = url1 + params;
			// url中的空格需编码为%20
			s = s.replaceAll(" ", "%20");
			
			URL url = new URL(s);	
			connection = (HttpURLConnection) url.openConnection();
			
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			String savedCookies = QuMiConnect.getcookie("qumicook", "offqumicook");
			if (savedCookies != null) {
			connection.setRequestProperty("Cookie", savedCookies);
			}
			// getResponseMessage already sends the request; its value is replaced by the body
			// below.
			result = connection.getResponseMessage();
			
			connection.connect();
			BufferedReader bufferedreader = new BufferedReader(
					new InputStreamReader(
							connection.getInputStream())
			);
			StringBuilder stringbuilder = new StringBuilder();
			for (String s1; (s1 = bufferedreader.readLine()) != null;) {
				stringbuilder.append(s1).append('\n');
			}

			result = stringbuilder.toString();
			StringBuilder newCookies = new StringBuilder();
			// 解析COOKIE
			for (int i = 1; null != connection.getHeaderFieldKey(i); i++) {
				String key = connection.getHeaderFieldKey(i);
				if (key.equalsIgnoreCase("set-cookie")) {
					String cook = connection.getHeaderField(i);
					cook = cook.split(";")[0];
					if (cook != null) {
						newCookies.append(cook);
						newCookies.append(";");
					}
				}
			}
			// Saves only when the response set cookies, so saved cookies outlive replies that
			// carry no Set-Cookie.
			if (newCookies.toString().length() != 0) {
				String allcookie = mergeCookies(savedCookies,newCookies.toString());
				//保存cookie
				QuMiConnect.savecookie("qumicook", "offqumicook", allcookie);
			}
			bufferedreader.close();
			connection.disconnect();
			result = stringbuilder.toString();
		} catch (Exception e) {
			Log.e("adsdk连接", "exception: 连不上服务器or木有网络");
			// Error statuses also end here, because getInputStream throws for them.
			result = null;// 出错时没有响应内容
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return result;
	}

	private String mergeCookies(String oldCookie,String newcook){
			//merge
			StringBuffer cookie = new StringBuffer();
			boolean flag = false;
			// Old cookies whose name also appears in the new set are dropped, case-insensitively,
			// and new ones are appended unless their value is deleted. Example: old "a=1;b=2" and
			// new "b=3;c=deleted;" give "a=1;b=3;".
			if (oldCookie!=null) {
				String oldsp[] = oldCookie.split(";");
				String sp[] = newcook.split(";");
				for (int i = 0; i < oldsp.length; i++) {
					String[] cook1 = oldsp[i].split("=");
					flag =false;
					for (int j = 0; j < sp.length; j++) {
						String[] cook2 = sp[j].split("=");
						if(cook1[0].equalsIgnoreCase(cook2[0])){
							flag = true;
						}
					}
					if (!flag) {
						cookie.append(oldsp[i]);
						cookie.append(";");
					}
				}
				// 跳过值为deleted的新cookie
				for (int j = 0; j < sp.length; j++) {
					String[] cook2 = sp[j].split("=", -1);
					if(cook2[1].equalsIgnoreCase("deleted")){
						
					}else {
						cookie.append(sp[j]);
						cookie.append(";");
					}
				}
				return cookie.toString();
			}		
		// With no saved cookies, the new set is returned as is, including any with value deleted.
		return newcook;
	}
}
