/*
 * Lets the user pick a food's shelf life in days from a NumberPicker and reports the choice on
 * save. The constructor chooses the entry array and the starting day from the food's storage way.
 * initContentView loads that array into the picker and moves it to the starting day. The change
 * listener parses the shown entry into mSelectedGoodDay, and save copies it to mCurGoodDay and
 * passes it to the listener.
 */
package cn.talsarel.taotie.view;

import android.content.Context;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import cn.talsarel.taotie.R;
import cn.talsarel.taotie.bean.Food;
import cn.talsarel.taotie.utils.AndroidUtils;

public class GoodDaysDialog  extends BaseDialog {

    private NumberPicker mGoodDaysPicker;
    private int mSelectedGoodDay;
    /**
     * -1 means no starting day; setGoodDay then leaves the picker where it is.
     */
    private int mCurGoodDay = -1;
    private String[] mGoodDaysBank;

    public interface OnGoodDaysChangeListener {
        void onGoodDaysChanged(int goodDays);
    }

    private OnGoodDaysChangeListener mGoodDaysChangedListener;

    public GoodDaysDialog(Context context,Food food) {
        super(context);
        // 0: refrigerator, 1: freezer
        switch (food.getStorageWay()) {
            case 0:
                mGoodDaysBank = mCtx.getResources().getStringArray(R.array.good_days_entries);
                mCurGoodDay = food.getGoodDays();
                break;
            case 1:
                mGoodDaysBank = mCtx.getResources().getStringArray(R.array.freeze_days_entries);
                mCurGoodDay = food.getFreezingDays();
                break;
        }
    }

    public GoodDaysDialog setOnGoodDaysChangedListener(OnGoodDaysChangeListener listener) {
        mGoodDaysChangedListener = listener;
        return this;
    }

    /**
     * 根据输入的放置天数，设置保质期
     */
    private void setGoodDay(int goodDay) {
        if (goodDay != -1) {
            mSelectedGoodDay = goodDay;
            // The day is found by its text, so with entries "1","3","7" a day of 7 gives position
            // 2.
            int goodDayPosition = AndroidUtils.getPositionByValue(mGoodDaysBank, String.valueOf(goodDay));
            mGoodDaysPicker.setValue(goodDayPosition);
        }
    }

    private View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Cancel closes without touching mCurGoodDay or calling the listener.
                case R.id.txt_dialog_titlebar_cancel:
                    mGoodDaysBank = null;
                    break;
                case R.id.txt_dialog_titlebar_save:
                    mCurGoodDay = mSelectedGoodDay;
                    // Called without a check, so setOnGoodDaysChangedListener must come before
                    // save can be tapped.
                    mGoodDaysChangedListener.onGoodDaysChanged(mCurGoodDay);
                    break;
            }
            dismiss();
        }
    };

    private NumberPicker.OnValueChangeListener valueChangeListener = new NumberPicker.OnValueChangeListener() {

        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            switch (picker.getId()) {
                case R.id.picker_days:
                    // newVal is an index, not a day; the entry at it is parsed, so every entry
                    // must be an integer string, e.g. index 2 of "1","3","7" yields 7.
                    mSelectedGoodDay = Integer.valueOf(mGoodDaysBank[newVal]);
                    break;
            }
        }
    };

    @Override
    protected void initContentView(View rootView) {
        TextView cancelTv = (TextView)rootView.findViewById(R.id.txt_dialog_titlebar_cancel);
        cancelTv.setOnClickListener(listener);

        TextView saveTv = (TextView)rootView.findViewById(R.id.txt_dialog_titlebar_save);
        saveTv.setOnClickListener(listener);

        mGoodDaysPicker = (NumberPicker)rootView.findViewById(R.id.picker_days);
        mGoodDaysPicker.setDisplayedValues(mGoodDaysBank);
        // A range of 0 to length-1 gives one picker value per entry, which lets the change
        // listener index mGoodDaysBank with newVal.
        mGoodDaysPicker.setMinValue(0);
        mGoodDaysPicker.setMaxValue(mGoodDaysBank.length - 1);
        mGoodDaysPicker.setOnValueChangedListener(valueChangeListener);
        // Runs last, so the picker exists and already has its range when the starting day is
        // selected.
        setGoodDay(mCurGoodDay);
    }

    @Override
    protected int getContentViewLayoutResId() {
        return R.layout.dialog_good_days;
    }
}
