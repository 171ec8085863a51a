/*
 * Lists recommended cookbooks for the current gateway, loading them when the view is created and
 * again on each shake while the fragment is resumed. The JSON response is parsed into Cookbook
 * objects, each flagged with whether the user has already ordered it, and these replace the shared
 * list in place. Row buttons in the adapter call back through two listener fields that add or
 * remove a cookbook from the cook order; the button and the flag change only on success. Opening a
 * cookbook sends its list position along, so the cookbook returned by the detail screen can be
 * written back at that index.
 */
package cn.talsarel.taotie.frag;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import cn.talsarel.taotie.R;
import cn.talsarel.taotie.activity.CookbookActivity;
import cn.talsarel.taotie.adapter.RecommendCookbookAdapter;
import cn.talsarel.taotie.bean.Cookbook;
import cn.talsarel.taotie.bean.DeviceInfo;
import cn.talsarel.taotie.bean.User;
import cn.talsarel.taotie.task.AddCookOrderTask;
import cn.talsarel.taotie.task.CommonTask2;
import cn.talsarel.taotie.task.RemoveCookOrderTask;
import cn.talsarel.taotie.utils.AndroidUtils;
import cn.talsarel.taotie.utils.GatewayUtils;
import cn.talsarel.taotie.utils.NetworkUtils;
import cn.talsarel.taotie.utils.ShakeListener;
import cn.talsarel.taotie.utils.UserUtils;

