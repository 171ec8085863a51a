/*
 * Posts the signed query from BaseTask and returns the raw reply string for the caller to parse.
 * The result is null if an IOException is caught.
 */
package cn.talsarel.taotie.task;

import cn.talsarel.taotie.utils.HttpManager;

import java.io.IOException;
import java.net.URL;
import java.util.Map;

public class CommonTask2 extends BaseTask<Void, Void, String>{
	
	public CommonTask2(String url, String method, Map<String, String> params) {
		super(url, method, params);
	}

	@Override
	protected String doInBackground(Void... params) {
		String resultStr = null;
		try {
			URL url = new URL(mRequestUrl);
			resultStr = new HttpManager().executePost(url, mQuery);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return resultStr;
	}

}
