package com.valneno.sdkoffer;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class CookieUrlConnection {
	
	
	
	private static final String QuMi_URL_CONNECTION = "AdSdkURLConnection";
	
	public String connectToURL(String s) {
		String LastRedirected_URL="";
		LastRedirected_URL = connectToURL(s, "");
		return LastRedirected_URL;
	}

	public String connectToURL(String url1, String params) {
		String LastRedirected_URL = null;
		try {
			String s = url1 + params;
			// url中的空格需编码为%20
			s = s.replaceAll(" ", "%20");
			
			URL url = new URL(s);	
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			String savedCookies = QuMiConnect.getcookie("qumicook", "offqumicook");
			if (savedCookies != null) {
			connection.setRequestProperty("Cookie", savedCookies);
			}
			LastRedirected_URL = connection.getResponseMessage();
			
			connection.connect();
			BufferedReader bufferedreader = new BufferedReader(
					new InputStreamReader(
							connection.getInputStream())
			);
			StringBuilder stringbuilder = new StringBuilder();
			for (String s1; (s1 = bufferedreader.readLine()) != null;) {
				stringbuilder.append((new StringBuilder(
						String.valueOf(s1))).append('\n').toString());
			}

			LastRedirected_URL = stringbuilder.toString();
			StringBuilder Ncookie = new StringBuilder();
			// 解析COOKIE
			for (int i = 1; null != connection.getHeaderFieldKey(i); i++) {
				String key = connection.getHeaderFieldKey(i);
				if (key.equalsIgnoreCase("set-cookie")) {
					String cook = connection.getHeaderField(i);
					cook = cook.split(";")[0];
					if (cook != null) {
						Ncookie.append(cook).toString();
						Ncookie.append(";");
					}
				}
			}
			if (Ncookie.toString().length() != 0) {
				String allcookie = mergeCookies(savedCookies,Ncookie.toString());
				//保存cookie
				QuMiConnect.savecookie("qumicook", "offqumicook", allcookie);
			}
			bufferedreader.close();
			connection.disconnect();
			LastRedirected_URL = stringbuilder.toString();
		} catch (Exception e) {
			Log.e("adsdk连接", "exception: 连不上服务器or木有网络");
		}
		return LastRedirected_URL;
	}

	private String mergeCookies(String oldCookie,String newcook){
			//merge
			StringBuffer cookie = new StringBuffer();
			StringBuffer Cookie = new StringBuffer();
			boolean flag = false;
			if (oldCookie!=null) {
				String oldsp[] = oldCookie.split(";");
				String sp[] = newcook.split(";");
				String[] allsp = new String[sp.length + oldsp.length];
				for (int i = 0; i < oldsp.length; i++) {
					String[] cook1 = oldsp[i].toString().split("=");
					flag =false;
					for (int j = 0; j < sp.length; j++) {
						String[] cook2 = sp[j].toString().split("=");
						if(cook1[0].equalsIgnoreCase(cook2[0])){
							flag = true;
						}
					}
					if (!flag) {
						cookie.append(oldsp[i].toString());
						cookie.append(";");
					}
				}
				// 跳过值为deleted的新cookie
				for (int j = 0; j < sp.length; j++) {
					String[] cook2 = sp[j].toString().split("=");
					if(cook2[1].equalsIgnoreCase("deleted")){
						
					}else {
						cookie.append(sp[j].toString());
						cookie.append(";");
					}
				}
				return cookie.toString();
			}		
		return newcook;
	}
}
