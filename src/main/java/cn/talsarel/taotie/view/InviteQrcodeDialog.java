/*
 * Shows a dialog that fetches an invitation QR code image for the current gateway and lets the
 * user send it to a WeChat chat. create() inflates the layout, wires the views, and shows an
 * AlertDialog. The dialog's show listener starts GetQrcodeTask and its dismiss listener cancels
 * it. The task posts the gateway id, reads a JSON reply, downloads the image the reply names and
 * decodes it. onPostExecute then either shows the bitmap or disables the send button. The send
 * button reads the bitmap back out of the ImageView, so a send can happen only once the task has
 * set an image.
 */
package cn.talsarel.taotie.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import cn.talsarel.taotie.R;
import cn.talsarel.taotie.task.BaseTask;
import cn.talsarel.taotie.utils.AndroidUtils;
import cn.talsarel.taotie.utils.GatewayUtils;
import cn.talsarel.taotie.utils.HttpManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;

public class InviteQrcodeDialog {

    private Dialog mDialog;
    private Context mCtx;
    private ProgressBar mLoadingProgress;
    private ImageView mQrcodeIv;
    private Button mSendBtn;

    /**
     * Kept so the dismiss listener can cancel a fetch that is still running; it is set back to
     * null after cancelling.
     */
    private GetQrcodeTask mLoadingTask;

    public InviteQrcodeDialog(Context context) {
        mCtx = context;
    }

    @SuppressLint("InflateParams")
    public void create() {
        //创建表单布局
        View rootView = LayoutInflater.from(mCtx).inflate(R.layout.dialog_invite_qrcode, null);

        //初始化布局的表单
        initContentView(rootView);

        //创建形成Dialog
        mDialog = new AlertDialog.Builder(mCtx).create();
        // The fetch starts when the dialog appears, not inside create(), and each show builds a
        // new task.
        mDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                int gatewayId = GatewayUtils.getInstance(mCtx).queryGatewayId();
                String requestUrl = Uri.parse("http://www.server.example/TaoTieWX").buildUpon()
                        .appendPath("getQrcode").build().toString();
                // The query carries one key, the gateway id from GatewayUtils, sent as text.
                Map<String, String> query = new TreeMap<String, String>();
                query.put("gateway_id", String.valueOf(gatewayId));
                mLoadingTask = new GetQrcodeTask(requestUrl,"getQrcode", query);
                mLoadingTask.execute();
            }
        });
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mLoadingTask != null) {
                    mLoadingTask.cancel(true);
                    mLoadingTask = null;
                }
            }
        });

        // show() comes before setContentView because the AlertDialog installs its own layout when
        // first shown. Setting the window content afterwards replaces that layout with rootView,
        // and the width is then applied to the same window.
        mDialog.show();

        //设置Dialog的样式以及属性
        int width = (int) AndroidUtils.convertDpToPixel(250, mCtx);
        Window window = mDialog.getWindow();
        window.setContentView(rootView);
        WindowManager.LayoutParams wmlp = window.getAttributes();
        wmlp.width = width;
        window.setAttributes(wmlp);
    }

    /**
     * 解除当前的Dialog
     */
    public void dismiss() {
        // Guarded so a repeat call, or one before create(), does nothing. Clearing mDialog means
        // the next create() builds a fresh dialog.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    private void initContentView(View rootView) {
        mLoadingProgress = (ProgressBar)rootView.findViewById(R.id.progress_loading_qrcode);
        mQrcodeIv = (ImageView)rootView.findViewById(R.id.img_qrcode);
        mSendBtn = (Button)rootView.findViewById(R.id.btn_send_qrcode);
        mSendBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The bitmap is taken from the ImageView rather than a field, so what is sent is
                // whatever image the task last displayed; with no drawable the click does nothing.
                BitmapDrawable qrcodeDrawable = (BitmapDrawable) mQrcodeIv.getDrawable();
                if (qrcodeDrawable != null ) {
                    inviteWithImage(qrcodeDrawable.getBitmap());
                }
            }
        });
    }

    /**
     * 发送图片到微信好友
     */
    private void inviteWithImage(Bitmap qrBitmap) {
        IWXAPI api = WXAPIFactory.createWXAPI(mCtx, "YOUR_WECHAT_APP_ID");
        api.registerApp("YOUR_WECHAT_APP_ID");

        // 检查当前手机是否已经安装微信
        if (!api.isWXAppInstalled()) {
            // Without WeChat installed only a toast appears and nothing is sent.
            AndroidUtils.showToast(mCtx, "当前手机没有安装微信");
        } else {
            int thumbSize = 150;

            // 初始化一个WXImageObject对象
            WXImageObject imgObj = new WXImageObject(qrBitmap);

            // 初始化一个WXMediaMessage对象
            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = imgObj;

            // 设置缩略图
            Bitmap thumbBmp = Bitmap.createScaledBitmap(qrBitmap, thumbSize, thumbSize, true);
            msg.thumbData = AndroidUtils.bmpToByteArray(thumbBmp, true);

            // 构造一个Req
            String transaction = "img" + System.currentTimeMillis();
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = transaction;
            req.message = msg;
            // The session scene sends to a single chat.
            req.scene = SendMessageToWX.Req.WXSceneSession;

            // 调用api接口发送数据到微信
            api.sendReq(req);
        }
    }

    private void showProgress(boolean show) {
        mLoadingProgress.setVisibility(show? ProgressBar.VISIBLE : ProgressBar.GONE);
    }

    public class GetQrcodeTask extends BaseTask<Void, Void, Bitmap> {

        public ProgressDialog dialog;

        public GetQrcodeTask(String url, String method, Map<String, String> query) {
            super(url,method, query);
        }

        @Override
        protected void onPreExecute() {
            // The progress bar shows while the task runs, and onPostExecute hides it in both
            // outcomes.
            showProgress(true);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bitmap = null;
            try {
                URL url = new URL(mRequestUrl);
                String response = new HttpManager().executePost(url, mQuery);
                // Each failure leaves bitmap null: no response, a code that validateResultCode
                // rejects, an empty download, or bytes BitmapFactory cannot decode. An IO or
                // runtime exception caught below also ends with null.
                if (response != null) {
                    JsonObject json = new JsonParser().parse(response).getAsJsonObject();
                    final int resultCode = json.get("code").getAsInt();
                    boolean valid = validateResultCode(resultCode);
                    // "imgUrl" is read only when the result code passes validateResultCode.
                    if (valid) {
                        String imageUrl = json.get("imgUrl").getAsString();
                        URL qrcodeUrl = new URL(imageUrl);
                        byte[] qrcodeArr = new HttpManager().getUrlBytes(qrcodeUrl);
                        if ( qrcodeArr == null || qrcodeArr.length == 0) {
                            return bitmap;
                        }
                        bitmap = BitmapFactory.decodeByteArray(qrcodeArr, 0, qrcodeArr.length);
                    }
                }

            } catch (IOException | RuntimeException e) {
                // RuntimeException: a reply that is no JSON or lacks "code" or "imgUrl"
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            showProgress(false);
            // A null result disables send for the rest of this dialog's life, since nothing
            // enables it again.
            if (result == null) {
                mSendBtn.setEnabled(false);
                AndroidUtils.showToast(mCtx, "二维码获取失败");
            } else {
                mQrcodeIv.setImageBitmap(result);
            }
        }
    }
}
