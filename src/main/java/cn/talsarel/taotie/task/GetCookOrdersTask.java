/*
 * Fetches the cookbook orders recorded for one device. The constructor builds the request URL and
 * a signed query from the device MAC. doInBackground posts that query with HttpManager and turns
 * each entry of the usList array into a CookOrder, pairing a Cookbook with a User that carries
 * only an id and an icon URL. The result is null when there is no response, the code is not 200,
 * or the request or parse fails; a code of 200 with an empty usList gives an empty list.
 */
package cn.talsarel.taotie.task;

import android.net.Uri;
import android.os.AsyncTask;

import cn.talsarel.taotie.bean.CookOrder;
import cn.talsarel.taotie.bean.Cookbook;
import cn.talsarel.taotie.bean.DeviceInfo;
import cn.talsarel.taotie.bean.User;
import cn.talsarel.taotie.utils.AndroidUtils;
import cn.talsarel.taotie.utils.HttpManager;
import cn.talsarel.taotie.utils.NetworkUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class GetCookOrdersTask extends AsyncTask<Void, Void, ArrayList<CookOrder>> {
	
	/**
	 * Built once in the constructor; each execution posts the same URL and query.
	 */
	private String mRequestUrl, mQuery;
	
	private String OPERATION = "queryUserCookbookSelect_v2"; // 获取用户点播菜谱接口
	
	public GetCookOrdersTask(DeviceInfo device) {
		Uri uri = Uri.parse("http://www.server.example/TaoTieServer").buildUpon()
				.appendPath(OPERATION).build();
		mRequestUrl = uri.toString();
		// TreeMap keeps the parameters in key order. The sigKey is computed before put runs, so it
		// covers only mac, not itself.
		Map<String, String> param = new TreeMap<String, String>();
		param.put("mac", device.getMac());
		param.put("sigKey", AndroidUtils.getSigKey(OPERATION, param));
		mQuery = NetworkUtils.linkParams4Url(param);
	}

	@Override
	protected ArrayList<CookOrder> doInBackground(Void... params) {
		ArrayList<CookOrder> cookOrders = null;
		try {
			URL url = new URL(mRequestUrl);
            HttpManager httpManager = new HttpManager();
            String result = httpManager.executePost(url, mQuery);
            if(result!=null) {
            	JsonObject resultJson = new JsonParser().parse(result).getAsJsonObject();
            	int code = resultJson.get("code").getAsInt();
            	// The list is created only here, so every path that skips this block leaves
            	// cookOrders null.
            	if(code==200) {
            		cookOrders = new ArrayList<CookOrder>();
            		JsonArray cookOrdersJsonArr = resultJson.get("usList").getAsJsonArray();
            		for(int i=0; i<cookOrdersJsonArr.size(); i++) {
            			JsonObject cookOrderJson = cookOrdersJsonArr.get(i).getAsJsonObject();
            			String caixi = cookOrderJson.get("caipu_caixi").getAsString();
            			int id = cookOrderJson.get("caipu_id").getAsInt();
            			String intro = cookOrderJson.get("caipu_intro").getAsString();
            			String name = cookOrderJson.get("caipu_name").getAsString();
            			String steps = cookOrderJson.get("caipu_steps").getAsString();
            			String tags = cookOrderJson.get("caipu_tags").getAsString();
            			String fuliao = cookOrderJson.get("fuliao").getAsString();
            			String picUrl = cookOrderJson.get("pic_url").getAsString();
            			String selectTime = cookOrderJson.get("select_time").getAsString();
            			String zhuliao = cookOrderJson.get("zhuliao").getAsString();
            			String userIconUrl = cookOrderJson.get("user_icon_url").getAsString();
            			int userId = cookOrderJson.get("user_id").getAsInt();
            			Cookbook cookbook = new Cookbook(id, caixi, intro, name, steps, tags, fuliao, picUrl, zhuliao, selectTime);
            			// Only userId and imgUrl are filled in; the other User fields keep
            			// whatever defaults User has.
            			User user = new User();
            			user.setUserId(userId);
            			user.setImgUrl(userIconUrl);
            			cookOrders.add(new CookOrder(cookbook, user));
            		}
            	}
            }
		} catch (IOException | JsonParseException e) {
			e.printStackTrace();
		}
		
		return cookOrders;
	}

}
