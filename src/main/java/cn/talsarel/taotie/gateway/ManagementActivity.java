/*
 * Shows one gateway and lists its ties. The gateway arrives as a serialized DeviceInfo extra. Each
 * onResume sends a tie-list query through PassThroughTask; the JSON reply's hex data is framed,
 * decoded into a TaotieMsg, and turned into Tie objects for the TieAdapter by parseTies. Changing
 * a tie's type in the list sends a set-type message and, on success, repeats the query. Failures
 * from either request go through showFailure, and the shared FINISH broadcast closes the screen.
 */
package cn.talsarel.taotie.gateway;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.blnetwork.BLNetwork;
import cn.talsarel.taotie.R;
import cn.talsarel.taotie.Tie;
import cn.talsarel.taotie.adapter.TieAdapter;
import cn.talsarel.taotie.bean.DeviceInfo;
import cn.talsarel.taotie.msg.TaotieMsg;
import cn.talsarel.taotie.msg.TaotieMsgCoder;
import cn.talsarel.taotie.msg.TaotieMsgFramer;
import cn.talsarel.taotie.task.PassThroughTask;
import cn.talsarel.taotie.utils.AndroidUtils;
import cn.talsarel.taotie.utils.GatewayUtils;
import cn.talsarel.tools.Utils;

import com.google.common.io.LittleEndianDataInputStream;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.log4j.Logger;

public class ManagementActivity extends BaseActivity {
	private final Logger LOGGER = Logger.getLogger(ManagementActivity.class);
	/**
	 * The caller must put a serializable DeviceInfo under this key, because onCreate reads it and
	 * dereferences it at once.
	 */
	public static final String EXTRA_DEVICE = "device";
	
