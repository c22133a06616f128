/*
 * Posts requests through one shared Apache HttpClient and hands each JSON reply to the caller's
 * NetRequestListener. init must run first; it builds the client and a two-thread pool and
 * registers with HandlerHelper. request files the listener under its url and queues a NetTask,
 * which posts via postTrans, parses the reply into NetData and sends it through HandlerHelper;
 * handleMessage takes that listener back out of mListeners before calling it, so requestCancel and
 * stop silence pending replies. A Set-Cookie value is kept as mSessionId and returned on later
 * posts.
 */
package com.zenbeno.androidcore.net;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Message;
import android.os.StrictMode;

import com.zenbeno.androidcore.HandlerHelper;
import com.zenbeno.androidcore.io.IOUtil;
import org.json.JSONArray;
import org.json.JSONObject;
import com.zenbeno.androidcore.log.DefalutLogger;
import com.zenbeno.androidcore.util.CommHelper;
import com.zenbeno.androidcore.util.ZJEncryptionUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * 网络连接
 */
public class NetHelper implements HandlerHelper.HandlerListener{

	private final String DEFUALT_ENCODING = "UTF-8";
	private final String defaultContentType = "application/json; charset=UTF-8";
	
	private DefaultHttpClient mClient;
	private static NetHelper mIntance = new NetHelper();
	
	public static NetHelper getInstance(){
		return mIntance;
	}

	public String getBaseUrl() {
		return mBaseUrl;
	}

	private String mBaseUrl = "";

	private NetHelper(){
		
	}

	/**
	 * Clearing mListeners first makes takeListener reject any reply still in flight; shutdownNow
	 * interrupts running tasks, and request ignores calls until init makes a new pool.
	 */
	public void stop(){
		mListeners.clear();
		mPool.shutdownNow();
	}
	
	
	/**
	 * 网络连接超时为3秒钟
	 */
	public static final int CONNECT_TIMEOUT = 3*1000;
	
	public static final int HANDLE_NET_OK =1000000;					//网络连接成功
	public static final int HANDLE_NET_FAIL =1000001;				//网络连接失败
	public static final int HANDLE_SESSION_TIMEOUT =-3;				//会话超时
	public static final int HANDLE_OTHER_LOGIN =-4;					//其他地方登录
	public static final int HANDLE_NO_LOGIN=-5;						//无法登陆，请重新登陆
	
	private ExecutorService mPool=null;

	private final String NET_TEST_STR = "this is a test";
	private final String NET_INNER_PWD = "<NET_INNER_PWD>";
	private final String mGETKEY = "ses/getPublicKey";
	private final String mUPKEY = "ses/uploadSessionKey";
	
	/**
	 * 初始化网络连接
	 * @param contex 上下文
	 * @param p12FielId Id
	 * @param p12Key PIN 码
	 * @param baseUrl Base
	 */
	public void init(Context contex,final int p12FielId, final String p12Key, String baseUrl){
		this.mContext = contex;

		// Two threads, so at most two posts run at once and further requests wait in the pool's
		// queue.
		mPool=Executors.newFixedThreadPool(2);

		mBaseUrl = baseUrl;
		
		HttpParams params = new BasicHttpParams();

		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, DEFUALT_ENCODING);
        HttpProtocolParams.setUseExpectContinue(params, true);
        
        ConnManagerParams.setTimeout(params, 25000L);
        HttpConnectionParams.setConnectionTimeout(params, 25000);
        HttpConnectionParams.setSoTimeout(params, 25000);
       
