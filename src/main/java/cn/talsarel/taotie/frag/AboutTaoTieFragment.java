/*
 * Builds an about screen from frag_about_taotie and routes four clickable views through one
 * onClick switch. Two of them open app activities, one hands a version check to
 * UmengUpdateAgent.forceUpdate, and one opens a fixed web page with ACTION_VIEW. onCreateView
 * looks up the views and the title bar inherited from BaseFragment. onViewCreated then fills the
 * version label, relying on mAppVersionTv having already been found. The title bar's left button
 * closes the host activity.
 */
package cn.talsarel.taotie.frag;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.talsarel.taotie.R;
import cn.talsarel.taotie.activity.IntroActivity;
import cn.talsarel.taotie.activity.UserAgreementActivity;

import com.umeng.update.UmengUpdateAgent;

public class AboutTaoTieFragment extends BaseFragment implements View.OnClickListener {
   
    private TextView mAppVersionTv;
    private TextView mAppRuleTv;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_about_taotie, container, false);
        
        mAppVersionTv = (TextView) rootView.findViewById(R.id.txt_app_version);
        mAppRuleTv = (TextView) rootView.findViewById(R.id.txt_user_agreement2);
        mAppRuleTv.setOnClickListener(this);
        
        View introItem = rootView.findViewById(R.id.view_app_intro);
        introItem.setOnClickListener(this);
        
        View versionItem = rootView.findViewById(R.id.view_check_version);
        versionItem.setOnClickListener(this);
        
        View afterSaleItem = rootView.findViewById(R.id.view_after_sale);
        afterSaleItem.setOnClickListener(this);
        
        // createTitleBar must come before initTitleBar, because the title setters act on the views
        // it looks up.
        createTitleBar(rootView);
        initTitleBar();
        return rootView;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        String version = getAppVersion();
        mAppVersionTv.setText(version);
    }
    
    private void initTitleBar() {
        setTitle(R.string.about_title);
        showLeftIcon(true);
        showRightIcon(false);
    }
    
    /**
     * Overrides the empty hook that BaseFragment's left-view listener calls, so the back icon
     * closes the whole host activity rather than just this fragment.
     */
    @Override
    public void onLeftImageBtnClicked(View v) {
        getActivity().finish();
    }
    
    /**
     * Asks the package manager for this app's own package info; if the lookup throws or returns
     * null, the placeholder string is kept. The result is prefixed with V, so a versionName of 2.1
     * yields V2.1.
     */
    private String getAppVersion() {
        String versionInfo = "<未知版本>";
        try {
            PackageInfo pi = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            if (pi != null) {
                versionInfo = pi.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        
        return String.format("V%s", versionInfo);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.view_app_intro:
            startActivity(new Intent(getActivity(), IntroActivity.class));
            break;
        case R.id.view_check_version:
            UmengUpdateAgent.forceUpdate(getActivity());
            break;
        case R.id.view_after_sale:
    		// Opens the page in whichever installed app handles ACTION_VIEW for that URI.
    		Intent intent = new Intent(Intent.ACTION_VIEW);  	
    		Uri uri = Uri.parse("http://www.vendor-site.example/help.html"); 
    		intent.setData(uri);  				
    		startActivity(intent); 
    		break;
        case R.id.txt_user_agreement2:
            startActivity(new Intent(getActivity(), UserAgreementActivity.class));
            break;
          
        default:
            break;
        }
    }

}
