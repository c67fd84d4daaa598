/*
 * Calls a single web endpoint over HTTP with form-encoded POST requests, to upload, read, update
 * and delete shared network entries and to list countries and cities. Each method builds its own
 * connection manager and client with 30-second connect and read timeouts, posts its form, checks
 * the status code, and shuts the manager down in finally. upload, update and delete take a
 * positional string array. read, update, searchCountry and searchCity decode a Java-serialized
 * response body through openObjectStream. Every failure is printed and turned into a sentinel
 * return (500, false or null), and all network I/O blocks the calling thread.
 */
package self.th.wifipass;

import android.util.Log;

import guestbook.UserNetworkData;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class WifiPassWebApi{

	/**
	 * resolveClass runs for each class descriptor in the stream before that class is loaded. Names
	 * outside java.lang, java.util, the guestbook package and array types, whose names begin with
	 * "[", raise InvalidClassException. Callers catch that like any other failure and return their
	 * sentinel.
	 */
	private static ObjectInputStream openObjectStream(InputStream in) throws IOException {
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				String name = desc.getName();
				if (!(name.startsWith("java.lang.") || name.startsWith("java.util.")
						|| name.startsWith("guestbook.") || name.startsWith("["))) {
					throw new InvalidClassException(name, "unexpected class in response");
				}
				return super.resolveClass(desc);
			}
		};
	}
	

	/**
	 * Expects at least 13 entries in a fixed order: 0 phoneNumber, 1 SSID, 2 BSSID, 3 password, 4
	 * security, 5 payment, 6 uploadType, 7 latitude, 8 longitude, 9 address, 10 city, 11 country,
	 * 12 name. A shorter array throws inside the try and yields 500. Status 200 and 333 are
	 * returned as received. Any other status, such as 404, falls past both branches, is logged
	 * after finally, and also yields 500.
	 */
	public static int upload(String[] networkContent){
		
		//prepare to upload SSID details to GAE		
		BasicHttpParams basicHttpParams = new BasicHttpParams();
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		SSLSocketFactory sslSocketFactory;
		sslSocketFactory = SSLSocketFactory.getSocketFactory(); 
		schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));
		// The manager owns the sockets for this one call. Shutting it down in finally releases
		// them on every path, including the early returns.
		ClientConnectionManager cm = new ThreadSafeClientConnManager(basicHttpParams, schemeRegistry);
		
		//Set up connection and client
		DefaultHttpClient mHttpClient = new DefaultHttpClient(cm, basicHttpParams);
		HttpParams params = mHttpClient.getParams();
	    // Both values are in milliseconds, so 30000 means 30 seconds to connect and 30 seconds of
	    // silence while reading before the call fails.
	    HttpConnectionParams.setConnectionTimeout(params, 30000);
	    HttpConnectionParams.setSoTimeout(params, 30000);
		mHttpClient.setParams(params);
		HttpPost httppost = new HttpPost("http://networks.example/sign");
		HttpResponse httpResp = null;
		//add data to post body component	
		try{
			ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
			nvp.add(new BasicNameValuePair("phoneNumber", networkContent[0]));
			nvp.add(new BasicNameValuePair("SSID", networkContent[1]));
			nvp.add(new BasicNameValuePair("BSSID", networkContent[2]));
			nvp.add(new BasicNameValuePair("password", networkContent[3]));
			nvp.add(new BasicNameValuePair("security", networkContent[4]));
			nvp.add(new BasicNameValuePair("payment", networkContent[5]));
			nvp.add(new BasicNameValuePair("uploadType", networkContent[6]));
			nvp.add(new BasicNameValuePair("latitude",networkContent[7]));
			nvp.add(new BasicNameValuePair("longitude", networkContent[8]));
			nvp.add(new BasicNameValuePair("address", networkContent[9]));
			nvp.add(new BasicNameValuePair("city", networkContent[10]));
			nvp.add(new BasicNameValuePair("country", networkContent[11]));
			nvp.add(new BasicNameValuePair("name", networkContent[12]));
			
			HttpEntity httpEntity = new UrlEncodedFormEntity(nvp);
			httppost.setEntity(httpEntity);
			httpResp = mHttpClient.execute(httppost);
			System.out.println(httpResp.getStatusLine().getStatusCode()+" http code");
			if (httpResp.getStatusLine().getStatusCode() == 200) {
				System.out.println("upload success");
				Log.v("debug","status " + httpResp.getStatusLine().getStatusCode());
				return 200;
			}else if(httpResp.getStatusLine().getStatusCode() == 333)
				return 333; 
		}catch(Exception e){
			e.printStackTrace();
			System.out.println("exception upload");
		} finally {
			cm.shutdown();
		}
		// httpResp is non-null here only when execute succeeded and the status was neither 200 nor
		// 333.
		if (httpResp != null)
			Log.v("debug","status " + httpResp.getStatusLine().getStatusCode());
		return 500;
		
	}
	
	/**
	 * Sends user and the city joined directly to the country with no separator; for example, city
	 * Paris and country France are sent as ParisFrance. Returns the decoded list on status 200,
	 * and null on any other status or on any failure.
	 */
	public static List<UserNetworkData> read(String user, String country, String city){
		
		//prepare to upload SSID details to GAE		
		BasicHttpParams basicHttpParams = new BasicHttpParams();
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		SSLSocketFactory sslSocketFactory;
		sslSocketFactory = SSLSocketFactory.getSocketFactory(); 
		schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));
		ClientConnectionManager cm = new ThreadSafeClientConnManager(basicHttpParams, schemeRegistry);
		
		DefaultHttpClient mHttpClient = new DefaultHttpClient(cm, basicHttpParams);
		HttpParams params = mHttpClient.getParams();
	    HttpConnectionParams.setConnectionTimeout(params, 30000);
	    HttpConnectionParams.setSoTimeout(params, 30000);
		mHttpClient.setParams(params);
		HttpPost httppost = new HttpPost("http://networks.example/read");
		HttpResponse httpResp;
		ObjectInputStream ois;
		
		try{
			ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
			nvp.add(new BasicNameValuePair("user", user));
			nvp.add(new BasicNameValuePair("city", city+country));
			
			HttpEntity httpEntity = new UrlEncodedFormEntity(nvp);
			httppost.setEntity(httpEntity);
			httpResp = mHttpClient.execute(httppost);
			System.out.println(httpResp.getStatusLine().getStatusCode()+" http code");
			if (httpResp.getStatusLine().getStatusCode() == 200) {
				ois = openObjectStream(httpResp.getEntity().getContent());
				// The generic cast is unchecked, so element types are only tested when elements
				// are used, as in the loop below.
				List<UserNetworkData> networkData = (List<UserNetworkData>)ois.readObject();
				System.out.println(networkData.isEmpty()+" is empty?");
				// An element that is not a UserNetworkData throws ClassCastException here, which
				// is caught and makes the method return null.
				for(UserNetworkData key: networkData){
					System.out.println(key.getAddress());
				}
				System.out.println("read success");
				return networkData;
			}
				
			
		}catch(Exception e){
			e.printStackTrace();
			System.out.println("exception read");
		} finally {
			cm.shutdown();
		}
		return null;
	}
	
	/**
	 * Uses the same 13-entry layout as upload. Returns true only when the status is 200 and the
	 * response body decodes; the decoded list itself is not used.
	 */
	public static boolean update(String networkContent[]){
		
		//prepare to upload SSID details to GAE		
		BasicHttpParams basicHttpParams = new BasicHttpParams();
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		SSLSocketFactory sslSocketFactory;
		sslSocketFactory = SSLSocketFactory.getSocketFactory(); 
		schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));
		ClientConnectionManager cm = new ThreadSafeClientConnManager(basicHttpParams, schemeRegistry);
		
		//Set up connection and client
		DefaultHttpClient mHttpClient = new DefaultHttpClient(cm, basicHttpParams);
		HttpParams params = mHttpClient.getParams();
	    HttpConnectionParams.setConnectionTimeout(params, 30000);
	    HttpConnectionParams.setSoTimeout(params, 30000);
		mHttpClient.setParams(params);
		HttpPost httppost = new HttpPost("http://networks.example/update");
		HttpResponse httpResp;
		ObjectInputStream ois;
		List<UserNetworkData> networkData;
		
		//add data to post body component	
		try{
			ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
			nvp.add(new BasicNameValuePair("phoneNumber", networkContent[0]));
			nvp.add(new BasicNameValuePair("SSID", networkContent[1]));
			nvp.add(new BasicNameValuePair("BSSID", networkContent[2]));
			nvp.add(new BasicNameValuePair("password", networkContent[3]));
			nvp.add(new BasicNameValuePair("security", networkContent[4]));
			nvp.add(new BasicNameValuePair("payment", networkContent[5]));
			nvp.add(new BasicNameValuePair("uploadType", networkContent[6]));
			nvp.add(new BasicNameValuePair("latitude",networkContent[7]));
			nvp.add(new BasicNameValuePair("longitude", networkContent[8]));
			nvp.add(new BasicNameValuePair("address", networkContent[9]));
			nvp.add(new BasicNameValuePair("city", networkContent[10]));
			nvp.add(new BasicNameValuePair("country", networkContent[11]));
			nvp.add(new BasicNameValuePair("name", networkContent[12]));
			
			HttpEntity httpEntity = new UrlEncodedFormEntity(nvp);
			httppost.setEntity(httpEntity);
			httpResp = mHttpClient.execute(httppost);
			System.out.println(httpResp.getStatusLine().getStatusCode()+" http code");
			if (httpResp.getStatusLine().getStatusCode() == 200) {
				ois = openObjectStream(httpResp.getEntity().getContent());
				// The body must decode even though it is discarded. A malformed body or a class
				// that is not allowed makes the method return false despite status 200.
				networkData = (List<UserNetworkData>) ois.readObject();
				System.out.println("update success");
				return true;
			}
				
			
		}catch(Exception e){
			e.printStackTrace();
			System.out.println("exception update");
		} finally {
			cm.shutdown();
		}
		return false;
		
	}
	/**
	 * Uses a shorter, different layout from upload: 0 phoneNumber, 1 SSID, 2 BSSID, 3 city, 4
	 * country. Returns true only on status 200, and no response body is read.
	 */
	public static boolean delete(String networkContent[]){
		
		//prepare to upload SSID details to GAE		
		BasicHttpParams basicHttpParams = new BasicHttpParams();
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		SSLSocketFactory sslSocketFactory;
		sslSocketFactory = SSLSocketFactory.getSocketFactory(); 
		schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));
		ClientConnectionManager cm = new ThreadSafeClientConnManager(basicHttpParams, schemeRegistry);
		
		//Set up connection and client
		DefaultHttpClient mHttpClient = new DefaultHttpClient(cm, basicHttpParams);
		HttpParams params = mHttpClient.getParams();
	    HttpConnectionParams.setConnectionTimeout(params, 30000);
	    HttpConnectionParams.setSoTimeout(params, 30000);
		mHttpClient.setParams(params);
		HttpPost httppost = new HttpPost("http://networks.example/delete");
		HttpResponse httpResp;
		
		//add data to post body component	
		try{
			ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
			nvp.add(new BasicNameValuePair("phoneNumber", networkContent[0]));
			nvp.add(new BasicNameValuePair("SSID", networkContent[1]));
			nvp.add(new BasicNameValuePair("BSSID", networkContent[2]));
			nvp.add(new BasicNameValuePair("city", networkContent[3]));
			nvp.add(new BasicNameValuePair("country", networkContent[4]));
			
			HttpEntity httpEntity = new UrlEncodedFormEntity(nvp);
			httppost.setEntity(httpEntity);
			httpResp = mHttpClient.execute(httppost);
			System.out.println(httpResp.getStatusLine().getStatusCode()+" http code");
			if (httpResp.getStatusLine().getStatusCode() == 200) {
				System.out.println("delete success");
				return true;
			}
				
			
		}catch(Exception e){
			e.printStackTrace();
			System.out.println("exception delete");
		} finally {
			cm.shutdown();
		}
		return false;
		
	}
	/**
	 * Posts an empty form and returns the decoded list of names on status 200. Returns null on any
	 * other status or failure.
	 */
	public static List<String> searchCountry(){
			BasicHttpParams basicHttpParams = new BasicHttpParams();
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			SSLSocketFactory sslSocketFactory;
			sslSocketFactory = SSLSocketFactory.getSocketFactory(); 
			schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));
			ClientConnectionManager cm = new ThreadSafeClientConnManager(basicHttpParams, schemeRegistry);
			
			//Set up connection and client
			DefaultHttpClient mHttpClient = new DefaultHttpClient(cm, basicHttpParams);
			HttpParams params = mHttpClient.getParams();
		    HttpConnectionParams.setConnectionTimeout(params, 30000);
		    HttpConnectionParams.setSoTimeout(params, 30000);
			mHttpClient.setParams(params);
			HttpPost httppost = new HttpPost("http://networks.example/search_country");
			HttpResponse httpResp;
			List<String> countryList;
			ObjectInputStream ois;
			//add data to post body component	
			try{
				ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
				HttpEntity httpEntity = new UrlEncodedFormEntity(nvp);
				httppost.setEntity(httpEntity);
				httpResp = mHttpClient.execute(httppost);
				System.out.println(httpResp.getStatusLine().getStatusCode()+" http code");
				if (httpResp.getStatusLine().getStatusCode() == 200) {
					ois = openObjectStream(httpResp.getEntity().getContent());
					countryList = (List<String>) ois.readObject();
					System.out.println("search country success");
					return countryList;
				}
					
				
			}catch(Exception e){
				e.printStackTrace();
				System.out.println("exception search country");
			} finally {
				cm.shutdown();
			}
			return null;
			
		}
		
		/**
		 * Posts only the country field and returns the decoded list on status 200. Returns null on
		 * any other status or failure, as searchCountry does.
		 */
		public static List<String> searchCity(String country){
			BasicHttpParams basicHttpParams = new BasicHttpParams();
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			SSLSocketFactory sslSocketFactory;
			sslSocketFactory = SSLSocketFactory.getSocketFactory(); 
			schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));
			ClientConnectionManager cm = new ThreadSafeClientConnManager(basicHttpParams, schemeRegistry);
			
			//Set up connection and client
			DefaultHttpClient mHttpClient = new DefaultHttpClient(cm, basicHttpParams);
			HttpParams params = mHttpClient.getParams();
		    HttpConnectionParams.setConnectionTimeout(params, 30000);
		    HttpConnectionParams.setSoTimeout(params, 30000);
			mHttpClient.setParams(params);
			HttpPost httppost = new HttpPost("http://networks.example/search_city");
			HttpResponse httpResp;
			List<String> cityList;
			ObjectInputStream ois;
			//add data to post body component	
			try{
				ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
				nvp.add(new BasicNameValuePair("country", country));
				HttpEntity httpEntity = new UrlEncodedFormEntity(nvp);
				httppost.setEntity(httpEntity);
				httpResp = mHttpClient.execute(httppost);
				System.out.println(httpResp.getStatusLine().getStatusCode()+" http code");
				if (httpResp.getStatusLine().getStatusCode() == 200) {
					ois = openObjectStream(httpResp.getEntity().getContent());
					cityList = (List<String>) ois.readObject();
					System.out.println("search city success");
					return cityList;
				}
				
			}catch(Exception e){
				e.printStackTrace();
				System.out.println("exception search city");
			} finally {
				cm.shutdown();
			}
			return null;
			
		}
}
