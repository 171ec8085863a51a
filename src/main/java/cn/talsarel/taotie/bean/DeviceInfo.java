package cn.talsarel.taotie.bean;

import java.io.Serializable;

/**
 * The gateway device. Gson fills it from a device SDK probe_list entry (mac, type, name, lock,
 * password, id, subdevice, key); gatewayId comes from the gateway itself, not from the probe.
 */
public class DeviceInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private int gatewayId;
	private String mac;
	private String type;
	private String name;
	private int lock;
	private long password;
	private int id;
	private int subdevice;
	private String key;

	public DeviceInfo() {

	}

	public DeviceInfo(int gatewayId, int id, String mac, String name,
			String type, int lock, long password, int subdevice, String key) {
		this.gatewayId = gatewayId;
		this.id = id;
		this.mac = mac;
		this.name = name;
		this.type = type;
		this.lock = lock;
		this.password = password;
		this.subdevice = subdevice;
		this.key = key;
	}

	public int getGatewayId() {
		return gatewayId;
	}

	public void setGatewayId(int gatewayId) {
		this.gatewayId = gatewayId;
	}

	public String getMac() {
		return mac;
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public int getLock() {
		return lock;
	}

	public long getPassword() {
		return password;
	}

	public void setPassword(long password) {
		this.password = password;
	}

	public int getId() {
		return id;
	}

	public int getSubdevice() {
		return subdevice;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
}
