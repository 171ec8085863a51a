/*
 * Posts the signed query from BaseTask and returns the integer code field of the JSON reply, or -1
 * when there is no reply or an IOException is caught.
 */
package cn.talsarel.taotie.task;

import cn.talsarel.taotie.utils.HttpManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URL;
import java.util.Map;

public class CommonTask extends BaseTask<Void, Void, Integer>{
	
	public CommonTask(String url, String method, Map<String, String> params) {
		super(url, method, params);
	}

	@Override
	protected Integer doInBackground(Void... params) {
		int resultCode = -1;
		try {
			URL url = new URL(mRequestUrl);
			String result = new HttpManager().executePost(url, mQuery);
			if(result != null){
				JsonObject jsonObject = new JsonParser().parse(result).getAsJsonObject();
				resultCode = jsonObject.get("code").getAsInt();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return resultCode;
	}

}