import com.ant.liao.GifView;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class RecommendCookbookFragment extends BaseFragment implements
		AdapterView.OnItemClickListener {

	/**
	 * Matched in onActivityResult to pick out results from the cookbook detail screen.
	 */
	private static final int REQUEST_COOKBOOK = 1;

	private DeviceInfo mDevice;
	private User mUser;
	
	private RecommendCookbookAdapter mAdapter;
	private ArrayList<Cookbook> mCookbooks;

	private ShakeListener mShakeListener;

	private View mLoadingView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCookbooks = new ArrayList<Cookbook>();
		// A missing device or user is not redirected here; mDevice is null-checked before each
		// fetch instead.
		mDevice = GatewayUtils.getInstance(getActivity()).query();
		mUser = UserUtils.getInstance(getActivity()).query();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.frag_recommend_cookbook,
				container, false);

		mLoadingView = rootView.findViewById(R.id.view_loading);
		// Hidden at first; getCookbooks shows it when a fetch starts.
		mLoadingView.setVisibility(View.GONE);
		
		mAdapter = new RecommendCookbookAdapter(getActivity(), mCookbooks);
		mAdapter.setOnAddCookOrderListener(mAddCookOrderListener);
		mAdapter.setOnRemoveCookOrderListener(mRemoveCookOrderListener);
		ListView cookbookLv = (ListView)rootView.findViewById(R.id.list_recommend_cookbooks);
		cookbookLv.setOnItemClickListener(this);
		cookbookLv.setAdapter(mAdapter);
		
		GifView gifView = (GifView)rootView.findViewById(R.id.gifview_shake);
		gifView.setGifImage(R.drawable.shake);
		gifView.setGifImageType(GifView.GifImageType.COVER);
		
		// Built here, but it only listens between onResume and onPause, where start and stop are
		// called.
		mShakeListener = new ShakeListener(getActivity());
		mShakeListener.setOnShakeListener(new ShakeListener.OnShakeListener() {
			@Override
			public void onShaked() {
				// With network, the phone vibrates even when mDevice is null and no fetch follows;
				// without network there is only a toast.
				if(NetworkUtils.isNetworkAvailable(getActivity())) {
					vibrate(200);
					if(mDevice != null) {
						getCookbooks(mDevice);
					}
				} else {
					AndroidUtils.showToast(getActivity(), "网络连接不可用");
				}
			}
		});

		createTitleBar(rootView);
		initTitleBar();
		return rootView;
	}

	private void initTitleBar() {
		setTitle(R.string.recommend_cookbook_title);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if(mDevice != null) {
			getCookbooks(mDevice);
		}
	}

	@Override
	protected void onLeftImageBtnClicked(View v) {
		super.onLeftImageBtnClicked(v);
		getActivity().finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Listening is tied to the resumed state, so shakes are ignored while another screen, such
		// as the cookbook detail, is in front.
		if (mShakeListener != null) {
			mShakeListener.start();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mShakeListener != null) {
			mShakeListener.stop();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Cookbook cookbook = mAdapter.getItem(position);
		if (cookbook != null) {
			Intent intent = new Intent(getActivity(), CookbookActivity.class);
			intent.putExtra("extra_cookbook", cookbook);
			// Position goes out with the request; onActivityResult reads it from the result intent
			// to know which row to replace.
			intent.putExtra("extra_position", position);
			startActivityForResult(intent, REQUEST_COOKBOOK);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQUEST_COOKBOOK:
				if(data != null) {
					Cookbook cookbook = (Cookbook) data.getSerializableExtra("extra_cookbook");
					int position = data.getIntExtra("extra_position", -1);
					// -1 is the default for a missing position extra; in that case no row is
					// replaced.
					if(cookbook != null && position != -1) {
						mCookbooks.set(position, cookbook);
						mAdapter.notifyDataSetChanged();
					}
				}
				break;
			default:
				break;
			}
		}
	}

	private void vibrate(long ms) {
		Vibrator vib = (Vibrator) getActivity().getSystemService(
				Service.VIBRATOR_SERVICE);
		vib.vibrate(ms);
	}


	private void getCookbooks(DeviceInfo device) {
		// The endpoint name is appended as a path segment and also passed as the task's second
		// argument; the device MAC is the only request parameter.
		String requestUrl = Uri.parse("http://server.example/TaoTieServer").buildUpon()
				.appendPath("tuijianCaipu").build().toString();
		Map<String, String> params = new TreeMap<String, String>();
		params.put("mac", device.getMac());

		new CommonTask2(requestUrl, "tuijianCaipu", params){
			@Override
			protected void onPreExecute() {
				showLoadingView(true);
			}

			@Override
			protected void onPostExecute(String result) {
				showLoadingView(false);
				
				if(result != null) {
					ArrayList<Cookbook> cookbooks = parseCookbooks(result);
					// A null body, a non-200 code or an empty list all leave the current
					// recommendations on screen.
					if(cookbooks != null && cookbooks.size() > 0) {
						setCookbooks(cookbooks);
					}
				}
			}
		}.execute();

	}
	
	private ArrayList<Cookbook> parseCookbooks(String result) {
		// Expects the body to be a JSON object carrying an integer "code" field.
		JsonObject resultJson = new JsonParser().parse(result).getAsJsonObject();
		ArrayList<Cookbook> cookbooks = null;
		int errCode = resultJson.get("code").getAsInt();
		
		// Only code 200 builds a list; any other code returns null, which getCookbooks treats as
		// nothing to show.
		if(errCode == 200) {
			Gson gson = new Gson();
			cookbooks = new ArrayList<Cookbook>();
			
			JsonArray cookbookArr = resultJson.get("cb_list").getAsJsonArray();
			for(int i = 0; i < cookbookArr.size(); i ++) {
				JsonObject cookbookJson = cookbookArr.get(i).getAsJsonObject();
				
				// These two fields are read by hand and set after the Gson mapping; for example,
				// user_selected 1 marks the cookbook as already ordered, and any other value marks
				// it as not.
				String typeName = cookbookJson.get("type_name").getAsString();
				boolean isAddCookOrder = cookbookJson.get("user_selected").getAsInt() == 1;
				
				Cookbook cookbook = gson.fromJson(cookbookJson, Cookbook.class);
				cookbook.setTypeName(typeName);
				cookbook.setAddCookOrder(isAddCookOrder);
				cookbooks.add(cookbook);
			}
		}
		
		return cookbooks;
	} 
	
	private void setCookbooks(ArrayList<Cookbook> cookbooks) {
		// Replaced in place because the adapter holds this same list object.
		mCookbooks.clear();
		mCookbooks.addAll(cookbooks);
		mAdapter.notifyDataSetChanged();
	}
	
	private void addCookOrder(DeviceInfo device, User user, final Cookbook cookbook, final ImageView imageView) {
		new AddCookOrderTask(device, user, cookbook) {
			@Override
			protected void onPostExecute(Boolean result) {
				// The button captured at click time is marked selected, and the cookbook's flag is
				// set too before the adapter redraws from the data.
				if(result) {
					imageView.setSelected(true);
					cookbook.setAddCookOrder(true);
					mAdapter.notifyDataSetChanged();
					AndroidUtils.showToast(getActivity(), "添加到点菜单");
					MobclickAgent.onEvent(getActivity(), "order_cookbook_event");
				}
			}
		}.execute();
	}

	private void removeCookOrder(DeviceInfo device, User user, final Cookbook cookbook, final ImageView imageView) {
		new RemoveCookOrderTask(device, user, cookbook) {

			@Override
			protected void onPostExecute(Boolean result) {
				// On failure the button and the flag stay as they were, and no message is shown.
				if(result) {
					imageView.setSelected(false);
					cookbook.setAddCookOrder(false);
					mAdapter.notifyDataSetChanged();
					AndroidUtils.showToast(getActivity(), "移出点菜单");
				}
			}
			
		}.execute();
	}

	private void showLoadingView(boolean flag) {
		if (flag) {
			mLoadingView.setVisibility(View.VISIBLE);
		} else {
			mLoadingView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Built as field initializers with the fragment, before onCreateView hands them to the
	 * adapter; each looks up the cookbook by the row position the adapter reports.
	 */
	private RecommendCookbookAdapter.OnAddCookOrderListener mAddCookOrderListener = 
			new RecommendCookbookAdapter.OnAddCookOrderListener() {
		@Override
		public void onAdded(int position, ImageView imageView) {
			Cookbook cookbook = mAdapter.getItem(position);
			// A missing cookbook or button skips the request entirely.
			if(cookbook != null && imageView != null) {
				addCookOrder(mDevice, mUser, cookbook, imageView);
			}
		}
	};
	
	private RecommendCookbookAdapter.OnRemoveCookOrderListener mRemoveCookOrderListener =
			new RecommendCookbookAdapter.OnRemoveCookOrderListener() {
		@Override
		public void onRemoved(int position, ImageView imageView) {
			Cookbook cookbook = mAdapter.getItem(position);
			if(cookbook != null && imageView != null) {
				removeCookOrder(mDevice, mUser, cookbook, imageView);
			}
		}
	};

}
