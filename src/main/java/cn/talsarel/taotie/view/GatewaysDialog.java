/*
 * Builds a dialog that lists gateway devices by MAC address, with one button to search again and
 * one to reconfigure. Unlike BaseDialog, create only builds and returns the Dialog, and the caller
 * shows it. Tapping a row reports that device to the selection listener and closes the dialog, and
 * each button reports to its own listener. Each listener is called directly, so all three must be
 * set before the user acts.
 */
package cn.talsarel.taotie.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.talsarel.taotie.R;
import cn.talsarel.taotie.bean.DeviceInfo;

import java.util.ArrayList;

public class GatewaysDialog {

	private Context mCtx;
	private AlertDialog mDialog;
	private OnGatewaySelectedListener mListener;
	private OnGatewayReConfigedListener mReConfigListener;
	private OnGatewaySearchedListener mSearchListener;
	/**
	 * Backs the adapter directly, so the rows show the caller's list as it was passed in.
	 */
	private ArrayList<DeviceInfo> mGateways;

	public void setOnGatewaySelectedListener(
			OnGatewaySelectedListener listener) {
		mListener = listener;
	}
	
	public void setOnGatewayReConfigedListener(
			OnGatewayReConfigedListener listener) {
		mReConfigListener = listener;
	}
	
	public void setOnGatewaySearchedListener(
			OnGatewaySearchedListener listener) {
		mSearchListener = listener;
	}
	
	public GatewaysDialog(Context context, ArrayList<DeviceInfo> gateways) {
		mCtx = context;
		mGateways = gateways;
	}

	@SuppressLint("InflateParams")
	public Dialog create() {
		View rootView = LayoutInflater.from(mCtx).inflate(
				R.layout.dialog_gateways, null);
		initContentView(rootView);
		// setCancelable(false) stops back presses from closing the dialog, so it closes only
		// through a row tap or one of the two buttons.
		mDialog = new AlertDialog.Builder(mCtx).setView(rootView)
				.setCancelable(false)
				.setPositiveButton(R.string.search_gateway_button,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mSearchListener.onGatewaySearched();
					}
				}).setNegativeButton(R.string.reconfig_gateway_button,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mReConfigListener.onGatewayReConfiged();
					}
				}).create();
		return mDialog;
	}

	public void initContentView(View rootView) {
		ListView listView = (ListView) rootView
				.findViewById(R.id.list_gateways);
		final GatewayAdapter adapter = new GatewayAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				DeviceInfo device = adapter.getItem(position);
				mListener.onGatewaySelected(device);
				dismiss();
			}
		});
	}

	// ListView Adapter
	private class GatewayAdapter extends ArrayAdapter<DeviceInfo> {
		public GatewayAdapter() {
			// Layout resource 0 is passed because getView inflates its own row layout.
			super(mCtx, 0, mGateways);
		}

		@SuppressLint("ViewHolder")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated for every position instead of reusing convertView.
			convertView = LayoutInflater.from(mCtx).inflate(
					R.layout.list_item_gateways, parent, false);

			TextView macTv = (TextView) convertView
					.findViewById(R.id.txt_gateway_mac);
			DeviceInfo device = getItem(position);
			// A null entry leaves the row's text as it is in the layout.
			if (device != null) {
				macTv.setText(String.format("MAC:%s", device.getMac()));
			}
			return convertView;
		}
	}

	private void dismiss() {
		// Unlike BaseDialog, mDialog is kept after dismissing, and a later call to create replaces
		// it.
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}

	public interface OnGatewaySelectedListener {
		public void onGatewaySelected(DeviceInfo device);
	}
	
	public interface OnGatewayReConfigedListener{
		public void onGatewayReConfiged();
	}
	
	public interface OnGatewaySearchedListener{
		public void onGatewaySearched();
	}
}
