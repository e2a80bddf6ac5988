/*
 * Runs HTTPS requests for the update code. openConnection builds a connection with its own TLS
 * context, sets the method and, when parameters are given, writes them as a URL-encoded form body.
 * post reads a 200 response into one string; downloadFile streams a 200 response into a file after
 * matching its length to an expected size. Most errors are printed and turned into null or false,
 * but post lets I/O errors from reading the response propagate.
 */
package com.zalrotix.dataUpdate;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class HttpUtil {

    /**
     * Lines are joined with no separator, so a body "a\nb" comes back as "ab". Returns null for a
     * non-200 code, an empty body or no connection.
     */
    public static String post(String requestUrl, Map params) throws IOException {
        String returnString = null;
        HttpsURLConnection httpsConn = HttpUtil.openConnection("POST", requestUrl, params);
        if (httpsConn != null) {
         	int returnCode = httpsConn.getResponseCode();

                if (HttpURLConnection.HTTP_OK == returnCode) {

              	BufferedReader in = new BufferedReader(new InputStreamReader(httpsConn.getInputStream()));
  		String res = in.readLine();
  		while(res != null){
  			if (returnString != null)
  				res = returnString + res;
  			returnString = res;
  			res = in.readLine();
  		}
  		in.close();
                
                } else {
                	DataUpdateConfig.log("https Post code: " + returnCode);
                }
                httpsConn.disconnect();

        }
        return returnString;
    }

    /**
     * Joins key=value pairs with "&" in the map's iteration order, encoding both sides; {MapCode:
     * "A 1"} becomes "MapCode=A+1". Keys and values must be Strings, or the cast throws.
     */
    private static String buildQuery(Map params) {
        if (null == params) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        for (Iterator ite = params.entrySet().iterator(); ite.hasNext();) {
            Map.Entry next = (Map.Entry) ite.next();
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(encode((String) next.getKey())).append("=").append(encode((String) next.getValue()));
        }

        return sb.toString();
    }

    // 表单参数按 UTF-8 进行 URL 编码
    private static String encode(String value) {
        // String.valueOf turns a null into the text "null" before encoding; the fallback returns
        // the unencoded text.
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return String.valueOf(value);
        }
    }

    /**
     * Returns null only when the failure happens before the connection object exists. A failure
     * while writing the body still returns the connection, and it shows up only when the caller
     * reads the response. With no parameters nothing is sent here; the request goes out when the
     * caller asks for the response code.
     */
    private static HttpsURLConnection openConnection(String method, String url, Map params) {
    	HttpsURLConnection httpsConn = null;
        try {
        	SSLContext sslcontext = SSLContext.getInstance("TLS");
                // TrustAllManager and TrustAllHostnameVerifier are set on this one connection
                // only, not globally.
                sslcontext.init(null, new TrustManager[]{new TrustAllManager()}, null);
              
                URL u = new URL(url);
                httpsConn = (HttpsURLConnection) u.openConnection();
                httpsConn.setSSLSocketFactory(sslcontext.getSocketFactory());
                httpsConn.setHostnameVerifier(new TrustAllHostnameVerifier());
                httpsConn.setRequestMethod(method);
            
            if (null != params && !params.isEmpty()) {
                String query = buildQuery(params);

                httpsConn.setDoOutput(true);
                DataOutputStream out = new DataOutputStream(httpsConn.getOutputStream());
              
                if (query != null)
                    out.writeBytes(query);
                out.flush();
                out.close();
            }
        } catch (IOException e) {
        	e.printStackTrace();
        	
        } catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
        } catch (KeyManagementException e) {
			e.printStackTrace();
        } 
        return httpsConn;

    }

	/**
	 * mapSize is compared with Content-Length as a double. If the server omits that header,
	 * getContentLength gives -1 and the download is refused. Returns true only after the whole
	 * stream has been written and closed.
	 */
	public static boolean downloadFile(String url, String fileWithPath, double mapSize){
		HttpsURLConnection httpsConn = HttpUtil.openConnection("GET", url, null);
		if(httpsConn == null) {
			DataUpdateConfig.log("httpsConn = null");
			return false;
		}
		InputStream in = null;
		FileOutputStream out = null;
		try {
          int code = httpsConn.getResponseCode();
           
          if (HttpURLConnection.HTTP_OK == code) {
              	
               int contentLength = httpsConn.getContentLength();  
               DataUpdateConfig.log("https online file size = " + contentLength + ", file size: " + mapSize);
               // An expected 204800 with a header of 204800 proceeds; 204799 returns false before
               // any file is touched.
               if(mapSize != contentLength){ //判断文件大小
            	   if(httpsConn != null) httpsConn.disconnect();
    		   	   return false;
               }
              	
               in = httpsConn.getInputStream();
               if(in != null){
               		File file = new File(fileWithPath);
    		   	    // The old file is deleted before writing, so a transfer that fails partway
    		   	    // leaves a partial file at fileWithPath.
    		   	    if(file.exists()) file.delete();
    		     
    		   		file = new File(file.getParent());
    		   		if(!file.exists()) file.mkdirs();
    		   		out = new FileOutputStream(fileWithPath);
    		     
    		   		byte[] buffer = new byte[1024];
    		   		int readed = 0;
    		   		while ((readed = in.read(buffer)) != -1) {
    		   			out.write(buffer, 0, readed);
    		   		}
    		   		DataUpdateConfig.log("https file down load complete");
    		   		out.flush(); 
    		   		if(in != null) in.close();
    		   		if(out != null) out.close();
    		   		return true;
               }                          
            } else {
           	 DataUpdateConfig.log("https code: " + code);
           	 return  false;
            }                 

         } catch (IOException e) {
        	 e.printStackTrace();
         } finally {
        	 try {
        		 if(in != null) in.close();
        		 if(out != null) out.close();
        	 } catch (IOException e) {
        		 e.printStackTrace();
        	 }
        	 httpsConn.disconnect();
         }
         return false;
         
	}
}