	private DeviceInfo mDevice;
	private BLNetwork mBlNetwork;
	private ListView mTiesLv;
	private TieAdapter mTieAdapter;
	private ArrayList<Tie> mTieBank;
	/**
	 * The running query stores its dialog here so that onPause can dismiss it.
	 */
	private ProgressDialog mQueryDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gateway_management);
		
		mDevice = (DeviceInfo) getIntent().getSerializableExtra(EXTRA_DEVICE);
		
		mBlNetwork = BLNetwork.getInstanceBLNetwork(this);
		
		TextView gatewayIdTv = (TextView) findViewById(R.id.txt_gateway_id);
		TextView gatewayMacTv = (TextView) findViewById(R.id.txt_gateway_mac);
		// The ID is shown in upper-case hex, so a gateway ID of 6699 (0x1a2b) is displayed as
		// "ID:1A2B".
		String gatewayId = Integer.toHexString(mDevice.getGatewayId());
		gatewayIdTv.setText(String.format("ID:%s", gatewayId).toUpperCase(Locale.US));
		gatewayMacTv.setText(String.format("MAC:%s", mDevice.getMac().toUpperCase(Locale.US)));
		
		mTieAdapter = new TieAdapter(this, null);
		mTieAdapter.setOnTieTypeModifiedListener(mTieTypeModifiedListener);
		mTiesLv = (ListView) findViewById(R.id.list_ties);
		mTiesLv.setAdapter(mTieAdapter);
		
		createTitleBar();
		initTitleBar();
		
		registerReceiver(mFinishActivityReceiver, new IntentFilter(
				"cn.talsarel.com.action.FINISH"));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// This runs on every return to the foreground, including after rotation, so the list is
		// always fetched again rather than kept across pauses.
		if (mDevice != null) {
			queryTies();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The query's dialog goes with the window (rotation, leaving); onResume queries anew.
		if (mQueryDialog != null) {
			mQueryDialog.dismiss();
		}
	}
	
	private void initTitleBar() {
		showLeftIcon(true);
		setTitle(R.string.manage_gateway_title);
		showRightTitle(true);
		setRightTitle(R.string.reset_menu_label);
	}
	
	@Override
	public void onLeftImageBtnClicked(View view) {
		finish();
	}
	
	@Override
	public void onRightImageBtnClicked(View v) {
		// Logs the reset and opens NotConfigActivity, then closes this screen so that back does
		// not return to it.
		resetGateway();
		finish();
	}
	
	private void resetGateway() {
		LOGGER.info("网关被重置");
		Intent intent = new Intent(this,NotConfigActivity.class);
		startActivity(intent);
	}
	
	private void queryTies() {
		PassThroughTask task = new PassThroughTask(mBlNetwork, mDevice, TaotieMsg.getMsgQueryTieList()) {
			private ProgressDialog mDialog;

			@Override
			protected void onPreExecute() {
				mDialog = new ProgressDialog(ManagementActivity.this);
				mDialog.setMessage("查询冰箱贴列表中...");
				mDialog.show();
				// The dialog belongs to this task alone; publishing it on the activity is what
				// lets onPause dismiss it.
				mQueryDialog = mDialog;
			}

			@Override
			protected void onPostExecute(String result) {
				mDialog.dismiss();
				// The reply is a JSON object with an integer code, and only code 0 carries a hex
				// string under data.
				JsonObject json = new JsonParser().parse(result).getAsJsonObject();
				int code = json.get("code").getAsInt();
				if (code == 0) {
					String dataString = json.get("data").getAsString();
					getTiesByDataString(dataString);
				} else {
					showFailure("获取冰箱贴列表失败", code);
				}
			}

		};
		task.execute();
	}

	private void showFailure(String toast, int code) {
		AndroidUtils.showToast(ManagementActivity.this, toast);
		String exceptionMsg;
		// Offline codes get a fixed message, and any other non-zero code is mapped to text through
		// GatewayUtils.
		if (GatewayUtils.isOffLine(code)) {
			exceptionMsg = "设备处于离线状态";
		} else {
			exceptionMsg = GatewayUtils.getExceptionMsgByCode(code);
		}
		// The error dialog is skipped while the activity is finishing or being recreated
		// (rotation), because it would have no live window to attach to.
		if (isFinishing() == false && isChangingConfigurations() == false) {
			AndroidUtils.showDialog(
					ManagementActivity.this,
					getString(R.string.dialog_gateway_title),
					exceptionMsg);
		}
	}

	/**
	 * 修改冰箱贴类型事件监听
	 */
	private TieAdapter.OnTieTypeModifiedListener mTieTypeModifiedListener = new TieAdapter.OnTieTypeModifiedListener() {

		@Override
		public void onTieTypeModified(int tieId, int typeId) {
			new PassThroughTask(mBlNetwork, mDevice, TaotieMsg.getMsgSetTieType(tieId, typeId)) {

				// Code 0 queries the ties again, so the row shows the new type.
				@Override
				protected void onPostExecute(String result) {
					int code = new JsonParser().parse(result).getAsJsonObject().get("code").getAsInt();
					if (code == 0) {
						queryTies();
					} else {
						showFailure("修改冰箱贴类型失败", code);
					}
				}
			}.execute();
		}
	};
	
	
	/**
	 * Converts the hex data to bytes and lets the framer take one message from them. A null frame
	 * leaves the list as it was. A non-null tie list replaces the adapter data, and an empty list
	 * also shows a toast. An IOException from framing or decoding shows the failure toast instead.
	 */
	private void getTiesByDataString(String dataString){
		LOGGER.info("获取冰箱贴数据, dataString="+dataString);
		TaotieMsgFramer framer = new TaotieMsgFramer();
		TaotieMsgCoder coder = new TaotieMsgCoder();
		try {
			//获取冰箱帖msg
			byte[] msgBytes = framer.nextMsg(new ByteArrayInputStream(Utils.hexStringToBytes(dataString)));
			if( msgBytes != null ){
				TaotieMsg respMsg = (TaotieMsg) coder.fromStream(msgBytes);
				//解析返回的消息获取冰箱贴列表
				mTieBank = parseTies(respMsg);
				// A null result (wrong message type, or short or mismatched data) keeps the old
				// rows on screen, although mTieBank is still set to null.
				if( mTieBank != null ){
					mTieAdapter.setTies(mTieBank);
					mTieAdapter.notifyDataSetChanged();
					
					if( mTieBank.size() == 0 ){
						AndroidUtils.showToast(ManagementActivity.this,"冰箱贴列表为空");
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			AndroidUtils.showToast(ManagementActivity.this, "获取冰箱贴列表失败");
		}
	}
	
	/**
	 * Returns one Tie per record in a tie-list response. Any other message, a missing data area or
	 * a bad length returns null.
	 */
	private ArrayList<Tie> parseTies(TaotieMsg msg){
		ArrayList<Tie> list = null;
		// Only CMD_TIE_LIST_RESP is parsed. Any other message returns null.
		if( msg != null && msg.getCmdType() == TaotieMsg.CMD_TIE_LIST_RESP ){
			byte[] dataArea = msg.getDataAreaBytes();
			if( dataArea != null ){
				LittleEndianDataInputStream is = new LittleEndianDataInputStream(new ByteArrayInputStream(dataArea));
				try {
					// skip the 4-byte header field
					is.readInt();
					// read() returns -1 at the end of the data, so a 4-byte data area gives a
					// count of -1 and then fails the length check below.
					int tieCount = is.read();
					// The length is a 4-byte header plus a count byte, then 27 bytes per tie: 4
					// for the ID, 1 for type, 1 for status, 1 for flags, and four batches of 4
					// expiry bytes plus 1 byte each. Two ties need exactly 59 bytes; any other
					// length returns null.
					if( dataArea.length == 5+27*tieCount){
						list = new ArrayList<Tie>();
						for(int i=0;i<tieCount;i++){
							int tieId = is.readInt();			//4 bytes
							byte tieType = is.readByte();		//1 byte
							byte tieStatus = is.readByte();		//1 byte
							int otherStatus = is.read();		//1 byte
							// The top bit of the flags byte marks low power and the next bit marks
							// offline, so 0xC0 sets both.
							boolean isLowPower = (otherStatus & 0b10000000) !=0 ;
							boolean isOffline = (otherStatus & 0b01000000) !=0;
							
							Tie.Batch[] batch = new Tie.Batch[4];
							long expiredTime;
							int pregnancyLoss;
							// The mask reads the 32-bit value as unsigned, so 0xFFFFFFFF becomes
							// 4294967295 rather than -1.
							expiredTime = is.readInt() & 0xFFFFFFFFL;
							pregnancyLoss = is.read();
							// The flag for batch n needs both bit n-1 and bit n+3 of the status
							// byte. A status of 0x11 sets it for batch 1 only; 0x01 alone does
							// not.
							batch[0] = new Tie.Batch(1, expiredTime, pregnancyLoss, ((tieStatus & 0x01)>0) && ((tieStatus & 0b00010000)>0) );
							expiredTime = is.readInt() & 0xFFFFFFFFL;
							pregnancyLoss = is.read();
							batch[1] = new Tie.Batch(2, expiredTime, pregnancyLoss, ((tieStatus & 0b00000010)>0) && ((tieStatus & 0b00100000)>0) );
							expiredTime = is.readInt() & 0xFFFFFFFFL;
							pregnancyLoss = is.read();
							batch[2] = new Tie.Batch(3, expiredTime, pregnancyLoss, ((tieStatus & 0b00000100)>0) && ((tieStatus & 0b01000000)>0) );
							expiredTime = is.readInt() & 0xFFFFFFFFL;
							pregnancyLoss = is.read();
							batch[3] = new Tie.Batch(4, expiredTime, pregnancyLoss, ((tieStatus & 0b00001000)>0) && ((tieStatus & 0b10000000)>0) );
							
							Tie tie = new Tie(tieId,tieType,tieStatus,isLowPower,isOffline,batch);
							list.add(tie);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					// A read failure drops any ties already parsed, so callers get null rather
					// than a partial list.
					list = null;
				}
			}
		}
		return list;
	}
	
	protected BroadcastReceiver mFinishActivityReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (context == null || intent == null) {
				return;
			}
			String action = intent.getAction();
			if (action != null) {
				if (action.equals("cn.talsarel.com.action.FINISH")) {
					finish();
				}
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// This pairs with the registration in onCreate.
		unregisterReceiver(mFinishActivityReceiver);
	}
}
