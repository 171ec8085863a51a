/*
 * Offers two choices, male and female, reports the chosen one as a localized label string, then
 * closes. Both text views share one click listener, which maps the clicked view's id to the
 * matching string resource.
 */
package cn.talsarel.taotie.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.talsarel.taotie.R;

public class SexDialog extends BaseDialog {

    public interface OnSexChangedListener {
        void onSexChanged(String sex);
    }

    private OnSexChangedListener mSexChangedListener;

    public SexDialog setOnSexChangedListener(OnSexChangedListener listener) {
        mSexChangedListener = listener;
        return this;
    }

    public SexDialog(Context context) {
        super(context);
    }

    private View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Only the two views set up in initContentView get this listener, so selectedSex is
            // one of the two labels by the time the callback runs.
            String selectedSex = null;
            switch (v.getId()) {
                case R.id.txt_dialog_sex_male:
                    selectedSex = mCtx.getString(R.string.male_label);
                    break;
                case R.id.txt_dialog_sex_female:
                    selectedSex = mCtx.getString(R.string.female_label);
                    break;
            }
            // Called without a check, so setOnSexChangedListener must come before either choice is
            // tapped.
            mSexChangedListener.onSexChanged(selectedSex);
            dismiss();
        }
    };

    @Override
    protected void initContentView(View rootView) {
        TextView maleTv = (TextView)rootView.findViewById(R.id.txt_dialog_sex_male);
        maleTv.setOnClickListener(listener);

        TextView femaleTv = (TextView)rootView.findViewById(R.id.txt_dialog_sex_female);
        femaleTv.setOnClickListener(listener);
    }

    @Override
    protected int getContentViewLayoutResId() {
        return R.layout.dialog_sex;
    }
}
