package com.telbevan.info_radar;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

//각종 정보를 서버에 보고하는 클래스
public class SendReport extends AsyncTask<String, Void, Void>{
	ArrayList<NameValuePair> postParms = new ArrayList<NameValuePair>();
	//보내고자 하는 값은 다 PostParams에 저장된다!
	
	SharedPreferences trgPref;	//전송 성공시 폐기시킬 값이 있는 SharedPreferences
	String trgKey;	//Pref중 특정 키 값에 해당하는 값 삭제
	
	/**
	 * Removal needs both values non-null.
	 */
	public void setPreferences(SharedPreferences _pref, String _trgKey)
	{
		trgPref = _pref;
		trgKey = _trgKey;
	}
	
	/**
	 * A repeated key is added again, not replaced.
	 */
	public void setParam(String _key, String _value)
	{
		postParms.add(new BasicNameValuePair(_key, _value));
	}
	
	protected Void doInBackground(String... parm) {
		
	    HttpClient httpclient = new DefaultHttpClient();
		// Only parm[0] is read, as the target URL.
		HttpPost httppost = new HttpPost(parm[0]);
		
		
    	// An IOException is swallowed, so the stored value stays.
    	try {
			httppost.setEntity(new UrlEncodedFormEntity(postParms, "utf-8"));	//설정된 값 전송!
			HttpResponse resp = httpclient.execute(httppost);
			// Only exactly 200 clears the stored value; any other status leaves it in place.
			if(resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			{
				//성공적으로 전송되면 기록 삭제
				if(trgPref != null && trgKey != null) trgPref.edit().remove(trgKey).commit();
			}
		} catch (IOException e) {
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return null;
	}
  


}