        SchemeRegistry schReg = new SchemeRegistry(); 
        // Default schemes; the https entry may be replaced below by one carrying a client
        // certificate.
        schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, schReg);		//连接池管理器
		
      //创建HttpClient实例
      	if (CommHelper.checkNull(p12Key) || p12FielId==0) {
  			mClient = new DefaultHttpClient(manager, params);
      	} else {
  			// p12FielId is a raw resource holding the client certificate, p12Key its PIN
  			InputStream v_p12 = null;
  			try {
  				v_p12 = contex.getResources().openRawResource(p12FielId);
  				KeyStore v_store = KeyStore.getInstance("PKCS12");
  				v_store.load(v_p12, p12Key.toCharArray());
  				// Registering "https" again replaces the default entry in schReg with one built
  				// from the PKCS12 key store; if loading fails, the error is logged and the default
  				// entry stays.
  				schReg.register(new Scheme("https", new SSLSocketFactory(v_store, p12Key), 443));
  			} catch (Exception e) {
  				e.printStackTrace();
  				DefalutLogger.getInstance().OnError("加载客户端证书异常:"+e.getMessage());
  			} finally {
  				IOUtil.closeStream(v_p12);
  			}
  			mClient = new DefaultHttpClient(manager, params);
  			mClient.setParams(params);
		}

      // Registers with HandlerHelper, through which NetTask sends its HANDLE_NET_OK and
      // HANDLE_NET_FAIL messages for handleMessage.
      HandlerHelper.getInstance().addHandleListener(this);
	}
	
	private String mTextInfo;//加密信息
	private String mTamperInfo;//防篡改信息
	private Context mContext;//上下文
	private byte[] m3deskey=null;	//3des密钥
	
	/**
	 * 设置防篡改各种参数信息
	 * @param clientType 客户端类型
	 * @param version 版本信息
	 * @param clientId 厂商编码
	 * @param channelId PLC编码
	 */
	public void setParams(String clientType,String version,String clientId,String channelId){
		// e.g. ("android", "1.0", "c1", "p1") gives "android,1.0,c1,p1"; clearing mTamperInfo
		// makes getTamperInfo recompute with the new text.
		mTextInfo = clientType+","+version+","+clientId+","+channelId;
		mTamperInfo = null;
	}
	
	/**
	 * Computed once from mContext, the hex form of m3deskey and mTextInfo, then cached until
	 * setParams clears it.
	 */
	private String getTamperInfo(){
		if(mTamperInfo!=null){
			return mTamperInfo;
		}
		
		mTamperInfo = ZJEncryptionUtil.getClientChecksum(mContext, ZJEncryptionUtil.hexEncode(m3deskey), mTextInfo);
		return mTamperInfo;
	}
		
	private String mSessionId;
	private boolean mInited;
	
	public String getSessionId(){
		return mSessionId;
	}
	
	/**
	 * 设置会话是否已初始化
	 *
	 * @param inited 是否已初始化
	 */
	public void setInitSession(boolean inited){
		mInited = inited;
	}
	
	public boolean getInitSession(){
		return mInited;
	}
	
	public byte[] get3DesKey(){
		return m3deskey;
	}
	
	/**
	 * 发送报文加密
	 * @param data 原始数据
	 * @return 加密后报文，如果加密失败，返回原始报文
	 */
	public String encoding(String data){
		if(!mInited){
			return data;
		}
		
		try {					
			// UTF-8 bytes are encrypted with m3deskey and hex-encoded; on any failure the plain
			// data is returned, so the caller may send it unencrypted.
			return ZJEncryptionUtil.hexEncode(ZJEncryptionUtil.encryptDESede(m3deskey,data.getBytes(DEFUALT_ENCODING)));
		} catch (Exception e) {
			e.printStackTrace();
			DefalutLogger.getInstance().OnError("加密发送报文异常:"+e.getMessage());
			return data;
		} 
	}
	
	/**
	 * 会话初始化
	 * @return 初始化结果，目前始终返回false
	 */
	public boolean initSession(){
		return false;
	}
	
	public String postTrans(String url, String data) throws Exception{
		HashMap<String, String> v_header = new HashMap<String, String>();
		if(mSessionId!=null){
			// The stored cookie pair is sent back; no Cookie header is added before a response has
			// carried Set-Cookie.
			v_header.put("Cookie", mSessionId);
		}
		
		return post(url, data, v_header, null);
	}
	
	/**
	 * [post请求,通用函数]
	 * @param url 地址
	 * @param data 发送数据
	 * @param sendHeader 需要发送的头文件信息
	 * @param responseHeader 返回信息中得头文件
	 * @return 返回信息，如果请求出现异常，则抛出异常
	 * @throws Exception 异常
	 */
	public String post(String url, String data, Map<String, String> sendHeader, Map<String, String> responseHeader) throws Exception{
		String v_url = getUrl(url);
		DefalutLogger.getInstance().OnInfo("请求地址："+v_url+",数据="+data);
		
		HttpPost v_post = new HttpPost(v_url);
		
		// JSON对象数据按表单参数发送，否则按原文发送
		List <NameValuePair> nvps = new ArrayList <NameValuePair>();
		try{
			// A JSON object is sent as form fields, e.g. {"a":1,"b":"x"} becomes a=1&b=x;
			// optString turns nested objects into their JSON text.
			JSONObject v_json = new JSONObject(data);
			Iterator<String> keys = v_json.keys();
		    while (keys.hasNext()) {
		    	String key = keys.next();
		    	nvps.add(new BasicNameValuePair(key, v_json.optString(key)));
		    }
		}catch(Exception e){}
        // Parse errors are ignored: text that is not a JSON object, or an object with no keys,
        // leaves nvps empty and is sent as the raw body.
        if (nvps.size()>0) {
        	v_post.setEntity(new UrlEncodedFormEntity(nvps, DEFUALT_ENCODING));
		} else {
			v_post.setEntity(new StringEntity(data, DEFUALT_ENCODING));
		}
        
		if(sendHeader!=null){
			Set<String> v_key=sendHeader.keySet();
			for (String k : v_key) {
				v_post.addHeader(k, sendHeader.get(k));
			}
		}
		
		HttpResponse response = mClient.execute(v_post);
		HttpEntity responseEntity = response.getEntity();
		
		InputStream is = responseEntity.getContent();
		byte[] buffer = new byte[1024];
		int len;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			while((len = is.read(buffer)) > 0) {
				bos.write(buffer, 0, len);
			}
		} finally {
			// The content stream is closed even when reading fails, which also hands the
			// connection back to the pool manager.
			is.close();
		}
		Header[] v_headers = response.getAllHeaders();
		// A caller-supplied map is cleared and refilled with this response's headers; when a name
		// repeats, the last value wins.
		if(responseHeader==null){
			responseHeader = new HashMap<String, String>(4);
		}
		responseHeader.clear();
		for (Header h : v_headers) {
			String v_value = h.getValue();
			String v_name = h.getName();
			if("Set-Cookie".equalsIgnoreCase(v_name)){
				int v_end = v_value.indexOf(";");
				// Only the part before the first ';' is kept, e.g. "sid=abc; Path=/" becomes
				// "sid=abc"; with several Set-Cookie headers the last one is stored.
				mSessionId = v_end >= 0 ? v_value.substring(0, v_end) : v_value;
			}
			responseHeader.put(v_name, v_value);
		}
		
		String out = new String(bos.toByteArray(), DEFUALT_ENCODING);
		DefalutLogger.getInstance().OnInfo("请求地址："+v_url+",返回数据="+out);
		return out;
	}
	
	/**
	 * 解密接收报文
	 *
	 * @param data 密文
	 * @return 解密后明文，如果解密失败，返回原始报文
	 */
	public String decoding(String data){
		if(!mInited){
			return data;
		}

		try {
			// Reverse of encoding: hex-decode, 3DES-decrypt with m3deskey, read as UTF-8; failures
			// return the input unchanged.
			return new String(ZJEncryptionUtil.decryptDESede(m3deskey,ZJEncryptionUtil.hexDecode(data)),DEFUALT_ENCODING);
		} catch (Exception e) {
			DefalutLogger.getInstance().OnError("解密接收报文异常:"+e.getMessage());
			return data;
		} 
	}
	
	/**
	 * Each url's pending requests, one listener a request, so two requests to one url each get
	 * their own reply.
	 */
	private Map<String, List<NetRequestListener>> mListeners=Collections.synchronizedMap(new HashMap<String, List<NetRequestListener>>(10));
	
	/**
	 * 数据请求，保存数据类型默认为0
	 *
	 * @param url 地址
	 * @param data 数据
	 * @param listener Listener
	 */
	public void request(String url,String data,NetRequestListener listener){
		request(url, data, listener, 0);
	}
	
	/**
	 * 数据请求
	 *
	 * @param url 地址
	 * @param data 数据
	 * @param listener Listener
	 * @param saveType 保存数据类型
	 */
	public void request(String url,String data,NetRequestListener listener,int saveType){
		//线程池已经关闭
		if(mPool.isShutdown()){
			// init must have run, since mPool is null before it; after stop the request is dropped
			// and the listener is never called.
			return;
		}
		//订阅通知
		synchronized (mListeners) {
			// The check-then-put must hold the map's lock, because Collections.synchronizedMap
			// guards single calls only and synchronizes on the map itself.
			if(!mListeners.containsKey(url)){
				mListeners.put(url, new ArrayList<NetRequestListener>());
			}
			// Each call adds one entry, even for a listener already present, so each reply removes
			// exactly one entry.
			mListeners.get(url).add(listener);
		}
		mPool.execute(new NetTask(url,data,saveType,listener));
	}
	
	public void requestCancel(String url){
		// Removing the url drops every pending listener for it, so all in-flight replies to that
		// url are discarded by takeListener.
		if(!mListeners.containsKey(url)){//该任务无需取消
			return;
		}
		synchronized (mListeners) {
			mListeners.remove(url);
		}
	}

	private class NetTask implements Runnable{
		
		private String mUrl;
		private String mData;
		private int mType;
		private NetRequestListener mListener;
		
		public NetTask(String url,String data,int type,NetRequestListener listener){
			mUrl = url;
			mData = data;
			mType = type;
			mListener = listener;
		}

		private void send(int what, NetData data){
			// The listener is attached here rather than in NetData's constructor, so takeListener
			// can find this request's entry.
			data.listener = mListener;
			HandlerHelper.getInstance().sendMessage(true,0,what,data);
		}

		@Override
		public void run() {
			try{
				String v_ret = postTrans(mUrl, mData);
				JSONObject v_netData = new JSONObject(v_ret);
				
				// Missing fields fall back to total 0, success false and an empty message.
				int v_total = v_netData.optInt("total");
				boolean success = v_netData.optBoolean("success",false);
				String msg = v_netData.optString("message");
				
				//已经取消订阅该任务的回调
				if(!mListeners.containsKey(mUrl)){
					return;
				}
				
				if(success){
					JSONArray data = v_netData.optJSONArray("data");
					// Reply data may be an array, a single object or absent, e.g.
					// {"success":true,"data":{"id":1}} yields [{"id":1}]; absent data yields an
					// empty array.
					if (data == null) {
						data = new JSONArray();
						JSONObject o = v_netData.optJSONObject("data");
						if (o!=null) {
							data.put(o);
						}
					}
					
					send(HANDLE_NET_OK,new NetData(mUrl, data, v_total, null,null));
				}else{
					send(HANDLE_NET_FAIL,new NetData(mUrl, null, 0,msg,v_netData.optString("code")));
				}	
			}catch(Exception e){
				// Any failure, including a reply that is not JSON, reaches the listener as code
				// "-1" with a fixed message.
				send(HANDLE_NET_FAIL,new NetData(mUrl, null, 0,"网络连接失败，请稍后重试！","-1"));
			}
		}
	}
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public void initNet(){
		// Applied only after GINGERBREAD (API 9), and only to the calling thread's policy.
		if (Build.VERSION.SDK_INT>Build.VERSION_CODES.GINGERBREAD) {    
		    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.
		    Builder().detectNetwork().build();
		    StrictMode.setThreadPolicy(policy); 
		}
	}
	
	private String getUrl(String url){
		// Absolute urls pass through; others are joined without adding '/', so the base must end
		// with one when the path does not start with one.
		if (url.startsWith("http") || url.startsWith("https")) {
			return url;
		}else {
			return mBaseUrl + url;
		}
	}
	
	/**
	 * Carries one reply from a pool thread to handleMessage; listener stays private to NetHelper
	 * and is set only by NetTask.send.
	 */
	public class NetData{
		private String url;
		private JSONArray data;
		private int total;
		private String msg;
		private String code;
		private NetRequestListener listener;
		
		public NetData(String url, JSONArray data, int total,String msg,String code) {
			super();
			this.url = url;
			this.data = data;
			this.total = total;
			this.msg = msg;
			this.code = code;
		}
		
		public String getCode() {
			return code;
		}
		public void setCode(String code) {
			this.code = code;
		}
		public String getMsg() {
			return msg;
		}
		public void setMsg(String msg) {
			this.msg = msg;
		}
		public String getUrl() {
			return url;
		}
		public void setUrl(String url) {
			this.url = url;
		}
		public JSONArray getData() {
			return data;
		}
		public void setData(JSONArray data) {
			this.data = data;
		}
		public int getTotal() {
			return total;
		}
		public void setTotal(int total) {
			this.total = total;
		}
	}

	@Override
	public void handleMessage(Message msg, boolean mainThread) {
		if (msg.what==HANDLE_NET_OK) {
			NetData v_data = (NetData)msg.obj;
			// The listener runs only if takeListener finds and removes its entry, so cancelled
			// requests are dropped.
			if(takeListener(v_data)){
				if(v_data.listener!=null){
					v_data.listener.onSuccess(v_data.getUrl(), v_data.getData(),v_data.getTotal());
				}
			}
		}else if (msg.what==HANDLE_NET_FAIL) {
			NetData v_data = (NetData)msg.obj;
			if(takeListener(v_data)){
				if(v_data.listener!=null){
					v_data.listener.onFail(v_data.getUrl(),v_data.getCode(),v_data.getMsg());
				}
			}
		}
	}

	/**
	 * Takes the reply's own listener off its url; false when the request was cancelled.
	 */
	private boolean takeListener(NetData data){
		synchronized (mListeners) {
			List<NetRequestListener> v_list = mListeners.get(data.url);
			// remove(Object) drops one matching entry by equals, so two identical listeners on one
			// url are served one reply each.
			if(v_list==null || !v_list.remove(data.listener)){
				return false;
			}
			// Removing an emptied list keeps containsKey in NetTask.run true only while requests
			// to that url are pending.
			if(v_list.isEmpty()){
				mListeners.remove(data.url);
			}
			return true;
		}
	}
}
