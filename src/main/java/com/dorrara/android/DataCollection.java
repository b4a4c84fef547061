/*
 * Gathers the app version code, game and player ids, build and OS details, screen size, phone and
 * Wi-Fi identifiers and sensor support into a Bundle, and posts it from a background thread.
 * collection() starts CollectionTask, whose doInBackground calls getData(). getData() in turn uses
 * the static helpers getIMEI, getUUID and getMacAddress. Those helpers fall back to empty or
 * placeholder values when the matching permission is not granted.
 */
package com.dorrara.android;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;

import java.util.UUID;

public class DataCollection {
	private Activity mActivity;
	private String mAppId;
	private String mPlayerId;
	
	public DataCollection(Activity activity,String appId,String playerId) {
		mActivity = activity;
		mAppId = appId;
		mPlayerId = playerId;
	}
	
	/**
	 * Nothing is collected or sent when the app id is null. THREAD_POOL_EXECUTOR lets this task
	 * run alongside other AsyncTasks instead of queuing behind them.
	 */
	public void collection() {
		if(mAppId != null)
			new CollectionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	public Bundle getData() {
		Bundle params = new Bundle();
		Display display = mActivity.getWindowManager().getDefaultDisplay();
		
		// If the package lookup throws, the stack trace is printed and the version is sent as "0".
		int curVersion = 0;
		try {
			curVersion = mActivity.getPackageManager().getPackageInfo(
					mActivity.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		params.putString("cur_version", curVersion + "");//值代表应用当前的版本号(versionCode)
		params.putString(DorraraBase.KEY_GAME_ID, mAppId);//值代表游戏id
		params.putString(DorraraBase.KEY_PLAYER_ID, mPlayerId);//值代表玩家id
		params.putString("platform", "1");//值代表平台。1代表Android
		params.putString("imei", getIMEI(mActivity));//值代表IMEI
		params.putString("device_brand", android.os.Build.BRAND);//设备品牌。例如htc，samsung等。
		params.putString("device_model", android.os.Build.MODEL);//值代表型号。例如G11。
		params.putString("device_cpu", android.os.Build.CPU_ABI);//值代表CPU。例如armv7。 
		params.putString("device_id", getUUID(mActivity).toString());//值代表设备号。由android_id、设备号和SIM卡序列号生成的UUID
		// Width comes first, so a 1080 by 1920 portrait screen gives "1080X1920".
		params.putString("device_resolution", display.getWidth() + "X" + display.getHeight());//值代表分辨率。例如800X600
		params.putString("device_system_version", android.os.Build.VERSION.RELEASE);//值代表设备当前的系统版本。例如4.3
		params.putString("device_mac", getMacAddress(mActivity));//值代表设备当前的MAC地址。
		
		SensorManager sm = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
		
		// A sensor counts as present when getDefaultSensor returns non-null, and the flag is sent
		// as the string "1" or "0".
		String accele = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null ? "1" : "0";
		params.putString("accelerometer", accele);//值有0和1两个。0代表设备不支持加速器，1代表支持加速计。
		
		String compass = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null ? "1" : "0";
		params.putString("compass", compass);//值有0和1两个。0代表设备不支持电子罗盘，1代表支持电子罗盘。
		return params;
	}
	
	private class CollectionTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// getData runs on the worker thread here, so its package, window and system-service
			// lookups happen off the UI thread.
			Bundle data = getData();
			// Posts every collected field to the base URL plus DEVICE_UPLOAD_URL.
			Util.openUrl(DorraraBase.getBaseUrl() + DorraraBase.DEVICE_UPLOAD_URL, Util.Method.post, data);
			return null;
		}
	}
	
	public static final UUID getUUID(Activity activity) {
		TelephonyManager tm = (TelephonyManager) activity.getBaseContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		final String tmDevice, tmSerial, androidId;
		// Without READ_PHONE_STATE the device id and SIM serial are taken as null. Concatenating
		// with "" turns a null result into the text "null", so hashCode() below never sees null.
		boolean canRead = activity.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
		tmDevice = "" + (canRead ? tm.getDeviceId() : null);
		tmSerial = "" + (canRead ? tm.getSimSerialNumber() : null);
		androidId = ""
				+ android.provider.Settings.Secure.getString(
						activity.getContentResolver(),
						android.provider.Settings.Secure.ANDROID_ID);

		// The most significant long is the hash of the ANDROID_ID text. The least significant long
		// holds the device id hash shifted into its upper 32 bits, ORed with the SIM serial hash.
		// The same three strings therefore always give the same UUID.
		return new UUID(androidId.hashCode(),
				((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
	}
	
	public static final String getMacAddress(Activity activity) {
		String macAddress = "";
		// Returns "" when the permission is missing or there is no connection info. Otherwise it
		// returns whatever WifiInfo reports.
		if (activity.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
			WifiManager wifiMgr = (WifiManager) activity
					.getSystemService(Context.WIFI_SERVICE); 
			WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
			macAddress = (wifiInfo == null) ? "" : wifiInfo.getMacAddress();
		} else {
			Log.w("dorrara", "no ACCESS_WIFI_STATE");
		}
		return macAddress;
	}
	
	public static String getIMEI(Activity activity){
		 String imei = "";
		 if (activity.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			 TelephonyManager telephonyManager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);  
			 // A null device id becomes "", so callers always get a non-null string.
			 imei = telephonyManager.getDeviceId()!=null?telephonyManager.getDeviceId():"";
		 }else{
			Util.log("dorrara", "no READ_PHONE_STATE");
		 }
		 return imei;
	 }
}
