/*
 * Shows a dialog with a title and one text field, filled with a hint and a starting text, and
 * passes the entered text to a listener when okay is pressed. The constructors only store values.
 * create() inflates the layout, fills the field, builds the AlertDialog and shows it at once. The
 * okay handler writes the text back into mContent, so a later create() on the same object starts
 * with the last text entered.
 */
package cn.talsarel.taotie.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import cn.talsarel.taotie.R;

/**
 * Dialog with a title and an editable text field.
 */
public class TTEditableDialog {

    private Context mCtx;
    private Dialog mDialog;
    private EditText mContentEditTv;
    private OnOkayButtonClickedListener mListener;
    private String mContent;
    private String mTitle = null;
    private String mHint = null;
    /**
     * When true the field switches to the phone input type; the resource-id constructor always
     * passes false.
     */
    private boolean mIsPhone = false;

    public static interface OnOkayButtonClickedListener {
        void onOkayButtonClicked(String content);
    }

    public TTEditableDialog(Context context,String title, String hint, String content, boolean isPhone) {
        mCtx = context;
        mTitle = title;
        mHint = hint;
        mContent = content;
        mIsPhone = isPhone;
    }

    public TTEditableDialog setOnOkayButtonClickedListener(OnOkayButtonClickedListener listener) {
        mListener = listener;
        return this;
    }

    /**
     * All three ids, the content included, are turned into strings at construction time.
     */
    public TTEditableDialog(Context context,int titleResId, int hintResId, int contentResId) {
        this(context, context.getResources().getString(titleResId),
                context.getResources().getString(hintResId),
                context.getResources().getString(contentResId),
                false);
    }

    @SuppressLint("InflateParams")
    public void create() {
        View rootView = LayoutInflater.from(mCtx).inflate(R.layout.dialog_with_edittext, null);
        initContentView(rootView);
        mDialog = new AlertDialog.Builder(mCtx).setView(rootView)
                .setPositiveButton(R.string.okay_button,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String content = mContentEditTv.getText().toString();
                                mContent = content;
                                // Called without a check, so setOnOkayButtonClickedListener must
                                // come before okay can be pressed.
                                mListener.onOkayButtonClicked(content);
                            }
                        })
                .setNegativeButton(R.string.cancel_button,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel only closes; mContent keeps its earlier value.
                                dismiss();
                            }
                        })
                .create();
        mDialog.show();
    }

    public void dismiss() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    private void initContentView(View rootView) {
        TextView titleTv = (TextView)rootView.findViewById(R.id.txt_dialog_title);
        mContentEditTv = (EditText)rootView.findViewById(R.id.edit_dialog_content);

        if (mIsPhone) {
            mContentEditTv.setInputType(EditorInfo.TYPE_CLASS_PHONE);
        }

        if ( mTitle != null) {
            titleTv.setText(mTitle);
        }

        if (mHint != null) {
            mContentEditTv.setHint(mHint);
        }

        if (mContent != null) {
            mContentEditTv.setText(mContent);
            // Puts the cursor after the last character, e.g. index 3 for "abc", so typing appends
            // to the starting text.
            mContentEditTv.setSelection(mContent.length());
        }
    }

}
