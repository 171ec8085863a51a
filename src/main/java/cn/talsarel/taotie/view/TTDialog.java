/*
 * Builds a message dialog with an optional title and text and an okay button that closes it. The
 * constructors only store the strings. create() inflates the layout, fills it and builds the
 * AlertDialog without showing it, so the caller must show the returned Dialog. dismiss() closes it
 * and forgets it.
 */
package cn.talsarel.taotie.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.talsarel.taotie.R;

/**
 * Dialog with a title, a text and an okay button.
 */
public class TTDialog {

    private Context mCtx;
    private Dialog mDialog;
    private String mContent = null;
    private String mTitle = null;

    public TTDialog(Context context,String title, String content) {
        mCtx = context;
        mTitle = title;
        mContent = content;
    }

    public TTDialog(Context context,int titleResId, int contentResId) {
        // Resource ids are turned into strings at once, so both constructors leave the same kind
        // of state.
        this(context, context.getResources().getString(titleResId),
                context.getResources().getString(contentResId));
    }

    @SuppressLint("InflateParams")
    public Dialog create() {
        View rootView = LayoutInflater.from(mCtx).inflate(R.layout.dialog_with_textview, null);
        initContentView(rootView);
        mDialog = new AlertDialog.Builder(mCtx).setView(rootView)
                .setPositiveButton(R.string.okay_button,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dismiss();
                            }
                        })
                .create();
        // The dialog is not shown here; the caller has to call show() on it.
        return mDialog;
    }

    public void dismiss() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            // Cleared so that later dismiss calls do nothing.
            mDialog = null;
        }
    }

    private void initContentView(View rootView) {
        TextView titleTv = (TextView)rootView.findViewById(R.id.txt_dialog_title);
        TextView contentTv = (TextView)rootView.findViewById(R.id.txt_dialog_content);

        // A null title or content leaves whatever text the layout already holds.
        if ( mTitle != null) {
            titleTv.setText(mTitle);
        }
        if (mContent != null) {
            contentTv.setText(mContent);
        }
    }
}
