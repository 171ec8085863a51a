/*
 * Loads a mapping from food material type name to type id. The constructor signs a query carrying
 * the requested type_id, and doInBackground posts it and reads the fm_list array into a HashMap.
 */
package cn.talsarel.taotie.task;

import android.net.Uri;
import android.os.AsyncTask;

import cn.talsarel.taotie.utils.AndroidUtils;
import cn.talsarel.taotie.utils.HttpManager;
import cn.talsarel.taotie.utils.NetworkUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class GetFoodMaterialType extends AsyncTask<Void, Void, HashMap<String, Integer>> {
	
	private String OPERATION = "queryFoodMaterialType"; // 行为
	private String mRequestUrl, mQuery;
	
	public GetFoodMaterialType(int typeId) {
		Uri uri = Uri.parse("http://www.server.example/TaoTieServer").buildUpon()
				.appendPath(OPERATION).build();
		mRequestUrl = uri.toString();
		Map<String, String> para = new TreeMap<String, String>();
		para.put("type_id", String.valueOf(typeId));
		// sigKey is computed from type_id alone, because it is added to the map only after
		// getSigKey returns.
		para.put("sigKey", AndroidUtils.getSigKey(OPERATION, para));
		mQuery = NetworkUtils.linkParams4Url(para);
	}

	@Override
	protected HashMap<String, Integer> doInBackground(Void... params) {
		HashMap<String, Integer> materialTypes = null;
		try {
			URL url = new URL(mRequestUrl);
            HttpManager httpManager = new HttpManager();
            String result = httpManager.executePost(url, mQuery);
            // No body or a code other than 200 returns null; an IOException thrown before the map
            // exists also yields null.
            if(result==null) return null;
            JsonObject resultJson = new JsonParser().parse(result).getAsJsonObject();
            int code = resultJson.get("code").getAsInt();
            if(code != 200) return null;
            materialTypes = new HashMap<String, Integer>();
            JsonArray fmArr = resultJson.get("fm_list").getAsJsonArray();
            for(int i=0; i<fmArr.size(); i++) {
            	JsonObject typeJson = fmArr.get(i).getAsJsonObject();
            	String typeName = typeJson.get("type_name").getAsString();
            	int typeId = typeJson.get("type_id").getAsInt();
            	// Keys are type names, so a repeated name keeps the id of its last entry; for
            	// example, two entries with the same name and ids 3 then 7 leave 7.
            	materialTypes.put(typeName, typeId);
            }
            
		} catch (IOException e) {
			e.printStackTrace();
		}
		return materialTypes;
	}

}
