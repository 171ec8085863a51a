package cn.talsarel.taotie.utils;

import android.content.Context;

import cn.talsarel.taotie.R;

import java.util.HashMap;

/**
 * 贴类型(1~20)对应的图片与名称. 食材的大类(parent_id)与贴类型使用同一编号.
 */
public class TieUtils {

	private static final int[] THUMBNAILS = { R.drawable.img_tie_type_1,
			R.drawable.img_tie_type_2, R.drawable.img_tie_type_3,
			R.drawable.img_tie_type_4, R.drawable.img_tie_type_5,
			R.drawable.img_tie_type_6, R.drawable.img_tie_type_7,
			R.drawable.img_tie_type_8, R.drawable.img_tie_type_9,
			R.drawable.img_tie_type_10, R.drawable.img_tie_type_11,
			R.drawable.img_tie_type_12, R.drawable.img_tie_type_13,
			R.drawable.img_tie_type_14, R.drawable.img_tie_type_15,
			R.drawable.img_tie_type_16, R.drawable.img_tie_type_17,
			R.drawable.img_tie_type_18, R.drawable.img_tie_type_19,
			R.drawable.img_tie_type_20 };

	private static final int[] TYPE_NAMES = { R.string.tie_type_1,
			R.string.tie_type_2, R.string.tie_type_3, R.string.tie_type_4,
			R.string.tie_type_5, R.string.tie_type_6, R.string.tie_type_7,
			R.string.tie_type_8, R.string.tie_type_9, R.string.tie_type_10,
			R.string.tie_type_11, R.string.tie_type_12, R.string.tie_type_13,
			R.string.tie_type_14, R.string.tie_type_15, R.string.tie_type_16,
			R.string.tie_type_17, R.string.tie_type_18, R.string.tie_type_19,
			R.string.tie_type_20 };

	private Context mCtx;

	public TieUtils(Context context) {
		mCtx = context;
	}

	private static boolean isKnownType(int typeId) {
		return typeId >= 1 && typeId <= THUMBNAILS.length;
	}

	/**
	 * 类型缩略图, 未知类型返回0
	 */
	public int getThumbnail(int typeId) {
		return isKnownType(typeId) ? THUMBNAILS[typeId - 1] : 0;
	}

	/**
	 * 类型名称的字符串资源
	 */
	public int getTieType(int typeId) {
		if (isKnownType(typeId)) {
			return TYPE_NAMES[typeId - 1];
		} else if (typeId == 0) {
			return R.string.tie_type_unset;
		} else {
			return R.string.tie_type_unknown;
		}
	}

	/**
	 * 食材封面(使用类型图片), 未知类型使用默认封面
	 */
	public int getCover(int parentTypeId) {
		return isKnownType(parentTypeId) ? THUMBNAILS[parentTypeId - 1]
				: R.drawable.img_food_cover_default;
	}

	/**
	 * 全部贴类型: 名称 -> 类型编号
	 */
	public HashMap<String, Integer> getTieTypes() {
		HashMap<String, Integer> tieTypes = new HashMap<String, Integer>();
		for (int i = 0; i < TYPE_NAMES.length; i++) {
			tieTypes.put(mCtx.getString(TYPE_NAMES[i]), i + 1);
		}
		return tieTypes;
	}
}
