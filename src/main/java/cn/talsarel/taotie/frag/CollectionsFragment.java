/*
 * Shows the signed-in user's favourite recipes in a list that is fetched from the server each time
 * the fragment resumes. The user arrives through the arguments bundle and supplies the mobile
 * number for the list request and the user id for delete requests. The adapter reports
 * swipe-deletes through mCookbookDeletedListener, which sends a delete request; a successful
 * delete triggers a fresh fetch. The list handed to the adapter is refilled in place after each
 * fetch.
 */
package cn.talsarel.taotie.frag;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.talsarel.taotie.R;
import cn.talsarel.taotie.activity.CookbookActivity;
import cn.talsarel.taotie.adapter.CookbookListAdapter;
import cn.talsarel.taotie.bean.Cookbook;
import cn.talsarel.taotie.bean.User;
import cn.talsarel.taotie.task.CommonTask;
import cn.talsarel.taotie.task.CommonTask2;
import cn.talsarel.taotie.utils.AndroidUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class CollectionsFragment extends BaseFragment {
	private User mUser;
	private CookbookListAdapter mCookbookAdapter;
	private ArrayList<Cookbook> mCookbooks;
	private ListView mCollectionsLv;
	private View mLoadingView;

	/**
	 * Called by the adapter with the row position whose delete action was used; it sends the
	 * delete request for that recipe and then closes the row's swiped-open state.
	 */
	private CookbookListAdapter.OnCookbookDeletedListener mCookbookDeletedListener = new CookbookListAdapter.OnCookbookDeletedListener() {

		@Override
		public void onCookbookDeleted(int position) {
			Cookbook cookbook = mCookbookAdapter.getItem(position);
			if (cookbook != null) {
				deleteCookbook(cookbook);
			}

			// The row is closed straight away, not when the request finishes; the list itself only
			// changes after the reload that a successful delete triggers.
			if (mCookbookAdapter.isOpen(position)) {
				mCookbookAdapter.closeItem(position);
			}
		}
	};

	/**
	 * The user goes into the arguments bundle as a Serializable, so onCreate can read it back even
	 * when the system recreates the fragment.
	 */
	public static CollectionsFragment newInstance(User user) {
		Bundle args = new Bundle();
		args.putSerializable("user", user);
		CollectionsFragment fragment = new CollectionsFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCookbooks = new ArrayList<Cookbook>();
		// Must run before onResume, because getCookbooks and deleteCookbook both read mUser.
		mUser = (User) getArguments().getSerializable("user");
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.frag_collections, container,
				false);
		mLoadingView = rootView.findViewById(R.id.view_loading);

		mCookbookAdapter = new CookbookListAdapter(getActivity(), mCookbooks);
		mCookbookAdapter.setOnCookbookDeletedListener(mCookbookDeletedListener);

		mCollectionsLv = (ListView) rootView.findViewById(R.id.list_collections);
		// The empty view is inflated without a parent and then added to the ListView's parent so
		// that it sits in the layout; the ListView shows it whenever the adapter holds no rows.
		View emptyView = LayoutInflater.from(getActivity()).inflate(
				R.layout.view_collections_empty, null);
		((ViewGroup) mCollectionsLv.getParent()).addView(emptyView);
		mCollectionsLv.setEmptyView(emptyView);
		mCollectionsLv.setAdapter(mCookbookAdapter);
		mCollectionsLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// When the adapter's first open-item entry is not -1, some row is swiped open, so
				// the tap only closes the rows instead of opening a recipe.
				if (mCookbookAdapter.getOpenItems().get(0).intValue() != -1) {
					mCookbookAdapter.closeAllItems();
				} else {
					Cookbook cookbook = mCookbookAdapter.getItem(position);
					if (cookbook != null) {
						Intent intent = new Intent(getActivity(),
								CookbookActivity.class);
						intent.putExtra("extra_cookbook", cookbook);
						startActivity(intent);
					}
				}
			}
		});

		createTitleBar(rootView);
        initTitleBar();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume brings the list up to date after returning from
		// CookbookActivity, where the favourite may have been removed.
		if (mUser != null) {
			getCookbooks();
		}
	}
	
	private void initTitleBar() {
        setTitle(R.string.collection_title);
        showLeftIcon(true);
        showRightIcon(false);
	}
	
	@Override
	protected void onLeftImageBtnClicked(View v) {
		getActivity().finish();
	}

	/**
	 * The request sends the user's mobile number; the reply is expected to be a JSON object with a
	 * "code" field and a "favList" array of recipe objects.
	 */
	private void getCookbooks() {
		String requestUrl = Uri.parse("http://www.server.example/TaoTieServer").buildUpon()
				.appendPath("userCookbook").build().toString();
		Map<String, String> params = new TreeMap<String, String>();
		params.put("mobile", mUser.getMobile());
		params.put("weixin_id", null);

		new CommonTask2(requestUrl, "userCookbook", params) {

			@Override
			protected void onPreExecute() {
				showLoadingView(true);
			}

			@Override
			protected void onPostExecute(String result) {
				showLoadingView(false);
				
				// A null result is treated as a failed connection; a reply whose code fails
				// validation leaves the current list as it is.
				if (result != null) {
					ArrayList<Cookbook> cookbooks = new ArrayList<Cookbook>();
					JsonObject resultJson = new JsonParser().parse(result)
							.getAsJsonObject();
					if (validateResultCode(resultJson.get("code").getAsInt())) {
						JsonArray favsArr = resultJson.get("favList")
								.getAsJsonArray();
						for (int i = 0; i < favsArr.size(); i++) {
							JsonObject cookbookJson = favsArr.get(i)
									.getAsJsonObject();
							Cookbook cookbook = new Gson().fromJson(
									cookbookJson, Cookbook.class);
							cookbooks.add(cookbook);
						}

						// The list object given to the adapter in onCreateView is cleared and
						// refilled rather than reassigned, and only after every entry has parsed.
						mCookbooks.clear();
						mCookbooks.addAll(cookbooks);
						mCookbookAdapter.notifyDataSetChanged();
					}
				} else {
	                AndroidUtils.showToast(getActivity(), "连接服务器失败");
				}

				if (!mCookbookAdapter.isEmpty()) {
					mCookbookAdapter.closeAllItems();
				}
			}
			
		}.execute();
	}

	private void deleteCookbook(Cookbook cookbook) {
		String requestUrl = Uri.parse("http://www.server.example/TaoTieServer").buildUpon()
				.appendPath("delUserCookbook").build().toString();
		Map<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(mUser.getUserId()));
		params.put("caipu_id", String.valueOf(cookbook.getCaipuId()));

		new CommonTask(requestUrl, "delUserCookbook", params) {

			@Override
			protected void onPreExecute() {
				showLoadingView(true);
			}

			@Override
			protected void onPostExecute(Integer resultCode) {
				showLoadingView(false);
				// After a successful delete the whole list is fetched again rather than one row
				// being removed locally.
				if (validateResultCode(resultCode)) {
					getCookbooks();
				} else {
	                AndroidUtils.showToast(getActivity(), "删除失败");
				}
			}
			
		}.execute();
	}

	private void showLoadingView(boolean visible) {
		mLoadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
