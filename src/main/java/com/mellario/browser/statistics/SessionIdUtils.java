/*
 * Keeps one session id per singleton and refreshes it on demand. getSessionId returns the cached
 * id while the clock is inside its validity window. Otherwise it sends a SessionIdRequest carrying
 * AES-encrypted device data to the service named by the "sessionid_server" meta value, and caches
 * the returned id for its expire seconds. The device data comes from BaseDriverInfo plus the cell
 * id and area code read once in the constructor. A ReentrantLock lets only one thread refresh at a
 * time. After stop(), the next stop check caches "#" for 180 seconds and returns it.
 */
package com.mellario.browser.statistics;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.google.gson.Gson;
import com.mellario.browser.utils.Config;
import com.mellario.browser.utils.CryptosUtils;
import com.mellario.browser.utils.RemoteService;
import com.mellario.browser.utils.RemoteServiceException;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionIdUtils {

	/**
	 * Cleared by destory, so the next getInstance builds a new object with a fresh cell lookup.
	 */
	private static SessionIdUtils INSTANT = null;

	private String tag = "SDFQ34RKL";

	private final ReentrantLock lock = new ReentrantLock();

	/**
	 * Read without the lock at three points in getSessionId. Nothing in this class sets it back to
	 * false.
	 */
	private boolean mToStop = false;

	private String mSessionId = null;

	private Context mContext;

	/**
	 * Millisecond bounds of the validity window. They stay -1 until updateSIdAndValidTime runs.
	 */
	private long mSessionIdTimeStart = -1, mSessionIdTimeEnd = -1;

	/**
	 * Stay -1 unless getLacAndCid reads positive values.
	 */
	private int mCid = -1, mLac = -1;

	/**
	 * Exceptions from the cell lookup are swallowed here, so construction still succeeds with both
	 * values at -1.
	 */
	public SessionIdUtils(Context context) {
		mContext = context;
		try {
			getLacAndCid();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The Context only matters on the first call. Later calls return the existing instance and
	 * ignore their argument.
	 */
	public static synchronized SessionIdUtils getInstance(Context context) {
		if (INSTANT == null) {
			INSTANT = new SessionIdUtils(context);
		}
		return INSTANT;
	}

	public String getSessionId() {
		String cached = null;
		lock.lock();
		try {
			long currenttime = System.currentTimeMillis();
			// Both bounds are strict. updateSIdAndValidTime puts the start 1 ms in the past so an
			// immediate call still passes. Example: expire 300 stored at t=1000 gives start 999
			// and end 300999, so the id is stale from 300999 on.
			if (mSessionId != null && currenttime > mSessionIdTimeStart && currenttime < mSessionIdTimeEnd) {
				return mSessionId;
			} else {
				// Drops the stale id, so a refresh that fails leaves no id cached.
				mSessionId = null;
			}
			SessionIdRequest request = new SessionIdRequest();
			request.setTag(tag);
			request.setEnctype(1);
			String info = getTerminalInfo();
			request.setTerminfo(info);

			String SESSIONID_SERVR = Config.getMetaString(mContext, "sessionid_server");
			RemoteService remoteService = RemoteService.getInstant(SESSIONID_SERVR);

			// Stop is checked before the remote call, after it, and after parsing. Each check
			// caches and returns "#" instead of a real id.
			if (mToStop) {
				updateSIdAndValidTime("#", 180);
				return "#";
			}
			String result = null;
			try {
				result = remoteService.invoke(request, String.class, mContext);
			} catch (RemoteServiceException e) {
				e.printStackTrace();
			}
			if (mToStop) {
				updateSIdAndValidTime("#", 180);
				return "#";
			}
			// A missing or empty reply returns null and caches nothing.
			if (result == null || result.equals("")) {
				return null;
			}
			try {
				JSONObject obj = new JSONObject(result);
				// The reply is accepted only if it echoes the tag and "code" is the JSON string
				// "200". A numeric 200 parses as Integer and fails the equals. A non-integer
				// "expire" makes the cast throw, and the outer catch returns null.
				if (tag.equals(obj.get("tag")) && "200".equals(obj.get("code"))) {
					String sid = (String) obj.get("sessionid");
					int time = (Integer) obj.get("expire");
					if (mToStop) {
						updateSIdAndValidTime("#", 180);
						return "#";
					}
					if (sid != null && !sid.equals("") && time > 0) {
						updateSIdAndValidTime(sid, time);
						cached = sid;
					} else {
						return null;
					}
				} else {
					return null;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			lock.unlock();
		}
		// Set only on the success path, after the new id has been cached.
		return cached;
	}

	public void stop() {
		mToStop = true;
	}

	public void destorySessionId() {
		mSessionId = null;
	}

	/**
	 * time is in seconds. Multiplying by 1000L keeps the product in long arithmetic.
	 */
	public void updateSIdAndValidTime(String sid, int time) {
		mSessionId = sid;
		mSessionIdTimeStart = System.currentTimeMillis() - 1;
		mSessionIdTimeEnd = mSessionIdTimeStart + time * 1000L;
	}

	/**
	 * Serializes the TerminalInfo to JSON with Gson, then AES-encrypts it with CryptosUtils. The
	 * bytes are turned into a String through ISO-8859-1, which maps each byte to exactly one char.
	 * It returns null only if that conversion throws.
	 */
	private String getTerminalInfo() {
		BaseDriverInfo sti = new BaseDriverInfo(mContext);
		TerminalInfo tf = new TerminalInfo();
		tf.setAppId(sti.getAppid());

		tf.setChannelId(sti.getChannelid());
		tf.setHsman(sti.getHsman());
		tf.setHstype(sti.getHstype());
		tf.setImei(sti.getImei());
		tf.setImsi(sti.getImsi());
		tf.setMac(sti.getMac());
		tf.setScreenH(sti.getScreenh());
		tf.setScreenW(sti.getScreenw());
		tf.setVersionCode(sti.getVersionCode());
		tf.setBrowserId(sti.getBrowserid());
		tf.setVersion(sti.getVersion());
		tf.setNetworkAccess(sti.getNetworkAccess());
		tf.setProviderId(sti.getProviderId());
		tf.setSdkVersion(sti.getSdkVersion());
		tf.setToken(sti.getToken());
		tf.setCurrentTime(System.currentTimeMillis());
		tf.setBrwVersion(sti.getBrwVersion());

		tf.setRam(sti.getRam());
		tf.setRom(sti.getRom());

		// sdk
		tf.setSdk(sti.getSdk());

		// cell
		tf.setCellid(mCid);
		tf.setLac(mLac);

		Gson gson = new Gson();
		String str = gson.toJson(tf);
		byte[] trByte = CryptosUtils.encodeAES(str, mContext);
		String trString = null;
		try {
			trString = new String(trByte, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return trString;
	}

	/**
	 * Reads the cell only when READ_PHONE_STATE is granted. GSM ids are masked to their low 16
	 * bits, while CDMA base station and network ids are kept whole. Zero, negative or absent
	 * values leave the fields at -1.
	 */
	private void getLacAndCid() {
		if (mContext != null) {
			PackageManager pm = mContext.getPackageManager();
			int permissionRequest = pm.checkPermission(Manifest.permission.READ_PHONE_STATE, mContext.getPackageName());
			if (permissionRequest == PackageManager.PERMISSION_GRANTED) {
				TelephonyManager mTelephonyMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
				CellLocation cellLocation = mTelephonyMgr.getCellLocation();
				int cid = -1;
				int lac = -1;
				if (cellLocation != null) {
					if (cellLocation instanceof GsmCellLocation) {
						try {
							GsmCellLocation mGsmCellLocation = (GsmCellLocation) cellLocation;
							if (mGsmCellLocation != null) {
								cid = mGsmCellLocation.getCid();
								if (cid > 0) {
									// Example mask: cid 0x1A2B3C becomes 0x2B3C.
									mCid = cid & 0xffff;
								}
								lac = mGsmCellLocation.getLac();
								if (lac > 0) {
									mLac = lac & 0xffff;
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (cellLocation instanceof CdmaCellLocation) {
						try {
							CdmaCellLocation mCdmaCellLocation = (CdmaCellLocation) cellLocation;
							if (mCdmaCellLocation != null) {
								cid = mCdmaCellLocation.getBaseStationId();
								if (cid > 0) {
									mCid = cid;
								}
								lac = mCdmaCellLocation.getNetworkId();
								if (lac > 0) {
									mLac = lac;
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	/**
	 * Only clears the static reference. Callers still holding the old instance keep its cached id
	 * and stop flag.
	 */
	public void destory() {
		INSTANT = null;
	}

}
