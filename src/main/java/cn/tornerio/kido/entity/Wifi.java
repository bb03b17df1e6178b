/*
 * An access point record filled once through the constructor, with no setters. bssid has no
 * getter, so only ssid, type, auth, encrypt and rssi are readable. WifiAdapter shows ssid and rssi
 * and hides the lock label when auth is 0.
 */
package cn.tornerio.kido.entity;

/**
 * An access point listed by the device's wifi_scan.cgi.
 */
public class Wifi {

	private String bssid;
	private String ssid;
	private int type;
	private int auth;
	private int encrypt;
	private int rssi;

	public Wifi(String bssid, String ssid, int type, int auth, int encrypt, int rssi) {
		this.bssid = bssid;
		this.ssid = ssid;
		this.type = type;
		this.auth = auth;
		this.encrypt = encrypt;
		this.rssi = rssi;
	}

	public String getSsid() {
		return ssid;
	}

	public int getType() {
		return type;
	}

	public int getAuth() {
		return auth;
	}

	public int getEncrypt() {
		return encrypt;
	}

	public int getRssi() {
		return rssi;
	}
}
