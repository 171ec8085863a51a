/*
 * Asks the server whether a mobile number and weixin_id are bound, and returns the reply's code
 * field as is rather than interpreting it.
 */
package cn.talsarel.taotie.task;

import android.net.Uri;
import android.os.AsyncTask;

import cn.talsarel.taotie.utils.AndroidUtils;
import cn.talsarel.taotie.utils.HttpManager;
import cn.talsarel.taotie.utils.NetworkUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;

public class IsRegisteredTask extends AsyncTask<Void, Void, Integer> {
	
	private String mRequestUrl, mQuery;
	
	private String OPERATION = "isBind"; // 判断用户是否存在行为
	
	public IsRegisteredTask(String mobile, String weixinId) {
		Uri uri = Uri.parse("http://www.server.example/TaoTieServer").buildUpon()
				.appendPath(OPERATION).build();
		mRequestUrl = uri.toString();
		Map<String, String> para = new TreeMap<String, String>();
		para.put("weixin_id", weixinId);
		para.put("mobile", mobile);
		// The signature is computed over mobile and weixin_id before sigKey joins the map; TreeMap
		// makes the insertion order here irrelevant.
		para.put("sigKey", AndroidUtils.getSigKey(OPERATION, para));
		mQuery = NetworkUtils.linkParams4Url(para);
	}

	@Override
	protected Integer doInBackground(Void... params) {
		// -1 remains the result when there is no body or the request or parse fails, so callers
		// must handle it separately from any server code.
		int resultCode = -1;
		try {
			URL url = new URL(mRequestUrl);
            HttpManager httpManager = new HttpManager();
            String result = httpManager.executePost(url, mQuery);
            if(result!=null) {
            	JsonObject resultJson = new JsonParser().parse(result).getAsJsonObject();
                resultCode = resultJson.get("code").getAsInt();
            }
		} catch (IOException | JsonParseException e) {
			e.printStackTrace();
		}
		return resultCode;
	}

}
