/*
 * Models a Tie with an id, a type code, a status byte whose high four bits flag which of up to
 * four batches exist, power and online flags, and a Batch array. The static helpers map a type
 * code to a display name, adding HTML font markup for special and invalid types. toString combines
 * these into an HTML summary with one line per present batch. Special types 14, 19 and 20 get no
 * batch listing.
 */
package cn.talsarel.taotie;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Tie implements Serializable {
	private static final long serialVersionUID = 7114096477578943675L;

	/**
	 * Twenty names indexed by type − 1, so type codes 1 to 20 are valid; entries 14, 19 and 20 are
	 * the special types.
	 */
	private static String[] sTypes = { "猪肉贴", "鱼类贴", "家禽贴", "蔬菜贴", "奶类贴",
			"肉制品贴", "蛋类贴", "水果贴", "肉类贴", "豆制品贴", "海鲜贴", "剩饭贴", "面膜贴", "开饭贴",
			"母乳贴", "药品贴", "饮料贴", "婴儿辅食贴", "购物贴", "干洗贴" };

	public static String getTypeName(int type) {
		String typeName;
		// Type 20 maps to sTypes[19], the last entry. Type 0 and anything outside 1..20 get fixed
		// placeholder strings. A byte type above 0x7F arrives here negative and counts as unknown.
		if (type >= 0x01 && type <= sTypes.length) {
			typeName = sTypes[type - 1];
		} else if (type == 0x00) {
			typeName = "未设置贴类型";
		} else {
			typeName = "未知贴类型";
		}
		return typeName;
	}

	/**
	 * Uses the same mapping as getTypeName, but wraps special types in a magenta font tag and the
	 * two placeholder strings in a red one, for display as HTML.
	 */
	public static String getHtmledTypeName(int type) {
		String typeName;
		if (type >= 0x01 && type <= sTypes.length) {
			if (isSpecialTie(type)) {
				typeName = "<font color='#FF00FF'>" + sTypes[type - 1] + "</font>";
			} else {
				typeName = sTypes[type - 1];
			}
		} else if (type == 0x00) {
			typeName = "<font color='red'>未设置贴类型</font>";
		} else {
			typeName = "<font color='red'>未知贴类型</font>";
		}
		return typeName;
	}

	private int id;// 贴ID
	private byte type;// 贴类型
	private byte status;// 贴状态 bit4~bit7，分别表示第1~4个批次是否存在，是则置1，不是则置0
	private boolean isLowPower;// 是否低电压
	private boolean isOffline;// 是否离线
	private Batch[] batches = new Batch[4];

	public Tie(int id, byte type, byte status, boolean isLowPower,
			boolean isOffline, Batch[] batches) {
		this.id = id;
		this.type = type;
		this.status = status;
		this.isLowPower = isLowPower;
		this.isOffline = isOffline;
		this.batches = batches;
	}

	@Override
	public String toString() {
		// %08X prints the id as eight upper-case hex digits; for example, 0x1A2B becomes 00001A2B.
		String desp = String.format("%s,%08X,%s,%s", getHtmledTypeName(type), id,
				(isLowPower ? "<font color='red'>电压低</font>" : "电压正常"),
				(isOffline ? "<font color='red'>离线</font>" : "在线"));
		StringBuilder sb = new StringBuilder(desp);
		if (!isSpecialTie(type)) {
			// A zero high nibble means there are no batches. When a status byte has bit 7 set,
			// sign extension still leaves the shifted value nonzero, so this check holds for every
			// status value.
			if (status >>> 4 == 0) {
				sb.append("<br/>无批次");
			} else {
				for (int i = 0; i < 4; i++) {
					// Bit i + 4 marks batch i. For status 0x50, bits 4 and 6 are set, so
					// batches[0] and batches[2] are printed; every flagged slot must hold a Batch.
					if ((status & (1 << (i + 4))) > 0) {
						sb.append("<br/>");
						sb.append(batches[i].toString());
					}
				}
			}
		}

		return sb.toString();
	}

	/**
	 * 是否为特殊贴
	 */
	public static boolean isSpecialTie(int type) {
		// These are the same three codes checked by isEatTie, isShoppingTie and isWashingTie.
		return type == 14 || type == 19 || type == 20;
	}

	/**
	 * 是否开饭贴
	 */
	public boolean isEatTie() {
		return type == 14;
	}

	/**
	 * 是否购物贴
	 */
	public boolean isShoppingTie() {
		return type == 19;
	}

	/**
	 * 是否干洗贴
	 */
	public boolean isWashingTie() {
		return type == 20;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public byte getType() {
		return type;
	}

	public void setType(byte type) {
		this.type = type;
	}

	public byte getStatus() {
		return status;
	}

	public void setStatus(byte status) {
		this.status = status;
	}

	public boolean isLowPower() {
		return isLowPower;
	}

	public void setLowPower(boolean isLowPower) {
		this.isLowPower = isLowPower;
	}

	public boolean isOffline() {
		return isOffline;
	}

	public void setOffline(boolean isOffline) {
		this.isOffline = isOffline;
	}

	public Batch[] getBatches() {
		return batches;
	}

	public void setBatches(Batch[] batches) {
		this.batches = batches;
	}

	public static class Batch implements Serializable {
		private static final long serialVersionUID = -2002417288317582421L;

		/**
		 * Shared by all batches; because it is static, it is not part of the serialized state.
		 */
		private static SimpleDateFormat sdf = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");

		public Batch(int code, long time, int days, boolean isFresh) {
			this.code = code;
			this.time = time;
			this.days = days;
			this.isFresh = isFresh;
		}

		@Override
		public String toString() {
			return String.format("批次%d：保质期%d天, %s<br/>　%s", code, days,
					(isFresh ? "新鲜" : "<font color='red'>不新鲜</font>"),
					sdf.format(new Date(time * 1000)));
		}

		private int code;
		private long time;
		private int days;
		private boolean isFresh = true;

		public int getCode() {
			return code;
		}

		public void setCode(int code) {
			this.code = code;
		}

		public long getTime() {
			return time;
		}

		public void setTime(long time) {
			this.time = time;
		}

		public int getDays() {
			return days;
		}

		public void setDays(int days) {
			this.days = days;
		}

		public boolean isFresh() {
			return isFresh;
		}

		public void setFresh(boolean isFresh) {
			this.isFresh = isFresh;
		}

	}
}
