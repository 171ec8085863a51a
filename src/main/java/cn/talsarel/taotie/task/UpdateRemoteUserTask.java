/*
 * Sends a user's edited profile to the server and returns the user record the server sends back.
 * The constructor copies the profile fields and user id into a signed query. doInBackground posts
 * it, parses the userinfo object with Gson, and sets the password from the locally stored user,
 * read through UserUtils with the kept Context.
 */
package cn.talsarel.taotie.task;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import cn.talsarel.taotie.bean.User;
import cn.talsarel.taotie.utils.AndroidUtils;
import cn.talsarel.taotie.utils.HttpManager;
import cn.talsarel.taotie.utils.NetworkUtils;
import cn.talsarel.taotie.utils.UserUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;

public class UpdateRemoteUserTask extends AsyncTask<Void, Void, User> {
	protected String mQuery;
	protected String mRequestUrl;
	private Context mCtx;

	public UpdateRemoteUserTask(Context context, User user) {
		mCtx = context;
		mRequestUrl = Uri.parse("http://www.server.example/TaoTieServer").buildUpon()
				.appendPath("updateUserInfo")
				.build().toString();
		// String fields such as mobile or email go in as given, including null, while user_id and
		// sex are converted with String.valueOf. getSigKey is called once every profile field is
		// in the map.
		Map<String, String> parameters = new TreeMap<String, String>();
		parameters.put("user_id",
				String.valueOf(user.getUserId()));
		parameters.put("mobile", user.getMobile());
		parameters.put("name", user.getName());
		parameters.put("weixin_id", user.getWeixinId());
		parameters
				.put("weixin_name", user.getWeixinName());
		parameters.put("sex",
				String.valueOf(user.getSex()));
		parameters.put("email", user.getEmail());
		parameters.put("birthday", user.getBirthday());
		parameters.put("job", user.getJob());
		parameters
				.put("sigKey",
						AndroidUtils.getSigKey(
								"updateUserInfo",
								parameters));
		mQuery = NetworkUtils.linkParams4Url(parameters);
	}

	@Override
	protected User doInBackground(Void... params) {
		// Stays null on a non-200 code, a null response, an IOException or a JsonParseException,
		// so a null result means the update was not confirmed.
		User newUser = null;
		try {
			URL url = new URL(mRequestUrl);
			String response = new HttpManager().executePost(url, mQuery);
			if (response != null) {
				JsonElement item = new JsonParser().parse(response);
				JsonObject jo = item.getAsJsonObject();
				int code = jo.get("code").getAsInt();
				if (code == 200) {
					Gson gson = new Gson();
					JsonObject obj = jo.get("userinfo").getAsJsonObject();
					newUser = gson.fromJson(obj, User.class);
					// The parsed record's password is replaced by the locally stored one. If no
					// local user is found, whatever Gson read for it is kept.
					User localUser = UserUtils.getInstance(mCtx).query();
					if (localUser != null) {
						newUser.setPassWord(localUser.getPassWord());
					}
				}
			}
		} catch (IOException | JsonParseException e) {
			e.printStackTrace();
		}
		return newUser;
	}

}
