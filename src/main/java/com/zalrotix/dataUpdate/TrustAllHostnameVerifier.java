/*
 * Hostname verifier that accepts every host name; HttpUtil.openConnection sets it on each
 * connection it makes.
 */
package com.zalrotix.dataUpdate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

final class TrustAllHostnameVerifier implements HostnameVerifier           
{  
   public boolean verify(String hostname, SSLSession session) {  
       return true;  
   }  
}
