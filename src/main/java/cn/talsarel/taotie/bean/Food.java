/*
 * Serializable value holder of int counters and ids, one long time value and two strings, each
 * exposed through a getter and setter that store and return it unchanged. With only the default
 * constructor, every int field starts at 0 and each String at null, except storage_way, which
 * starts at -1.
 */
package cn.talsarel.taotie.bean;

import java.io.Serializable;

public class Food implements Serializable {

	/**
	 * Fixed serialization version; altering it makes data serialized under the old value fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 1L;
	
	private int log_id;
	private int tie_id;
	private String tie_name;
	private int parent_id;
	private int type_id;
	private String type_name;
	private int amount;
	private int freezing_days;
	private int good_days;
	private int storage_days;
	private int notify_days;
	/**
	 * Kept as long, unlike the other numeric fields, so values beyond Integer.MAX_VALUE
	 * (2147483647) fit without truncation.
	 */
	private long log_time;
	private int status;
	private int batch_id;
	/**
	 * Starts at -1 instead of 0, so an instance whose setStorageWay was never called returns -1,
	 * which a caller can tell apart from a stored 0.
	 */
	private int storage_way = -1;
	
	private String unit; 

	public int getLogId() {
		return log_id;
	}

	public void setLogId(int log_id) {
		this.log_id = log_id;
	}

	public int getTieId() {
		return tie_id;
	}

	public void setTieId(int tie_id) {
		this.tie_id = tie_id;
	}

	public String getTieName() {
		return tie_name;
	}

	public void setTieName(String tie_name) {
		this.tie_name = tie_name;
	}

	public int getParentId() {
		return parent_id;
	}

	public void setParentId(int parent_id) {
		this.parent_id = parent_id;
	}

	public int getTypeId() {
		return type_id;
	}

	public void setTypeId(int type_id) {
		this.type_id = type_id;
	}

	public String getTypeName() {
		return type_name;
	}

	public void setTypeName(String type_name) {
		this.type_name = type_name;
	}

	public int getAmount() {
		return amount;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public int getFreezingDays() {
		return freezing_days;
	}

	public void setFreezingDays(int freezing_days) {
		this.freezing_days = freezing_days;
	}

	public int getGoodDays() {
		return good_days;
	}

	public void setGoodDays(int good_days) {
		this.good_days = good_days;
	}

	public int getStorageDays() {
		return storage_days;
	}

	public void setStorageDays(int storage_days) {
		this.storage_days = storage_days;
	}

	public int getNotifyDays() {
		return notify_days;
	}

	public void setNotifyDays(int notify_days) {
		this.notify_days = notify_days;
	}

	public long getLogTime() {
		return log_time;
	}

	public void setLogTime(long log_time) {
		this.log_time = log_time;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
	
	public int getStorageWay() {
	    return storage_way;
	}

	public void setStorageWay(int storage_way) {
	    this.storage_way = storage_way;
	}
	
	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

    public int getBatchId() {
        return batch_id;
    }

    public void setBatchId(int batch_id) {
        this.batch_id = batch_id;
    }
    
}
