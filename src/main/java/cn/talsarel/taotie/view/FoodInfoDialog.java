/*
 * Bottom dialog for editing one food item's material subtype and its amount. The constructor
 * matches the food's unit against five fixed units. When one matches, create builds the view and
 * then fetches the subtypes in the background. One shared change listener copies each picked value
 * into fields, and the save button combines them into a weight. For g and ml the amount is split
 * into a part in thousands and a remainder.
 */
package cn.talsarel.taotie.view;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import cn.talsarel.taotie.R;
import cn.talsarel.taotie.bean.Food;
import cn.talsarel.taotie.task.GetFoodMaterialType;
import cn.talsarel.taotie.utils.AndroidUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class FoodInfoDialog extends BaseDialog {

	private Food mFood;
	/**
	 * The unit entry matching the food's unit, or null when none matches.
	 */
	private UnitInfo mUnitInfo = null;
	private ArrayList<UnitInfo> unitInfos = null;

	private NumberPicker mTypePicker;
	/**
	 * Maps each subtype name to its id. It is filled only after the background fetch succeeds, and
	 * save looks up the id here.
	 */
	private HashMap<String, Integer> mMaterialTypes;
	private String mSelectedMaterialType;
	private String[] mMaterialTypeBank;

	private NumberPicker mUnitPicker;
	private TextView mUnitTv;
	private int mSelectedUnit;
	private String[] mUnitBank;

	private NumberPicker mParentUnitPicker;
	private TextView mParentUnitTv;
	private int mSelectedParentUnit;
	private String[] mParentUnitBank;

	private View mLoadingView;

	private OnFoodInfoChangedListener mListener;

	public FoodInfoDialog(Context context, Food food) {
		super(context);
		mFood= food;
		// Runs here so that create can tell at once whether the food's unit is supported.
		initUnitInfo();
	}

	public FoodInfoDialog setOnFoodInfoChangedListener(
			OnFoodInfoChangedListener listener) {
		mListener = listener;
		return this;
	}

	@Override
	public void create() {
		if (mUnitInfo == null) {
			// Returning here leaves mDialog null, so nothing is shown and nothing is fetched.
			return;
		}
		super.create();
		getFoodTypes();
	}

	private void initUnitInfo() {
		Resources resources = mCtx.getResources();
		unitInfos = new ArrayList<FoodInfoDialog.UnitInfo>();

		// 单位为“g”的信息
		UnitInfo unitInfo = new UnitInfo("g", "Kg", true);
		unitInfo.setUnitBank(resources.getStringArray(R.array.gram_entries));
		unitInfo.setParentUnitBank(resources
				.getStringArray(R.array.kilogram_entries));
		unitInfos.add(unitInfo);

		// 单位为“ml”的信息
		unitInfo = new UnitInfo("ml", "L", true);
		unitInfo.setUnitBank(resources
				.getStringArray(R.array.milliliter_entries));
		unitInfo.setParentUnitBank(resources.getStringArray(R.array.litre_entries));
		unitInfos.add(unitInfo);

		// 单位为“个”的信息
		unitInfo = new UnitInfo("个", null, false);
		unitInfo.setUnitBank(resources.getStringArray(R.array.pieces_entries));
		unitInfo.setParentUnitBank(null);
		unitInfos.add(unitInfo);

		// 单位为“张”的信息
		unitInfo = new UnitInfo("张", null, false);
		unitInfo.setUnitBank(resources.getStringArray(R.array.pieces_entries));
		unitInfo.setParentUnitBank(null);
		unitInfos.add(unitInfo);

		// 单位为“人”的信息
		unitInfo = new UnitInfo("人", null, false);
		unitInfo.setUnitBank(resources.getStringArray(R.array.pieces_entries));
		unitInfo.setParentUnitBank(null);
		unitInfos.add(unitInfo);

		// 搜索符合当前菜谱的单位信息
		for (UnitInfo tmpUnitInfo : unitInfos) {
			// The first entry whose label equals the food's unit wins. Because the labels are
			// distinct, at most one entry can match.
			if (tmpUnitInfo.getUnit().equals(mFood.getUnit())) {
				mUnitInfo = tmpUnitInfo;
				break;
			}
		}
	}

	@Override
	protected void initContentView(View rootView) {
		rootView.findViewById(R.id.txt_dialog_titlebar_cancel)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
					}
				});
		rootView.findViewById(R.id.txt_dialog_titlebar_save).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Both parts at zero means an amount of 0. It is refused with a toast and
						// the dialog stays open.
						if (mSelectedParentUnit == 0 && mSelectedUnit == 0) {
							AndroidUtils.showToast(mCtx, "该重量值不可用，请重新选择");
						} else {
							int weight;
							if (mUnitInfo.hasParentUnit()) {
								// For example, 2 in the Kg picker and 500 in the g picker give
								// 2500.
								weight = mSelectedParentUnit * 1000
										+ mSelectedUnit;
							} else {
								weight = mSelectedUnit;
							}
							// The id comes from the map loaded by getFoodTypes, keyed by the
							// subtype name currently selected.
							int typeId = mMaterialTypes
									.get(mSelectedMaterialType);
							mListener.onFoodInfoChanged(typeId,
									mSelectedMaterialType, weight);
							dismiss();
						}
					}
				});
		mLoadingView = rootView.findViewById(R.id.view_loading);
		TextView tv = (TextView) mLoadingView.findViewById(R.id.txt_loading_label);
		tv.setText("加载细类中...");
		mTypePicker = (NumberPicker) rootView.findViewById(R.id.picker_type);
		// 初始化单位选择器
		mUnitBank = mUnitInfo.getUnitBank();
		mUnitPicker = (NumberPicker) rootView.findViewById(R.id.picker_unit);
		mUnitPicker.setDisplayedValues(mUnitBank);
		mUnitPicker.setMinValue(0);
		mUnitPicker.setMaxValue(mUnitBank.length - 1);
		mUnitPicker.setOnValueChangedListener(mValueChangeListener);
		mUnitTv = (TextView) rootView.findViewById(R.id.txt_unit_label);
		// 初始化高级单位选择器
		mParentUnitPicker = (NumberPicker) rootView
				.findViewById(R.id.picker_parent_unit);
		mParentUnitTv = (TextView) rootView
				.findViewById(R.id.txt_parent_unit_label);

		int amount = mFood.getAmount();
		if (mUnitInfo.hasParentUnit()) {
			// The stored amount is split back the same way save joins it: 2500 becomes 2 and 500.
			int parentUnit = amount / 1000;
			int unit = amount % 1000;
			mSelectedParentUnit = parentUnit;
			mSelectedUnit = unit;
			mParentUnitBank = mUnitInfo.getParentUnitBank();
			mParentUnitPicker.setDisplayedValues(mParentUnitBank);
			mParentUnitPicker.setMinValue(0);
			mParentUnitPicker.setMaxValue(mParentUnitBank.length - 1);
			mParentUnitPicker.setOnValueChangedListener(mValueChangeListener);
			// setValue takes an index, so the value's position in the bank is looked up by its
			// text.
			mParentUnitPicker.setValue(AndroidUtils.getPositionByValue(
					mParentUnitBank, String.valueOf(parentUnit)));
			mParentUnitTv.setText(mUnitInfo.getParentUnit());

			mUnitTv.setText(mUnitInfo.getUnit());
			mUnitPicker.setValue(AndroidUtils.getPositionByValue(mUnitBank,
					String.valueOf(unit)));
		} else {
			// Without a parent unit, the whole amount goes to the single picker.
			mSelectedUnit = amount;
			mParentUnitTv.setVisibility(View.GONE);
			mUnitTv.setText(mUnitInfo.getUnit());
			mParentUnitPicker.setVisibility(View.GONE);
			mUnitPicker.setValue(AndroidUtils.getPositionByValue(mUnitBank,
					String.valueOf(amount)));
		}
	}

	/**
	 * One listener serves all three pickers and tells them apart by view id. For the two amount
	 * pickers it parses the bank text at the new index into an int.
	 */
	private NumberPicker.OnValueChangeListener mValueChangeListener = new NumberPicker.OnValueChangeListener() {
		@Override
		public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
			switch (picker.getId()) {
			case R.id.picker_type:
				mSelectedMaterialType = mMaterialTypeBank[newVal];
				break;
			case R.id.picker_parent_unit:
				mSelectedParentUnit = Integer
						.valueOf(mParentUnitBank[newVal]);
				break;
			case R.id.picker_unit:
				mSelectedUnit = Integer.valueOf(mUnitBank[newVal]);
				break;
			}
		}
	};

	private class UnitInfo {
		private String unit;
		private String parentUnit;
		private boolean hasParentUnit;
		private String[] unitBank;
		private String[] parentUnitBank;

		private UnitInfo(String unit, String parentUnit, boolean hasParentUnit) {
			this.unit = unit;
			this.parentUnit = parentUnit;
			this.hasParentUnit = hasParentUnit;
		}

		public boolean hasParentUnit() {
			return hasParentUnit;
		}

		public String getUnit() {
			return unit;
		}

		public String getParentUnit() {
			return parentUnit;
		}

		public String[] getUnitBank() {
			return unitBank;
		}

		public void setUnitBank(String[] unitBank) {
			this.unitBank = unitBank;
		}

		public String[] getParentUnitBank() {
			return parentUnitBank;
		}

		public void setParentUnitBank(String[] parentUnitBank) {
			this.parentUnitBank = parentUnitBank;
		}
	}

	public interface OnFoodInfoChangedListener {
		public void onFoodInfoChanged(int materialTypeId, String materialType, int weight);
	}

	private void showLoadingBar(boolean isShow) {
		mLoadingView.setVisibility(isShow ? View.VISIBLE : View.GONE);
	}

	@Override
	protected int getContentViewLayoutResId() {
		return R.layout.dialog_food_info;
	}

	private void getFoodTypes() {
		int parentTypeId = mFood.getParentId();
		// A food with no positive parent id uses its own type id as the parent when subtypes are
		// requested.
		if(parentTypeId <= 0){
			parentTypeId = mFood.getTypeId();
		}
		new GetFoodMaterialType(parentTypeId) {
			@Override
			protected void onPreExecute() {
				showLoadingBar(true);
			}

			@Override
			protected void onPostExecute(
					HashMap<String, Integer> result) {
				showLoadingBar(false);
				if (result == null || result.isEmpty()) {
					// A null or empty result closes the dialog and shows a toast, because no
					// subtype could be chosen.
					dismiss();
					AndroidUtils.showToast(mCtx, "获取细类失败, 检查网络连接");
					return;
				}
				mMaterialTypes = result;
				// The picker order follows HashMap key iteration, which is not sorted.
				mMaterialTypeBank = mMaterialTypes.keySet().toArray(
						new String[mMaterialTypes.size()]);
				int pos = AndroidUtils.getPositionByValue(
						mMaterialTypeBank, mFood.getTypeName());
				// The food's current subtype name is preselected at its index in the bank.
				mSelectedMaterialType = mMaterialTypeBank[pos];
				mTypePicker.setDisplayedValues(mMaterialTypeBank);
				mTypePicker.setMinValue(0);
				mTypePicker.setMaxValue(mMaterialTypeBank.length - 1);
				mTypePicker.setOnValueChangedListener(mValueChangeListener);
				mTypePicker.setValue(pos);
			}
		}.execute();
	}
}
