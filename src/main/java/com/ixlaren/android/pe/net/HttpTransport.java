/*
 * Wraps one shared HTTP client for talking to the server: postJson sends a map as AES-encrypted
 * JSON and decodes an encrypted JSON reply, while getBytes and getText fetch plain bodies with
 * GET. The client uses a thread-safe pooled connection manager, so several request threads can
 * call these methods at once. Failed requests are logged and yield null rather than an exception.
 * Each call closes idle pooled connections when it finishes.
 */
package com.ixlaren.android.pe.net;

import android.util.Log;

import com.ixlaren.android.pe.data.JsonMapperHolder;
import com.ixlaren.android.pe.data.PlayerState;
import com.ixlaren.android.pe.net.crypto.AesCipher;
import com.ixlaren.android.pe.net.codec.hex.KeyDecoder;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class HttpTransport {
	
	private DefaultHttpClient httpClient;
	private String userAgent;
	
	public HttpTransport(String userAgent)
	{
        this.userAgent = userAgent;
        
		// The pool allows 10 connections in total, and a caller waits up to 30 s for a free one;
		// connecting and each socket read also time out after 30 s.
		HttpParams httpParams = new BasicHttpParams();
        ConnManagerParams.setMaxTotalConnections(httpParams, 10);
        ConnManagerParams.setTimeout(httpParams, 30 * 1000L); // 30 seconds
        HttpConnectionParams.setConnectionTimeout(httpParams, 30 * 1000); // unit is mili second
        HttpConnectionParams.setSoTimeout(httpParams, 30 * 1000);
        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setUserAgent(httpParams, userAgent);
        HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);	        
        // Plain http is registered on port 80 and https on port 443, with the browser-compatible
        // hostname check.
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
        sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));
        ClientConnectionManager connectionManager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);  	        	
    	httpClient = new DefaultHttpClient(connectionManager, httpParams);
	}
		
	@SuppressWarnings("rawtypes")
	public Map postJson(String url, Map request)
	{
    	Map resp = null;		
		// Up to three attempts, stopping at the first that yields a parsed reply; two failures
		// followed by a success cost about 2 s of sleeping plus three round trips.
		for (int i = 0; i < 3 && resp == null; i++)
		{
	        HttpEntity httpEntity = null;
	        HttpPost postRequest = null;
			try 
	    	{	   
	    		HttpContext localContext = new BasicHttpContext();    		
	    		postRequest = new HttpPost(url);
	    		postRequest.setHeader("Content-type", "application/json;charset=utf-8");    
	            String postJson = JsonMapperHolder.getMapper().writeValueAsString(request);
	            // The default key comes from PlayerState.keyBytes; a request with a "UC" entry
	            // uses a key decoded from it instead and sends the full value in a "uc" header. A
	            // UC shorter than 32 characters makes substring throw, so that attempt fails.
	            byte[] enckey = PlayerState.keyBytes;
	            String uc = (String)(request.get("UC"));
	            if (uc != null)
	            {
	            	// the key is taken from the first 32 characters of the UC value
		            enckey = KeyDecoder.decode(uc.substring(0, 32));	                	            
		            postRequest.setHeader("uc", uc);
	            }
	            // The body is the encrypted UTF-8 JSON bytes sent raw, and the reply is decrypted
	            // with the same key.
	            byte[] encRaw = AesCipher.encrypt(postJson.getBytes("UTF-8"), enckey);
	            postRequest.setEntity(new ByteArrayEntity(encRaw));            
	            Log.d("P", "post: " + url);
	            HttpResponse httpResponse = httpClient.execute(postRequest, localContext);
	            if (httpResponse != null)	            
	            {
	            	httpEntity = httpResponse.getEntity();
	            	if (httpEntity != null) 	            	
	            	{
	        	        byte[] enc = EntityUtils.toByteArray(httpEntity);  
	            		byte[] dec = AesCipher.decrypt(enc, enckey);
	        	        String json = new String(dec, "UTF-8");
	        	        Log.d("P", "recv: " + url);
	        	        // Any exception in this attempt, including a decryption or JSON parse
	        	        // failure, leaves resp null so the loop tries again.
	        	        resp = (Map) JsonMapperHolder.getMapper().readValue(json, Map.class);
	            	}
	            }
	    	} 
	    	catch (Exception e) {
	    		Log.e("P", e.toString());
	    		e.printStackTrace();
	    	} finally {
	    		// Cleanup runs after every attempt: the entity is drained, idle pooled connections
	    		// are closed, and the request is aborted, whether or not the attempt succeeded.
	    		if (httpEntity != null)
	    		{
	    			try {
	    				httpEntity.consumeContent();
	    			} 
	    			catch (Exception e1) {
	    				Log.e("P", e1.toString());
	    				e1.printStackTrace();
	    			}
	    			httpEntity = null;
	    		}
	        	httpClient.getConnectionManager().closeIdleConnections(0, TimeUnit.MICROSECONDS);
	        	if (postRequest != null) postRequest.abort();
	    	}
			// The pause also follows the last failed attempt, so three failures return null after
			// about 3 s of sleeping plus request time. An interrupt only cuts the current pause
			// short.
			if (resp == null) {
				try 
				{
	                Thread.sleep(1000);
				} 
				catch (InterruptedException e) 
				{
					Log.e("P", e.toString());
					e.printStackTrace();
				}
			}
		}	        	
		return resp;
	}

	/**
	 * Fetches a raw body with GET and no encryption; the result is null when there is no response
	 * entity or an I/O error occurs.
	 */
	public byte[] getBytes(String url)
	{
		HttpEntity httpEntity = null;
		byte[] resp = null;
		HttpGet getRequest = null;
		try 
    	{    		
    		HttpContext localContext = new BasicHttpContext();    		
    		getRequest = new HttpGet(url);
            Log.d("P", "get: " + url);
            HttpResponse httpResponse = httpClient.execute(getRequest, localContext);
            if (httpResponse != null)	            
            {
            	httpEntity = httpResponse.getEntity();
            	if (httpEntity != null) 	            	
            	{
        	        resp = EntityUtils.toByteArray(httpEntity);  
        	        Log.d("P", "recv: " + resp);
            	}
            }
    	} 
		catch (IOException e) 
    	{
    		Log.e("P", e.toString());
    		e.printStackTrace();
		}
    	catch (RuntimeException e) 
    	{
    		Log.e("P", e.toString());
    		e.printStackTrace();
       		getRequest.abort();
    	} finally {
    		if (httpEntity != null)
    		{
    			try {
    				httpEntity.consumeContent();
    			} 
    			catch (Exception e1) {
    				Log.e("P", e1.toString());
    				e1.printStackTrace();
    			}
    		}
        	// A zero idle time closes every connection currently idle in the pool, so none is kept
        	// for the next call.
        	httpClient.getConnectionManager().closeIdleConnections(0, TimeUnit.MICROSECONDS);
    	}
		return resp;
	}
	  
	/**
	 * Works like getBytes, but EntityUtils decodes the body to a String, using the entity's
	 * declared charset when it has one.
	 */
	public String getText(String url)
	{
		HttpEntity httpEntity = null;
		String resp = null;
		HttpGet getRequest = null;
		try 
    	{    		
    		HttpContext localContext = new BasicHttpContext();    		
    		getRequest = new HttpGet(url);
    		getRequest.setHeader("Content-type", "application/json;charset=utf-8");    
            Log.d("P", "get: " + url);
            HttpResponse httpResponse = httpClient.execute(getRequest, localContext);
            if (httpResponse != null)	            
            {
            	httpEntity = httpResponse.getEntity();
            	if (httpEntity != null) 	            	
            	{
        	        resp = EntityUtils.toString(httpEntity);  
        	        Log.d("P", "recv: " + resp);
            	}
            }
    	} 
		catch (IOException e) 
    	{
    		Log.e("P", e.toString());
    		e.printStackTrace();
		}
    	catch (RuntimeException e) 
    	{
    		Log.e("P", e.toString());
    		e.printStackTrace();
       		getRequest.abort();
    	} finally {
    		if (httpEntity != null)
    		{
    			try {
    				httpEntity.consumeContent();
    			} 
    			catch (Exception e1) {
    				Log.e("P", e1.toString());
    				e1.printStackTrace();
    			}
    		}
        	httpClient.getConnectionManager().closeIdleConnections(0, TimeUnit.MICROSECONDS);
    	}
		return resp;
	}
	  
    /**
     * The pool and its connections are shut down when this object is garbage-collected; no other
     * method here shuts it down.
     */
    @Override
    protected void finalize() {
    	httpClient.getConnectionManager().shutdown();
    }    
}
