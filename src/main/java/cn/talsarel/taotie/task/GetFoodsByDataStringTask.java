/*
 * Looks up foods for a scanned data string. The constructor signs a query with qr_code and mac,
 * and doInBackground posts it and maps each fd_list entry to a Food with Gson.
 */
package cn.talsarel.taotie.task;

import android.net.Uri;
import android.os.AsyncTask;

import cn.talsarel.taotie.bean.Food;
import cn.talsarel.taotie.utils.AndroidUtils;
import cn.talsarel.taotie.utils.HttpManager;
import cn.talsarel.taotie.utils.NetworkUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class GetFoodsByDataStringTask extends AsyncTask<Void, Void, ArrayList<Food>> {
	
	private String mRequestUrl, mQuery;
	private String OPERATION = "queryFridgeMagnetData_v2"; // 行为
	
	public GetFoodsByDataStringTask(String dataString, String mac) {
		Uri uri = Uri.parse("http://www.server.example/TaoTieServer").buildUpon()
				.appendPath(OPERATION).build();
		mRequestUrl = uri.toString();
		Map<String, String> para = new TreeMap<String, String>();
		para.put("qr_code", dataString);
		para.put("mac", mac);
		// The signature covers qr_code and mac in key order; sigKey itself is not yet in the map
		// when getSigKey runs.
		para.put("sigKey", AndroidUtils.getSigKey(OPERATION, para));
		mQuery = NetworkUtils.linkParams4Url(para);
	}

	@Override
	protected ArrayList<Food> doInBackground(Void... params) {
		ArrayList<Food> foods = null;
		try {
			URL url = new URL(mRequestUrl);
            HttpManager httpManager = new HttpManager();
            String result = httpManager.executePost(url, mQuery);
            if(result==null) return null;
            JsonObject resultJson = new JsonParser().parse(result).getAsJsonObject();
            int code = resultJson.get("code").getAsInt();
            // null means no body or a non-200 code, while an empty fd_list gives an empty list, so
            // callers can tell no result from no foods.
            if(code != 200) return null;
            foods = new ArrayList<Food>();
            JsonArray jsonArr = resultJson.get("fd_list").getAsJsonArray();
            for(int i=0; i<jsonArr.size(); i++) {
            	JsonObject foodJson = jsonArr.get(i).getAsJsonObject();
            	// Gson fills Food's fields from matching JSON keys; a new Gson is made for each
            	// entry.
            	Food food = new Gson().fromJson(foodJson, Food.class);
            	foods.add(food);
            }
		} catch (IOException e) {
			e.printStackTrace();
		}
		return foods;
	}

}
