/*
 * Uploads a user's avatar off the main thread. doInBackground reads the whole image file,
 * Base64-encodes it and signs the user_id and avatar parameters with getSigKey. It then posts them
 * as a form body. It returns true only when the server answers with code 200; an IOException or a
 * null response gives false.
 */
package cn.talsarel.taotie.task;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;

import cn.talsarel.taotie.utils.AndroidUtils;
import cn.talsarel.taotie.utils.HttpManager;
import cn.talsarel.taotie.utils.NetworkUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;

/**
 * 上传用户头像: 图片文件以Base64编码随表单提交
 */
public class UploadAvatarTask extends AsyncTask<Void, Void, Boolean> {

	private String mRequestUrl;
	/**
	 * Used both as the last path segment of the URL and as the method name in the signature.
	 */
	private String OPERATION = "uploadAvatar"; // 上传头像接口
	private int mUserId;
	private String mPicPath;

	public UploadAvatarTask(int userId, String picPath) {
		Uri uri = Uri.parse("http://www.server.example/TaoTieServer").buildUpon()
				.appendPath(OPERATION).build();
		mRequestUrl = uri.toString();
		mUserId = userId;
		mPicPath = picPath;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		boolean uploadSuccess = false;
		try {
			String avatar = Base64.encodeToString(
					HttpManager.readAll(new FileInputStream(mPicPath)),
					Base64.NO_WRAP);
			Map<String, String> param = new TreeMap<String, String>();
			param.put("user_id", String.valueOf(mUserId));
			param.put("avatar", avatar);
			// Added after the other two parameters, so the signature covers user_id and avatar but
			// not itself.
			param.put("sigKey", AndroidUtils.getSigKey(OPERATION, param));
			String query = NetworkUtils.linkParams4Url(param);

			URL url = new URL(mRequestUrl);
			String result = new HttpManager().executePost(url, query);
			if (result != null) {
				JsonObject resultJson = new JsonParser().parse(result)
						.getAsJsonObject();
				int code = resultJson.get("code").getAsInt();
				uploadSuccess = code == 200;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return uploadSuccess;
	}
}
