/*
 * Shows the user agreement web page in a WebView with a loading progress bar, under a title bar
 * whose back icon finishes the activity.
 */
package cn.talsarel.taotie.frag;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import cn.talsarel.taotie.R;

public class UserAgreementFragment extends BaseFragment {

	private static final String USER_AGREEMENT_URL = "http://help.example/help/userAgreement.html";

	@SuppressLint("SetJavaScriptEnabled")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.frag_user_agreement,
				container, false);
		
		final ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progress_loading_agreement);
		// WebChromeClient reports progress from 0 to 100, so the bar uses the same scale.
		progressBar.setMax(100);
		
		WebView webView = (WebView) rootView.findViewById(R.id.web_view_user_agreement);
		webView.getSettings().setJavaScriptEnabled(true);
		
		webView.setWebChromeClient(new WebChromeClient(){
			public void onProgressChanged(WebView view, int newProgress) {
				
				// At 100 the page is loaded and the bar is hidden; any lower value shows it again
				// with that progress.
				if (newProgress == 100) {
					progressBar.setVisibility(View.GONE);
				} else {
					progressBar.setVisibility(View.VISIBLE);
					progressBar.setProgress(newProgress);
				}
			}
		});
		

		webView.loadUrl(USER_AGREEMENT_URL);

		createTitleBar(rootView);
		initTitlebar();

		return rootView;
	}

	private void initTitlebar() {

		setTitle(R.string.user_agreement_title);

		showLeftIcon(true);
		showRightIcon(false);
	}

	protected void onLeftImageBtnClicked(View leftImg) {
		super.onLeftImageBtnClicked(leftImg);

		// The left icon closes the whole host activity.
		getActivity().finish();
	}

}
