/*
 * Acts as the single front object through which a game calls one backend: it stores a login
 * session, runs the Facebook and guest login flows, and reaches web dialogs, sharing, friends,
 * ads, payments and support email. Many flows go through an AsyncRequest or an MDialog and report
 * back through a DialogListener, and several store that listener in the shared mDialogListener
 * field, so one such flow should run at a time. Session state (player id, user type, signatures,
 * GameBall ids) lives both in fields and in a private SharedPreferences file; saveSessionValue
 * writes it and resumeSessionIfPossible reads it back and checks an RSA signature before the
 * session counts as valid. setSDKUrl must run before any request, because every endpoint is built
 * from BASE_URL or BASE_URL_SANDBOX, which start empty.
 */
package com.dorrara.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.Session.StatusCallback;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.facebook.widget.WebDialog.OnCompleteListener;
import com.dorrara.android.Util.DownloadListener;
import com.dorrara.android.Util.Method;
import com.dorrara.android.ad.GoogleAd;
import com.dorrara.android.ad.DorraraAd;
import com.dorrara.android.ad.DorraraAdListener.MAdListerer;
import com.dorrara.android.ad.DorraraAdListener.MAdLoadListener;
import com.dorrara.android.ad.MoreApp;
import com.dorrara.android.closegame.CloseGameAds;
import com.dorrara.android.cs.DorraraCsSystem;
import com.dorrara.android.language.MText;
import com.dorrara.android.login.FacebookConnect;
import com.dorrara.android.login.DorraraLoginUI;
import com.dorrara.android.payment.GooglePlayInAppBillingHelper;
import com.dorrara.android.payment.Payment;
import com.dorrara.android.payment.SMSInAppBillingHelper;
import com.dorrara.android.payment.chooser.PaymentOption;
import com.dorrara.android.payment.ui.PaymentUI;
import com.dorrara.android.push.DorraraPush;
import com.dorrara.android.push.ServerUtilities;
import com.dorrara.android.rating.RatingAlert;
import com.dorrara.android.share.ShareList;
import com.dorrara.android.share.ShareListString;
import com.dorrara.gameball.GameBallController;
import com.dorrara.gameball.GameBallController.GameBallListener;
import com.dorrara.gameball.GameBallSrc;
import com.dorrara.gameball.GameBallUser;
import com.dorrara.sdk.Dorrara;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpException;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DorraraBase {
    /**
     * Sent as the sdk_version parameter on every call that merges getBaseParams.
     */
    static final String SDK_VERSION = "3";
	/**
	 * Only written to the log when the Activity constructor runs.
	 */
	private static final String SDK_VERSION_NAME = "2.3.0";
	public static final String KEY_ACCESS_TOKEN = "access_token";
	private static final String TAG = "dorrara";

    /**
     * Reads versionCode from the package manager for this app's own package, and returns 0 if the
     * package cannot be found. authorize sends this value as version_code.
     */
    public int getVersion(){
    	int v = 0;
		try {
			v = mActivity.getPackageManager().
			        getPackageInfo(mActivity.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return v;
    }
    
	/**
	 * Tries the market: scheme first. If starting that intent throws (for example when no app
	 * handles it), it falls back to the https Play Store page for the same package id.
	 */
	public void goToPlayStore() {
        String packageName = mActivity.getPackageName();
        String url = "market://details?id=" + packageName;
        Util.log(TAG + " marketUrl", url);
        try{
        	
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            mActivity.startActivity(intent);       	
        } catch (Exception e) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            mActivity.startActivity(intent);
        	e.printStackTrace();
        }
    }
	
	/**
	 * Shows a dialog that cannot be cancelled and has only one button, so the player's only way on
	 * is to open the given update URL. initSDK calls this when the server's version_code is higher
	 * than the installed one.
	 */
	public  void showUpdate(final String url){
		new AlertDialog.Builder(mActivity)
        .setTitle("遊戲更新")
        .setMessage("\u62b1\u6b49\uff0c\u60a8\u7684\u904a\u6232\u7248\u672c\u5df2\u904e\u671f\uff0c\u8acb\u5148\u5230\u4ee5\u4e0b\u9023\u63a5\u66f4\u65b0\uff0c\u4e0d\u4fbf\u4e4b\u8655\u656c\u8acb\u613f\u8ad2\u3002")
        .setCancelable(false)
        .setPositiveButton("Update", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	Util.log(TAG + " marketUrl", url);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                mActivity.startActivity(intent);
            }
        })
        .show();
    }
	
	/**
	 * Holds a publish permission name; nothing else in this class reads it.
	 */
	private static final List<String> PERMISSIONS = Arrays.asList( "publish_actions" );
    public static final String SET_MARKET_URL = "MARKET URL";
	public static final String REF_URL = "referral/reward";
	static final String KEY_APP_ID = "app_id";
    static final String KEY_ID = "id";
	static final String KEY_APP_VERSION = "app_version";
	public static final String KEY_VERSION = "APP VERSION";
	static final String KEY_EXPIRES = "expires_in";

	public static final String SHARING_FEEDBACK_TYPE = "sharingType";


	/**
	 * Path constants are relative. Some are joined directly to getBaseUrl() (for example
	 * GAME_INIT, GUEST), while dialog, getIntertitialAd and initCloseGameAds pass theirs through
	 * getApiUrl, which puts the locale segment in front.
	 */
	public static final String VERSION_CHECK = "site/checkVersion";
	public static final String MARKET_URL = "site/marketUrl";
	public static final String DIALOG_URL = "sns/dialog";
	public static final String REFRESH_TOKEN_URL = "sns/refreshtoken";
	public static final String DIALOG_ONLY_URL = "sns/dialogOnly";
	public static final String PROFILE_URL = "sns/me";
	public static final String BACKENDFEED_URL = "sns/backendFeed";
	public static final String AUTHORIZE_URL = "sns/login";
	public static final String SERVER_URL = "sns/serverList";
	public static final String FRIENDS_URL = "sns/friendlist";
	public static final String FRIEND_URL = "sns/friends";
	public static final String AD_INTERSITIAL_URL = "ad/lrec";
	public static final String AD_EXITGAME_URL = "ad/closeGameAd";
	public static final String AD_BANNER_URL = "ad/index";
	public static final String FB_SCHEMA = "fb";
	public static final String FB_DIALOG_FEED = "feed";
	public static final String FB_DIALOG_APPREQUESTS = "apprequests";

	public static final String TWITTER_COMPLETE_URL = "tweet/complete?";
	public static final String WEIBO_COMPLETE_URL = "http://service.weibo.com/share/msuccess.php";

	/**
	 * Activity request code; handleActivityResult only routes REQUEST_CODE_GOOGLE_BILLING, 10067
	 * and 64206 explicitly.
	 */
	static final int REQUEST_CODE_AUTHORIZE = 100;
    public static final int REQUEST_CODE_GOOGLE_BILLING = 10001;

	public static final String MORE_APP_URL = "http://mobile.sdk.example/promo/index";

	public static final String LOG_EVENT_URL = "log/event";
	public static final String ACTION_RECORD = "playerAction/";
	
	public static final String KEY_ITEM_NAME_JSON = "PAYMENT_ITEM_NAME_JSON";
	public static final String KEY_JSON = "PAYMENT_JSON";
	public static final String SHAREDPREF_KEY = "DORRARA_SHAREDPREF_KEY";		//for dorrara data
	public static final String PAYMENT_SHAREDPREF_KEY = "ITEM_PAYMENT_METHOD";		//for dorrara payment data
    public static final String PAYMENTUI_SHAREDPREF_KEY = "ITEM_PAYMENTUI_METHOD";		//for dorrara payment data

	/**
	 * Login modes accepted by login(): FB_LOGIN and GUEST_LOGIN only act when no valid session
	 * exists, while FB_BIND needs an existing player id.
	 */
	static final int FB_LOGIN = 1;
	static final int GUEST_LOGIN = 2;
	static final int FB_BIND = 3;
	/**
	 * Equals 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; isPaymentInfoSharePrefSet treats cached
	 * payment JSON as fresh for this long after its receive_ts.
	 */
	private static final long jsonExpireInterval = 1 * 1000 * 60 * 60 * 24;
	
    public static final String DEVICE_UPLOAD_URL = "devices/upload";
	public static final String ORDER_RECORD_URL = "orders/record";
	/**
	 * These stay empty until setSDKUrl runs; getBaseUrl picks one of the two by the static sandBox
	 * flag.
	 */
	public static String BASE_URL_SANDBOX = "";
	public static String BASE_URL = "";
	public static String REFERRER = "";

	static final String KEY_SNS_TYPE = "sns_type";
    static final String KEY_DIALOG_TYPE = "dialog_type";
    static final String KEY_SIG = "sig";
    static final String KEY_PLAYER_ID = "player_id";
    public static final String KEY_USER_TYPE = "user_type";
    static final String KEY_REFRESH_TOKEN = "refresh_token";
	public static final String REDIRECT_URL = "http://sdk.example/callback";
	public static final String GAME_INIT = "sdk/gameInit";
	static final String	KEY_GAME_ID = "game_id";
	static final String	KEY_PLAYER_SIG = "signature";
	static final String	KEY_SDK_VERSION = "sdk_version";
	static final String KEY_CLEAR_COOKIE = "clear_cookie";
	static final String KEY_LOGIN_TYPE = "login_type";
    static final String KEY_FB_ID = "facebook_id";
    static final String KEY_FB_NAME = "facebook_name";
	static final String KEY_FB_PICTURE = "facebook_picture";

	/**
	 * Values stored under KEY_USER_TYPE. isGuest compares against "0", and the bind and
	 * dialog-routing checks compare against "2".
	 */
	static final String USER_TYPE_GUEST = "0";
	static final String USER_TYPE_NO_SNS = "1";
	static final String USER_TYPE_FB = "2";
	static final String USER_TYPE_OTHER_SNS = "3";

	public static final String CALLBACK = "login/logFacebook";
	public static final String BIND = "login/bindFacebook";    
	public static final String GUEST = "login/logGuest";
	public static final String SETTINGS_URL = "account/setting";
	static final String KEY_GAMEBALL_ID = "gameball_id";
	static final String KEY_GAMEBALL_SIGN = "gameball_sign";
	public static final String FB_FRIENDS_PLAYER_ID = "sdk/fbFriendsPlayerId";
	public static final String GAME_FB_SHARE_CONTENT = "sdk/fbShareContent";
	
	static final String KEY_FB_FRIENDS_DATA = "fb_friends_data";
	
	/**
	 * Static, so it is shared by every instance. initCloseGameAds must set it before
	 * exitDialogShow is called, or that call has no dialog to show.
	 */
	private static CloseGameAds exitGameDialog = null;
	private PaymentOption paymentDialog;
	/**
	 * Button ids and image resources given to GameBallSrc; setgameballConfig fills them, and
	 * initSDK only uses them when gameballEnable is true.
	 */
	private ArrayList<Integer> gameballBtnIds;
	private ArrayList<Integer> gameballImgIds;
	private String gameballAppId;
	/**
	 * Identity and signature of the GameBall user; they come from a login response or from
	 * preferences, and showGameBall needs both of them.
	 */
	private String mGameBallId;
	private String mGameBallSign;
	/**
	 * Static flags: sandBox picks the base URL and ad keys, and paymentSandBox picks the payment
	 * host; setSandBox sets both of them.
	 */
	private static boolean sandBox = false;
	public static boolean paymentSandBox = false;
	/**
	 * mFbAvator holds the URL that is requested to get the profile picture JSON, and it is
	 * persisted under KEY_FB_PICTURE. mFbAvatorUrl caches the image URL parsed from that JSON for
	 * the current process only.
	 */
	public String  mFbAvator,mFbAvatorUrl,mFbName;
    /**
     * Non-null only while a Facebook login started by FacebookTask is in progress;
     * handleActivityResult uses that to decide where to send request code 64206.
     */
    private FacebookConnect mFacebookConnect = null;
	private Activity mActivity;
	/**
	 * Set only by the Service constructor. getSharedPref falls back to it when there is no
	 * Activity.
	 */
	private Service mService;
	private String	mAppId;
    private String  mAppKey;
    private String  mSecretKey;
    private String mPlayerId;
    private DorraraAd initInterstitialAd;
	private String mId;
    private String mUserType;
    private DorraraLoginUI loginUI;
	private String mSig;
	private String mLocale;
    /**
     * Shared listener that many flows overwrite before they start; callbacks in inner classes read
     * it later, so starting a second flow before the first ends sends the first flow's result to
     * the second listener.
     */
    private DialogListener mDialogListener;
    private SharedPreferences mPrefs;
	/**
	 * Endpoint used by ServerTask and facebookdata. login and facebookdata set it to the login or
	 * bind path before they send anything.
	 */
	private String mLoginUrl;
	private boolean gameballEnable;
    private String mAppVersion;
	private String gameballHomeUrl; 
	private String gameballCsUrl;
	private GoogleAd googleAd;
	/**
	 * Base64 X.509 RSA public key used in resumeSessionIfPossible to verify the stored player
	 * signature.
	 */
	private String mPublicKey;
	private GooglePlayInAppBillingHelper mGooglePlayInAppBillingHelper;
    private SMSInAppBillingHelper mSMSInAppBillingHelper;
    private String mPlayerSig;
    private GameBallController mGameBall = null;
	/**
	 * Separate from mPublicKey; this class only stores it and returns it through the getter and
	 * setter.
	 */
	private String mBase64PublicKey;
	private OnPaymentItemInfoLoadedListener mOnPaymentItemInfoLoadedListener;
    
    /**
     * Calls System.exit(0), so an instance made without arguments ends the process. Only the
     * constructors that take arguments produce a working object.
     */
    public DorraraBase() {
    	System.exit(0);
    	
	}
    
    public DorraraBase(Activity activity, String appId, String appKey, String secretKey, String publicKey) {
		this(activity, appId, appKey, secretKey, publicKey, Locale.getDefault());
	}
    
	/**
	 * Leaves appVersion null.
	 */
	public DorraraBase(Activity activity, String appId, String appKey, String secretKey, String publicKey, Locale local) {
    	this(activity, appId, appKey, secretKey, publicKey, local, null);
    }
	
	/**
	 * Builds a headless instance for a Service. Only the service, app id and app key are set, so
	 * methods that use mActivity or mLocale do not apply to it.
	 */
	public DorraraBase(Service service, String appId, String appKey) {
		mService = service;
		mAppId = appId;
		mAppKey = appKey;
    }
	
	/**
	 * Besides storing the credentials, it forces the given locale onto the Activity's resource
	 * configuration and onto MText, so later resource lookups and MText strings follow that locale
	 * rather than the device's.
	 */
	public DorraraBase(Activity activity, String appId, String appKey, String secretKey, String publicKey, Locale local, String appVersion) {
		mActivity = activity;
		mAppId = appId;
		mAppKey = appKey;
		mSecretKey = secretKey;
		mLocale = local.toString();
        mAppVersion = appVersion;
        mPublicKey = publicKey;
        
        Util.log(TAG, "Dorrara " + SDK_VERSION_NAME);
        Configuration c = new Configuration(mActivity.getResources().getConfiguration());
		c.locale = local;
		mActivity.getResources().updateConfiguration(c, mActivity.getResources().getDisplayMetrics()); 
		MText.setLocaleStr(mLocale);
	}

	/**
	 * Must run before initSDK with enable true for the GameBall to appear, because initSDK checks
	 * gameballEnable together with the server's gameball_enable flag.
	 */
	public void setgameballConfig(String appId, ArrayList<Integer> buttonIds, ArrayList<Integer> imageIds, boolean enable) {
		gameballAppId = appId;
		// fall back to the default buttons and icons when none are given
		gameballBtnIds = buttonIds == null
				? new ArrayList<Integer>(Arrays.asList(10, 21, 30, 40)) : buttonIds;
		gameballImgIds = imageIds == null
				? new ArrayList<Integer>(Arrays.asList(R.drawable.gameballhome, R.drawable.gameballservice,
						R.drawable.gameballtask, R.drawable.gameballreward)) : imageIds;
		gameballEnable = enable;
	}

	/**
	 * Only shows the ball when the controller exists and the GameBall id, app id and signature are
	 * all known. It is called after init, after a verified resume and after each saved login, so
	 * whichever of these comes last with full data shows the ball.
	 */
	private void showGameBall() {
		if (mGameBall != null && mGameBallId != null && gameballAppId != null && mGameBallSign != null) {
			mGameBall.setGbuser(new GameBallUser(mGameBallId, gameballAppId, mGameBallSign));
			mGameBall.showBall();
		}
	}

	private void hideGameBall() {
		if (mGameBall != null) {
			mGameBall.hideBall();
		}
	}
	
	/**
	 * Static and shared by all instances; call it before any network method, since every endpoint
	 * is built from these bases.
	 */
	public static void setSDKUrl(String sandboxUrl, String liveUrl, String referrerUrl){
		BASE_URL = liveUrl;
		BASE_URL_SANDBOX = sandboxUrl;
		REFERRER = referrerUrl;
	}
    
    /**
     * Resumes any stored session first so that getPlayerId() already holds the player id when
     * DataCollection builds the request. It then sends device data, locale and "android" to
     * GAME_INIT, and reads the response JSON for GameBall settings, a forced update and a pop-up
     * ad.
     */
    public void initSDK() {
    	resumeSessionIfPossible();
    	Bundle params = new DataCollection(mActivity, getAppId(), getPlayerId()).getData();
        params.putString("locale", mLocale);
        params.putString("device_system", "android");
    	
        //ad
        if (Dorrara.googleAdEnable) {
        	googleAd = new GoogleAd(this);
        }
        
    	new AsyncRequest(getBaseUrl() + GAME_INIT, Method.get, params){
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                if (result != null) {
                    try {
                        JSONObject data = new JSONObject(result);
                        // Everything below runs only when the server says error is false. A
                        // JSONException anywhere in this outer block skips the remaining steps.
                        if (!data.getBoolean("error")) {
                            if(data.getBoolean("gameball_enable") && gameballEnable){
                            	Bundle gballInfo = new Bundle();
                            	// Optional gameball_data keys are copied one by one; note that
                            	// message_link is stored under the Bundle key messageLink. A
                            	// failure here is caught locally, so the GameBall still starts
                            	// with whatever keys were copied.
                            	if (!data.isNull("gameball_data")) {
									try {
										JSONObject gballData = data.getJSONObject("gameball_data");
										if (!gballData.isNull("message")) {
											gballInfo.putString("message", gballData.getString("message"));
										}
										if (!gballData.isNull("message_link")) {
											gballInfo.putString("messageLink", gballData.getString("message_link"));
										}
										if (!gballData.isNull("home_link")) {
											gballInfo.putString("home_link", gballData.getString("home_link"));
										}
										if (!gballData.isNull("log_enable")) {
											GameBallController.logEnable = gballData.getBoolean("log_enable");
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
                            	GameBallController.customData = mAppId;
                            	// The controller is created once per instance; a repeated initSDK
                            	// reuses it and only replaces its listener.
                            	if (mGameBall == null) {
									mGameBall = new GameBallController(mActivity, new GameBallSrc(gameballImgIds, gameballBtnIds, gballInfo));
								}
                                mGameBall.setListener(new GameBallListener() {
                                    @Override
                                    public void onGameBallButtonClick(int buttonId) {
                                        switch (buttonId) {
                                            // Button id 21 is the second default button id set in
                                            // setgameballConfig. Other ids fall through with no
                                            // action here.
                                            case 21:
                                                GameBallController.recordAction("CsEmail");
                                                sendCsEmail("");
                                            	break;
											default :
                                        	break;
                                        }
                                    }
                                });
                                showGameBall();
                            }
                            // Dialog update
                            if (!data.isNull("version_code") && !data.isNull("update_url")) {
                                int versionCode = data.getInt("version_code");
                                int curVersion = 0;
                                try {
                                	curVersion = mActivity.getPackageManager().
                    				        getPackageInfo(mActivity.getPackageName(), 0).versionCode;
                                	if (versionCode > curVersion) {
                                        showUpdate(data.getString("update_url"));
                                    }
                				} catch (Exception e) {
                					e.printStackTrace();
                				}
                                
                            }
                            // The ad object needs integer id and type; popUpAd then creates a
                            // fresh DorraraAd and shows it.
                            if (!data.isNull("ad")) {
                                try {

                                    JSONObject adData = data.getJSONObject("ad");
                                    int adId = adData.getInt("id");
                                    int adType = adData.getInt("type");
                                    popUpAd(adId, adType);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        
    }
    
	
	/**
	 * Static helper: it sets both the configuration and the JVM default locale, then updates the
	 * base context's resources. The context must be a ContextWrapper or the cast throws.
	 */
	public static void onConfigurationChanged(Configuration newConfig, Context context, Locale locale) {
		newConfig.locale = locale;
        Locale.setDefault(locale);
        ((ContextWrapper) context).getBaseContext().getResources().updateConfiguration(newConfig, ((ContextWrapper) context).getBaseContext().getResources().getDisplayMetrics());

    }
    
    /**
     * Restores the session from preferences step by step and returns false at the first key that
     * is missing. The setters run as it goes, so fields can be partly filled even when it returns
     * false. It returns true only when the RSA SHA1 signature over the player id's bytes verifies
     * against the stored player_sig. Because isSessionValid simply calls this method, every
     * validity check repeats the whole process, including its dialogs.
     */
    public boolean resumeSessionIfPossible() {
        Util.log(TAG, "Dorrara resumeSessionIfPossible");
    	mPrefs = getSharedPref();
    	String playerId = null;
    	String user_type = null;
    	String sig = null;
    	String playerSig = null;
        if (mPrefs != null) {
        	playerId = mPrefs.getString(KEY_PLAYER_ID, null);
        	if (playerId == null) {
                return false;
            }
        	setPlayerId(playerId);
        	
        	user_type = mPrefs.getString(KEY_USER_TYPE, null);
        	if (user_type == null) {
                return false;
            }
        	setUserType(user_type);
        	
            // For Facebook users the cached Facebook session must reopen. If it does not, the
            // player sees a forced logout dialog and the method returns false before the signature
            // is checked.
            if(user_type.equals(USER_TYPE_FB)){
            	Log.e("facebook session", "Dorrara resumeSessionIfPossible resume");
            	Session session = Session.openActiveSessionFromCache(mActivity);
            	Log.e("facebook session", "Session Expiration "+ (session != null ? session.getExpirationDate() : null));
            	if (session!=null && session.isOpened()) {
            		Log.e("facebook session", "openActiveSessionFromCache opened");
            	    Session.setActiveSession(session);
            	} 
            	else{
            		logoutWithError("Facebook Account Expired. Please login again");
            		return false;
            	}
            }
        	
        	sig = mPrefs.getString(KEY_SIG, null);
        	if (sig == null) {
                return false;
            }
        	setSig(sig);
        	
            // GameBall id and signature are optional; a missing value leaves the current field
            // unchanged rather than clearing it.
            String gameballId = mPrefs.getString(KEY_GAMEBALL_ID, null);
            if (gameballId != null) {
            	mGameBallId = gameballId;
            }
            String gameballSign = mPrefs.getString(KEY_GAMEBALL_SIGN, null);
            if (gameballSign != null) {
            	mGameBallSign = gameballSign;
            }
            mFbName = mPrefs.getString(KEY_FB_NAME, null);
            mFbAvator = mPrefs.getString(KEY_FB_PICTURE, null);
        	
        	
        	playerSig = mPrefs.getString(KEY_PLAYER_SIG, null);
        	if (playerSig == null) {
        		return false;
        	}
        	setPlayerSig(playerSig);
        	Log.i(TAG, "ready to verify");
        	// verify the stored player id against its signature
        	try {
        		KeyFactory keyFactory = KeyFactory.getInstance("RSA"); 
        		// Base64 flag 0 is Base64.DEFAULT. Any failure to decode the key or signature, or
        		// to set up the verifier, lands in the catch below, which logs and falls through
        		// to return false.
        		PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(Base64.decode(mPublicKey, 0)));
        		Signature signer = Signature.getInstance("SHA1withRSA");
        		signer.initVerify(publicKey);
        		signer.update(playerId.getBytes());
        		boolean isPlayer = signer.verify(Base64.decode(playerSig, 0));

        		if(isPlayer){
        			showGameBall();
        			Log.i("dorraraVerify", "True!!!");
        			return true;
        		}
        		else{
        			// A signature that parses but does not match shows a forced logout dialog; the
        			// stored data is only cleared when the player confirms.
        			logoutWithError("Error in data, login again");
        			return false;
        		}
        		
        	} catch (Exception e) {
        		e.printStackTrace();
        		Util.log(TAG, "Dorrara resumeSession done"
        				+ " {'player_id'=" + mPlayerId
        				+ ", 'user_type'=" + mUserType
        				+ "'player_sig' = " + playerSig
        				+ "}");
        	}
        }
        return false;
	}
	
	/**
	 * Sends the signed login or bind parameters to mLoginUrl, which must already be set, while a
	 * modal spinner is shown. A null response shows a network error. Otherwise the response is
	 * decoded with the app key; error "true" shows the server message, and any other value saves
	 * the session, fetches the avatar URL and then calls onComplete.
	 */
	public void ServerTask(Bundle sigParams, final DialogListener listener) {
		mDialogListener = listener;
		new AsyncRequest(mLoginUrl, Method.get, sigParams){
            ProgressDialog progDialog = new ProgressDialog(mActivity);
             
            @Override
            protected void onPreExecute(){
                progDialog.setMessage("Please Wait...");
                progDialog.setIndeterminate(false);
                progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progDialog.setCancelable(false);
                progDialog.show();
            }
             
            @Override
            protected void onPostExecute(String response){
                progDialog.dismiss();
                if(response == null) {
                    new AlertDialog.Builder(mActivity)
                    .setTitle("Internet Error")
                    .setMessage(MText.getText("Please check your internet status."))
                    .setCancelable(false)
                    .setPositiveButton(MText.getText("Confirm"), null)
                    .show();
                    
                } else {
                	Bundle params = Util.decodeSignedRequest(response, mAppKey);
                	// getString("error") must be non-null here, since it is logged and then
                	// compared; the decoded response is expected to always carry that key.
                	Log.i("NativeMemorki", params.getString("error"));
                	if(params.getString("error").equals("true")){
                		AlertDialog.Builder errorDialog = new AlertDialog.Builder(mActivity);
                		errorDialog.setTitle(MText.getText("Error"))
                			.setMessage(MText.getText(params.getString("error_msg")))
                			.setCancelable(false)
                			.setPositiveButton(MText.getText("Confirm"), null)
                			.show();
                	}
                	else{
                		// Adds the name to the result bundle only; saveSessionValue persists
                		// mFbName from the field, not from this bundle.
                		params.putString(KEY_FB_NAME, mFbName);
                        saveSessionValue(params);
                        getFbAvatorUrl(new FbAvatorListener() {
                            @Override
                            public void onFinished(String url) {
                                params.putString(KEY_FB_PICTURE, url);

                                // Reaches the listener only after the avatar lookup finishes,
                                // which always calls back once, with a null URL on failure.
                                mDialogListener.onComplete(params);
                            }
                        });

                	}
                	   
              }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
	}
	
	/**
	 * Starts a FacebookConnect login. When it succeeds, the Facebook profile and access token plus
	 * device ids are signed with the app key into login_sig and passed to ServerTask. The current
	 * mDialogListener, set by the caller, receives the final result. mFacebookConnect is cleared
	 * on each outcome so activity results go back to the active Session.
	 */
	public void FacebookTask(int login_type) {
	    Log.i("Facebook", "FacebookTask"+ login_type);
		mFacebookConnect = new FacebookConnect(mActivity, this, new DialogListener() {
            @Override
            public void onComplete(Bundle values) {
            	Bundle params = new Bundle();
            	params.putString(KEY_FB_ID, values.getString(KEY_FB_ID));
            	params.putString("name", values.getString("name"));
            	params.putString("email", values.getString("email"));
            	params.putString("gender", values.getString("gender"));
            	params.putString("birthday", values.getString("birthday"));
            	
            	params.putString(KEY_ACCESS_TOKEN, values.getString(KEY_ACCESS_TOKEN));
            	// Location and hometown are optional and are only added when Facebook returned
            	// them.
            	if(values.getString("user_location")!=null){
            	params.putString("user_location", values.getString("user_location"));
            	}
            	if(values.getString("hometown")!=null){
            		params.putString("hometown", values.getString("hometown"));
            	}
            	Bundle sigParams = new Bundle();
            	params.putString("device_id", DataCollection.getUUID(mActivity).toString());
                params.putString("device_mac", DataCollection.getMacAddress(mActivity));
                params.putString("device_imei", DataCollection.getIMEI(mActivity));
            	sigParams.putString(KEY_GAME_ID, mAppId);
            	sigParams.putString(KEY_PLAYER_ID, mPlayerId);
            	sigParams.putString("login_sig", Util.generateSignedRequest(params, mAppKey));
            	
            	ServerTask(sigParams, mDialogListener);
            	
                mFacebookConnect = null;
            }

            @Override
            public void onError(DorraraError e) {
                Util.log(TAG, "Dorrara authorize: login failed: " + e.getErrorType());
                mDialogListener.onError(e);
                mFacebookConnect = null;
            }

            @Override
            public void onCancel() {
                Util.log(TAG, "Dorrara authorize: login canceled");
                mDialogListener.onCancel();
                mFacebookConnect = null;
            }
        });
	}
    
    public void loginDialog(DialogListener loginListener, DialogListener logoutListener) {
    	loginDialog(loginListener, logoutListener, null, false);
    }
    
    public void loginDialog(DialogListener loginListener, DialogListener logoutListener, Rect uiRect) {
    	loginDialog(loginListener, logoutListener, uiRect, false);
    }
    
    /**
     * The login UI is built on the calling thread but shown on the UI thread.
     */
    public void loginDialog(DialogListener loginListener, DialogListener logoutListener, Rect uiRect, boolean isReCenter) {
        loginUI = new DorraraLoginUI(mActivity, this, loginListener, logoutListener, uiRect, isReCenter);
    	
    	mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	loginUI.showLoginDialog();
            }
        });
        
	}

	
	/**
	 * Cookies are cleared first in every mode. FB_BIND needs a logged-in player whose type is not
	 * Facebook; otherwise it shows an already-bound notice, and nothing happens when mPlayerId is
	 * null. FB_LOGIN and GUEST_LOGIN only run when no valid session exists. With a valid session,
	 * the stored values plus the avatar URL are returned directly.
	 */
	public void login(final int login_type, final DialogListener listener) {
		Util.clearCookies(mActivity);
		mDialogListener = listener;
		
		if(login_type == FB_BIND){
			if(mPlayerId!=null){
				// mUserType is parsed as an integer, so with a player id present it must hold one
				// of the numeric user type strings.
				int type = Integer.parseInt(mUserType);
                if (type != Integer.parseInt(USER_TYPE_FB)) {
                    FacebookConnect.fbLogout();
					mLoginUrl = getBaseUrl()+BIND;
					DialogListener bindListener = new DialogListener() {
                        // The old GameBall user is captured when the bind listener is created,
                        // before ServerTask saves the new ids. On completion a new user built from
                        // the updated fields is bound to it, linking the two.
                        private GameBallUser oldUser = new GameBallUser(mGameBallId, gameballAppId, mGameBallSign);
						@Override
						public void onComplete(Bundle values) {
							if (mGameBall != null) {
								GameBallUser newUser = new GameBallUser(mGameBallId, gameballAppId, mGameBallSign);
								oldUser.bindUser(newUser);
							}

							listener.onComplete(values);
						}

						@Override
						public void onError(DorraraError e) {
							listener.onError(e);
						}

						@Override
						public void onCancel() {
							listener.onCancel();
						}
					};
					mDialogListener = bindListener;
					FacebookTask(FB_BIND);


                } else {
                	AlertDialog.Builder confirm = new AlertDialog.Builder(mActivity);
                	confirm.setTitle(MText.getText("Facebook Already Bound"))
                    .setMessage(mPlayerId + MText.getText("Has already be bound with a facebook account."))
                    .setCancelable(false)
                    .setPositiveButton(MText.getText("Confirm"), null)
                    .show();
                }
			}
			
		}
		else if (!isSessionValid()) {
			
			if (login_type == FB_LOGIN) {
				// Signs out any Facebook session first so the login starts fresh.
				FacebookConnect.fbLogout();
				mLoginUrl = getBaseUrl()+CALLBACK;
				FacebookTask(FB_LOGIN);
			}
			else if (login_type == GUEST_LOGIN) {
            	// A guest login has no Facebook data; only device ids are signed into login_sig
            	// and sent along with the game id.
            	Bundle sigParams = new Bundle();
            	Bundle params = new Bundle();
				sigParams.putString(KEY_GAME_ID, mAppId);
				params.putString("device_id", DataCollection.getUUID(mActivity).toString());
                params.putString("device_mac", DataCollection.getMacAddress(mActivity));
                params.putString("device_imei", DataCollection.getIMEI(mActivity));
				sigParams.putString("login_sig", Util.generateSignedRequest(params, mAppKey));
				try {
					new AsyncRequest(getBaseUrl() + GUEST, Method.get, sigParams){
						ProgressDialog progDialog = new ProgressDialog(mActivity);
						 
			            @Override
			            protected void onPreExecute(){
			                progDialog.setMessage(MText.getText("Please Wait..."));
			                progDialog.setIndeterminate(false);
			                progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			                progDialog.setCancelable(true);
			                progDialog.show();
			            }
			             
			            @Override
			            protected void onPostExecute(String request){
			                progDialog.dismiss();
			                if(request == null){
			                	AlertDialog.Builder confirm = new AlertDialog.Builder(mActivity);
			                	confirm.setTitle(MText.getText("Internet Error"))
		                    .setMessage(MText.getText("Please check your internet status."))
		                    .setCancelable(false)
		                    .setPositiveButton(MText.getText("Confirm"), null)
		                    .show();
		                } else {
                            Bundle params = Util.decodeSignedRequest(request, mAppKey);
		                	
		                	// Same decoding rule as ServerTask: error "true" shows the server's
		                	// message and nothing is saved.
		                	if(params.getString("error").equals("true")){
		                		AlertDialog.Builder errorDialog = new AlertDialog.Builder(mActivity);
		                		errorDialog.setTitle(MText.getText("Error"))
		                			.setMessage(MText.getText(params.getString("error_msg")))
		                			.setCancelable(false)
		                			.setPositiveButton(MText.getText("Confirm"), null)
		                			.show();
		                	}
		                	else{
                                saveSessionValue(params);
                                mDialogListener.onComplete(params);
		                	}
		                }
						 
			            }
			        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		        } catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		}
		else { //already valid
			//login info in sharedpref
            final Bundle values = getSessionValue();

            getFbAvatorUrl(new FbAvatorListener() {
                @Override
                public void onFinished(String url) {
                    values.putString(KEY_FB_PICTURE, url);
                    mDialogListener.onComplete(values);
                }
            });

		}
	}
    
    /**
     * Returns the cached image URL when one exists; otherwise it requests mFbAvator and expects
     * JSON such as {"data":{"url":"..."}}. The listener is called exactly once: with the URL on
     * success, or with null if the request fails or the JSON lacks those keys.
     */
    public void getFbAvatorUrl(final FbAvatorListener listener) {
        if (mFbAvatorUrl == null) {
            new AsyncRequest(mFbAvator, Method.get, new Bundle(), 2000, 2000){
                ProgressDialog progDialog = new ProgressDialog(mActivity);

                @Override
                protected void onPreExecute(){
                    progDialog.setMessage("Please Wait...");
                    progDialog.setIndeterminate(false);
                    progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progDialog.setCancelable(false);
                    progDialog.show();
                }

                @Override
                protected void onPostExecute(String result){
                    progDialog.dismiss();
                    if(result != null){
                        try {
                            JSONObject data = new JSONObject(result);
                            String avatorUrl = data.getJSONObject("data").getString("url");
                            mFbAvatorUrl = avatorUrl;
                            listener.onFinished(avatorUrl);
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    listener.onFinished(null);

                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else {
            listener.onFinished(mFbAvatorUrl);
        }
    }
	
	public void payStart(final DialogListener listener){
		payStart(listener, null, null);
	}
	
	public void payStart(final DialogListener listener, final String customProduct){
		payStart(listener, customProduct, null);
	}
	
	/**
	 * Opens the payment chooser for the current player; the product and data arguments may be
	 * null.
	 */
	public void payStart(final DialogListener listener, final String customProduct, final String customData){
		
		paymentDialog = new PaymentOption(mActivity, this, mPlayerId, listener, customProduct, customData);
		paymentDialog.showDialog();
		
	}
    
    /**
     * Server step of login or bind without FacebookConnect: the caller supplies the already
     * collected Facebook data, which is signed and sent. Any login_type other than FB_LOGIN uses
     * the bind endpoint. Server errors go to onError with type "login" instead of being shown in a
     * dialog.
     */
    public void facebookdata(int login_type, Bundle bundle, DialogListener listener) {
    	mDialogListener = listener;
    	if(login_type == FB_LOGIN){
    		mLoginUrl = getBaseUrl()+CALLBACK;
    	}
    	else{
    		mLoginUrl = getBaseUrl()+BIND;
    	}
        Bundle sigParams = new Bundle();
        sigParams.putString(KEY_GAME_ID, mAppId);
        sigParams.putString(KEY_PLAYER_ID, getPlayerId());
        sigParams.putString("login_sig", Util.generateSignedRequest(bundle, mAppKey));
        new AsyncRequest(mLoginUrl, Method.get, sigParams){
            @Override
            protected void onPostExecute(String request){
                Bundle params = Util.decodeSignedRequest(request, mAppKey);
                if ("true".equals(params.getString("error"))) {
                    mDialogListener.onError(new DorraraError(params.getString("error_msg"), "login"));
                    return;
                }
                saveSessionValue(params);
                mDialogListener.onComplete(params);
            }
             
        }.execute();
        
    }

    /**
     * Makes sure an active Facebook session exists. If it is already open, the request dialog
     * opens at once; otherwise a fresh session is opened for read with the profile, email and
     * friends permissions, and the dialog opens from the status callback.
     */
    public void requestDialog(final String message, final DialogListener listener) {
    	
    	Session session = Session.getActiveSession();
        if (session == null) {
        	Log.i("SESSION", "NULL");
        	session = new Session.Builder(mActivity).build();
            Session.setActiveSession(session);
        }
        if (session != null) {

            if (session.isOpened()) {
            	requestFriend(message, listener, null);
            }
            
            else{
            	session = new Session.Builder(mActivity).build();
                Session.setActiveSession(session);
            	session.openForRead(new Session.OpenRequest(mActivity)
                .setPermissions(Arrays.asList("public_profile", "email", "user_friends"))
                .setCallback(new StatusCallback() {
    				@Override
    				public void call(Session session, SessionState state,
    						Exception exception) {
    					Session.setActiveSession(session);
    					// Passes this callback on so requestFriend can detach it after the dialog
    					// shows; requestFriend does nothing until the session is open.
    					requestFriend(message, listener, this);
    				}
            	}));
            }
        }
    }
    
    /**
     * Shows the Facebook requests dialog only when the active session is open, then removes the
     * given callback so later session state changes do not open it again. The result goes to
     * mDialogListener, while errors and cancels only show a toast.
     */
    private void requestFriend(final String message, final DialogListener listener, final StatusCallback callback){
    	mDialogListener = listener;
    	Bundle params = new Bundle();
        params.putString("message", message);	
    	if (Session.getActiveSession().isOpened()) {
    		 WebDialog requestsDialog = (
    				 new WebDialog.RequestsDialogBuilder(mActivity,
                      Session.getActiveSession(),
                     params))
                     .setOnCompleteListener(new OnCompleteListener() {

                         @Override
                         public void onComplete(Bundle values,
                             FacebookException error) {
                             if (error != null) {
                                 if (error instanceof FacebookOperationCanceledException) {
                                     Toast.makeText(mActivity, 
                                         "Request cancelled", 
                                         Toast.LENGTH_SHORT).show();
                                 } else {
                                     Toast.makeText(mActivity, 
                                         "Network Error", 
                                         Toast.LENGTH_SHORT).show();
                                 }
                             } else {
                                 final String requestId = values.getString("request");
                                 if (requestId != null) {
                                     ArrayList<String> array = new ArrayList<String>();
                                     // Collects recipients from keys to[0], to[1], … until the
                                     // first missing index. For example, with to[0] and to[1]
                                     // present, request_ids has two ids and count is 2.
                                     for (int i = 0; values.containsKey("to[" + i + "]"); i++) {
                                         String toElement = values.getString("to[" + i + "]");
                                         array.add(toElement);
                                     }
                                     Util.log("requestReturn", array.toString());
                                     Util.log("requestReturn", String.valueOf(array.size()));
                                     Bundle requestData = new Bundle();
                                     requestData.putStringArrayList("request_ids", array);
                                     requestData.putInt("count", array.size());
                                     mDialogListener.onComplete(requestData);
                                	 
                                 } else {
                                     Toast.makeText(mActivity, 
                                         "Request cancelled", 
                                         Toast.LENGTH_SHORT).show();
                                 }
                             }   
                         }
                     }).build();
    		 	requestsDialog.show();
    		 	Session.getActiveSession().removeCallback(callback);
    		 	
    	 }
    }

    /**
     * Fails at once for a guest or with no open Facebook session. Otherwise it loads up to 100
     * friends from the Graph API and maps them to player ids, using a cached id set when it covers
     * every friend and asking the server otherwise.
     */
    public void getFacebookFriends(final FbFriendsListener listener) {
        Session activeSession = Session.getActiveSession();
        if (activeSession == null || !activeSession.getState().isOpened() || isGuest()) {
            listener.onFailed();
            return;
        }

        Request friendRequest = Request.newMyFriendsRequest(activeSession, new Request.GraphUserListCallback() {
            @Override
            public void onCompleted(List<GraphUser> users, Response response) {
                if (users != null) {
                    SharedPreferences sharedPref = getSharedPref();
                    // Each cache entry has the form facebookId_playerId. Splitting with limit 2
                    // keeps any later underscores in the player id: "123_p_9" gives facebook id
                    // "123" and player id "p_9".
                    Set<String> cachedFriends = sharedPref.getStringSet(KEY_FB_FRIENDS_DATA, null);
                    //Facebook id and GraphUser pair
                    Map<String, GraphUser> fbFriendsData = new HashMap<String, GraphUser>();
                    ArrayList<FbFriend> friends = new ArrayList<FbFriend>();
                    boolean cacheOk = true;
                    for (GraphUser friend : users) {
                        fbFriendsData.put(friend.getId(), friend);
                    }
                    if (cachedFriends != null) {
                        //Facebook id and player id pair
                        Map<String, String> cachedFriendsMap = new HashMap<String, String>();
                        for (String s : cachedFriends) {
                            String[] cachedFri = s.split("_", 2);
                            FbFriend friend = getFriendByFbId(cachedFri[1], cachedFri[0], fbFriendsData);
                            if (friend != null) {
                                friends.add(friend);
                            }
                            cachedFriendsMap.put(cachedFri[0], cachedFri[1]);
                        }

                        // The cache is only trusted when every Facebook friend matched a cached
                        // entry. Any difference, such as a new friend, triggers a server lookup,
                        // and in that case the listener is not called from the cache.
                        if (friends.size() != fbFriendsData.size()) {
                            cacheOk = false;
                        } else {
                            listener.onCompleted(friends);
                        }
                    } else {
                        cacheOk = false;
                    }

                    if (!cacheOk) {
                        // Sends every friend's Facebook id as a JSON array. The server answers
                        // with a list of objects holding facebook_id and player_id, which replaces
                        // the cached set.
                        JSONArray friendsSetJson = new JSONArray(fbFriendsData.keySet());
                        Bundle params = new Bundle();
                        params.putString(KEY_GAME_ID, mAppId);
                        params.putString("friends_id", friendsSetJson.toString());
                        new AsyncRequest(getBaseUrl() + FB_FRIENDS_PLAYER_ID, Method.get, params) {
                            @Override
                            protected void onPostExecute(String result) {
                                super.onPostExecute(result);

                                if (result != null) {
                                    try {
                                        JSONArray requestListJson = new JSONArray(result);
                                        ArrayList<FbFriend> friends = new ArrayList<FbFriend>();
                                        Set<String> cacheFriends = new HashSet<String>();
                                        for (int i = 0; i < requestListJson.length(); i++) {
                                            String fbId = requestListJson.getJSONObject(i).getString(KEY_FB_ID);
                                            String pId = requestListJson.getJSONObject(i).getString(KEY_PLAYER_ID);
                                            cacheFriends.add(fbId + "_" + pId);
                                            FbFriend friend = getFriendByFbId(pId, fbId, fbFriendsData);
                                            if (friend != null) {
                                                friends.add(friend);
                                            }
                                        }
                                        SharedPreferences sharedPref = getSharedPref();
                                        sharedPref.edit().putStringSet(KEY_FB_FRIENDS_DATA, cacheFriends).commit();
                                        listener.onCompleted(friends);
                                        return;
                                    } catch (JSONException e) {
                                        listener.onFailed();
                                        e.printStackTrace();
                                    }
                                } else {
                                    listener.onFailed();
                                }
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                } else {
                    listener.onFailed();
                }
            }
        });

        // These parameters set the fields and page size of the friends request built above;
        // picture is needed by getFriendByFbId.
        Bundle params = new Bundle();
        params.putString("fields", "id,name,picture");
        params.putString("limit", "100");
        friendRequest.setParameters(params);
        friendRequest.executeAsync();
    }

    /**
     * Returns null when the Facebook id is not among the loaded friends. A missing picture leaves
     * the URL as an empty string instead of failing.
     */
    private FbFriend getFriendByFbId(String playerId, String facebookId, Map<String, GraphUser> fbFriendsMap) {
        FbFriend friend = null;
        if (fbFriendsMap.containsKey(facebookId)) {
            String pictureUrl = "";
            JSONObject pictureJson = fbFriendsMap.get(facebookId).getInnerJSONObject();
            try {
                pictureUrl= pictureJson.getJSONObject("picture").getJSONObject("data").getString("url");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                friend = new FbFriend(playerId, fbFriendsMap.get(facebookId).getName(), pictureUrl);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return friend;
    }

    public void facebookShare(final DialogListener listener) {
        facebookShare(listener, 0);
    }

    /**
     * Fetches share content for the given type from the server, then publishes it. A failed
     * request or missing JSON fields ends in onCancel rather than onError.
     */
    public void facebookShare(final DialogListener listener, final int type) {
        Bundle params = new Bundle();
        params.putString("type", String.valueOf(type));
        params.putString(KEY_GAME_ID, mAppId);
        new AsyncRequest(getBaseUrl()+GAME_FB_SHARE_CONTENT, Method.get, params){
            ProgressDialog progDialog;
            @Override
            protected void onPreExecute(){
                super.onPreExecute();
                progDialog = showAProgressDialog();
            }

            @Override
            protected void onPostExecute(String response){
                super.onPostExecute(response);
                progDialog.dismiss();
                if(response == null) {
                    listener.onCancel();
                } else {
                    try {
                        JSONObject shareJson = new JSONObject(response);
                        Bundle shareContent = new Bundle();
                        shareContent.putString("name", shareJson.getString("name"));
                        shareContent.putString("caption", shareJson.getString("caption"));	// caption
                        shareContent.putString("description", shareJson.getString("description"));        //description
                        shareContent.putString("link", shareJson.getString("link"));
                        shareContent.putString("picture", shareJson.getString("picture"));

                        publishStory(shareContent, listener);
                    } catch (JSONException e) {
                        listener.onCancel();
                        e.printStackTrace();
                    }

                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void facebookShare(final DialogListener listener, Bundle bundle){

        publishStory(bundle, listener);
    }

    /**
     * Same session handling as requestDialog: it uses the open session at once, or opens a new
     * read session and shares from its callback.
     */
    public void publishStory(final Bundle bundle, final DialogListener listener) {
    	mDialogListener = listener;
    	Session session = Session.getActiveSession();
        if (session == null) {
        	Log.i("SESSION", "NULL");
        	session = new Session.Builder(mActivity).build();
            Session.setActiveSession(session);
        }
        if (session != null) {

            if (session.isOpened()) {
            	Log.e("facebook session", " publishStory callback if");
            	shareStory(bundle, listener, null);
            }
            else{
            	Session newsession = new Session(mActivity);
                Session.setActiveSession(newsession);
                Log.e("facebook session", " publishStory callback else");
                newsession.openForRead(new Session.OpenRequest(mActivity)
                .setPermissions(Arrays.asList("public_profile", "email", "user_friends"))
                .setCallback(new StatusCallback() {				
    				@Override
    				public void call(Session session, SessionState state,
    						Exception exception) {
    					Log.e("facebook session", " publishStory callback");
    					Session.setActiveSession(session);
    					shareStory(bundle, listener, this);
    				}
                }));
            }
        }
    }
    
    /**
     * Copies only name, caption, description, link and picture from the bundle into the feed
     * dialog. Any outcome without a post_id, errors included, ends in onCancel on mDialogListener.
     */
    private void shareStory(Bundle bundle, final DialogListener listener, final StatusCallback callback) {
    	Session session = Session.getActiveSession();
    	Bundle postParams = new Bundle();
        postParams.putString("name", bundle.getString("name"));
        postParams.putString("caption", bundle.getString("caption"));	// caption
        postParams.putString("description", bundle.getString("description"));        //description
        postParams.putString("link", bundle.getString("link"));
        postParams.putString("picture", bundle.getString("picture"));
        if (session.isOpened()) {     
        	
         WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(getActivity(),
                    Session.getActiveSession(),
                    postParams))
            .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                public void onComplete(Bundle values,
                     FacebookException error) {
                     if (error == null) {
                         final String postId = values.getString("post_id");
                         if (postId != null) {
                        	 Bundle ret = new Bundle();
                        	 ret.putString("postId", postId);
                        	 ret.putString("status", "success");
                        	 mDialogListener.onComplete(ret);
                         } else {
                        	 mDialogListener.onCancel();                        	 
                         }
                     } else if (error instanceof FacebookOperationCanceledException) {
                    	 mDialogListener.onCancel();                
                     } else {
                    	 mDialogListener.onCancel();                 
                     }
                 }

           })
           .build();
        feedDialog.show();      
        // Detaches the callback that opened the session so a later state change does not open the
        // feed dialog a second time.
        session.removeCallback(callback);
        }
        Log.i("facebook session", "removeCallback");
    }
    
    public interface FbAvatorListener {
        public void onFinished(String url);
    }

    public static class FbFriend {
        public String playerId;
        public String name;
        public String pictureUrl;

        public FbFriend(String pid, String name, String picUrl) {
            playerId = pid;
            this.name = name;
            pictureUrl = picUrl;
        }

        @Override
        public String toString() {
            return playerId + "," + name + "," + pictureUrl;
        }
    }
    
    public interface FbFriendsListener {
        public void onCompleted(ArrayList<FbFriend> friends);
        public void onFailed();
    }
    
 	
    /**
     * Index 0 is the image ad key and index 1 the video ad key, chosen from the test or live set
     * by sandBox. Any other adType is outside the array.
     */
    public String getAdKey(int adType) {
    	String[] adKey = new String[2];

    	if (sandBox) {
            adKey[0] = Dorrara.googleTestImageAd;
            adKey[1] = Dorrara.googleTestVideoAd;
    	} else {
            adKey[0] = Dorrara.googleImageAd;
            adKey[1] = Dorrara.googleVideoAd;
    	}

        
        return adKey[adType];
    }
    
    /**
     * Does nothing unless Google ads are enabled; the GoogleAd wrapper is created lazily the first
     * time.
     */
    public void showAd(int type, MAdListerer listener) {
        if (Dorrara.googleAdEnable) {
            if (googleAd==null) {
                googleAd = new GoogleAd(this);
            }
            googleAd.showAd(type, listener);
            return;
        }
        
    }

    public void registerAdLoadListener(MAdLoadListener listener) {
        if (Dorrara.googleAdEnable) {
            if (googleAd==null) {
                googleAd = new GoogleAd(this);
            }
            googleAd.setAdLoadListener(listener);
        }
    }
	
	/**
	 * Web-dialog login: device ids are signed into login_sig and sent with the app version to
	 * AUTHORIZE_URL. A non-empty result is saved and reported. If a push registration id exists,
	 * the player is bound to it in the background with the returned access token, even when the
	 * result was empty.
	 */
	public void authorize(final DialogListener listener) {
        Util.clearCookies(mActivity);
		mDialogListener = listener;
		if (isSessionValid() == false) {
			Bundle sigParams = new Bundle();
			sigParams.putString("device_id", DataCollection.getUUID(mActivity).toString());
			sigParams.putString("device_mac", DataCollection.getMacAddress(mActivity));
			sigParams.putString("device_imei", DataCollection.getIMEI(mActivity));
			Bundle params = new Bundle();
            params.putString("version_code", Integer.toString(getVersion()));
           	params.putString("login_sig", Util.generateSignedRequest(sigParams, mAppKey));

			dialog(mActivity, AUTHORIZE_URL, params,
				new DialogListener() {
					@Override
					public void onComplete(Bundle values) {
						if(!values.isEmpty()) {
							saveSessionValue(values);
							mDialogListener.onComplete(values);
						}
						// need reg. id to bind user
						if (DorraraPush.getRegisterId(getActivity()) != null) {
							new AsyncTask<Void, Void, Void>() {

								@Override
								protected Void doInBackground(Void... params) {
									ServerUtilities.bindUser(mActivity, values.getString(KEY_ACCESS_TOKEN));
									
									return null;
								}
							}.execute();
						}
					}

					@Override
					public void onError(DorraraError e) {
						Util.log(TAG, "Dorrara authorize: login failed: " + e.getErrorType());
						mDialogListener.onError(e);
					}
					
					@Override
					public void onCancel() {
						Util.log(TAG, "Dorrara authorize: login canceled");
						mDialogListener.onCancel();
					}
				}
			);
		} else {
			Bundle values = getSessionValue();
			mDialogListener.onComplete(values);
		}
	}

	/**
	 * Opens the server picker and adds the chosen server to the caller's bundle. The result goes
	 * to whichever listener was last stored in mDialogListener, so this is meant to follow a flow
	 * that set it.
	 */
	public void serverList(final Bundle values) {
		Util.log(TAG, "SERVERLIST");
		Bundle serverParams = new Bundle();
		serverParams.putString(KEY_GAME_ID, mAppId);
		dialog(mActivity, SERVER_URL, serverParams,
				new DialogListener() {
					@Override
					public void onComplete(Bundle value) {
						String server = value.getString("server");
						values.putString("server", server);
						mDialogListener.onComplete(values);
					}
					
					@Override
					public void onError(DorraraError e) {
						Util.log(TAG, "Dorrara authorize: login failed: " + e.getErrorType());
						mDialogListener.onError(e);
					}
					
					@Override
					public void onCancel() {
						Util.log(TAG, "Dorrara authorize: login canceled");
						mDialogListener.onCancel();
					}
				}
			);
	}
	
	/**
	 * Ignores an empty bundle. Otherwise it copies the ids and signatures into fields, writes them
	 * together with the Facebook name and picture fields in one commit, shows the GameBall and
	 * starts device data collection for the new player.
	 */
	public void saveSessionValue(Bundle values){
		Util.log("dorrara", values.toString());
		if (!values.isEmpty()) {
        	mPlayerId = values.getString(KEY_PLAYER_ID);
            mGameBallId = values.getString(KEY_GAMEBALL_ID);
            mGameBallSign = values.getString(KEY_GAMEBALL_SIGN);
            mPlayerSig = values.getString(KEY_PLAYER_SIG);
            mUserType = values.getString(KEY_USER_TYPE);
            mSig = values.getString(KEY_SIG);
            mPrefs = getSharedPref();
            
            Editor edit = mPrefs.edit();
            edit.putString(KEY_PLAYER_ID, mPlayerId);
            edit.putString(KEY_PLAYER_SIG, mPlayerSig);
            edit.putString(KEY_ID, mId);
            edit.putString(KEY_GAMEBALL_ID, mGameBallId);
            edit.putString(KEY_GAMEBALL_SIGN, mGameBallSign);
            edit.putString(KEY_USER_TYPE, mUserType);
            edit.putString(KEY_SIG, mSig);
            edit.putString(KEY_FB_NAME, mFbName);
            edit.putString(KEY_FB_PICTURE, mFbAvator);
            edit.commit();
            showGameBall();
            DataCollection data = new DataCollection(mActivity, mAppId, mPlayerId);
            data.collection();
		}
	}
	
	/**
	 * Returns an empty bundle when no preferences can be obtained (no Activity and no Service).
	 */
	private Bundle getSessionValue(){
        Bundle bundle;
        mPrefs = getSharedPref();
        if (mPrefs != null) {
        	String playerId = mPrefs.getString(KEY_PLAYER_ID, null);
        	String user_type = mPrefs.getString(KEY_USER_TYPE, null);
        	String sig = mPrefs.getString(KEY_SIG, null);
        		bundle = new Bundle();
        		bundle.putString(KEY_PLAYER_ID, playerId);
        		bundle.putString(KEY_USER_TYPE, user_type);
        		bundle.putString(KEY_SIG, sig);
        		bundle.putString(KEY_PLAYER_SIG, null);
        		bundle.putString(KEY_FB_NAME, mFbName);
                bundle.putString(KEY_FB_PICTURE, mFbAvator);

        } else {
        	bundle = new Bundle();
        	
        }
        
        return bundle;
	}
	
	/**
	 * Not a cheap check: each call reruns resumeSessionIfPossible, including the signature check
	 * and any logout dialog.
	 */
	public boolean isSessionValid() {
        return resumeSessionIfPossible();
	}
	
	public boolean isGuest() {
		// A null user type counts as guest.
		return mUserType != null ? mUserType.equals(USER_TYPE_GUEST) : true;
	}

    /**
     * Adds the game id into the caller's bundle, which is changed in place, and sends to
     * playerAction/ plus the action name; for "levelUp" the path is playerAction/levelUp. The
     * response is ignored.
     */
    public void recordAction(String action, Bundle b) {
        final String actionRecordUrl = getBaseUrl() + ACTION_RECORD + action;
        b.putString(KEY_GAME_ID, mAppId);
        new AsyncRequest(actionRecordUrl, Method.get, b) {

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    /**
     * Only runs for a valid session. If the settings dialog returns a user type, it replaces both
     * the field and the stored value before the listener is called.
     */
    public void settings(final DialogListener listener) {
    	if (isSessionValid()) {
			mDialogListener = listener;
    	    Bundle params = new Bundle();
			dialog(mActivity, SETTINGS_URL, params, new DialogListener() {
				
				@Override
				public void onError(DorraraError e) {
					Util.log(TAG, "Dorrara settings failed: " + e.getErrorType());
					mDialogListener.onError(e);
				}
				
				@Override
				public void onComplete(Bundle values) {
					if(!values.isEmpty()) {
						String user_type = values.getString(KEY_USER_TYPE);                    
						if (user_type != null) {
							setUserType(user_type);
							setToSharedPref(KEY_USER_TYPE, user_type);
						}
					}
					mDialogListener.onComplete(values);
				}
				
				@Override
				public void onCancel() {
					Util.log(TAG, "Dorrara settings canceled");
					mDialogListener.onCancel();
				}
			});
		} else {
			Util.log(TAG, "Dorrara user didn't login!");
		}

    }
	
	/**
	 * The first argument to showPayDialog is always "0"; the caller's serv value goes in as a
	 * separate argument. Error details from Payment are not passed on; the listener gets an empty
	 * DorraraError.
	 */
	public void payment(String userIdentity, String paymentType, String productId, String serv, String customId, final DialogListener listener){
		String server = "0";
		final Payment payment = new Payment(this, userIdentity);
		payment.setIsSandBox(paymentSandBox);
		payment.showPayDialog(server, paymentType, productId, serv, customId, new Payment.Callback(){

			@Override
			public void onError(String msg, String desc) {
				listener.onError(new DorraraError());
			}

			@Override
			public void onComplete(Bundle values) {
				listener.onComplete(values);
			}

			@Override
			public void onCancel() {
				listener.onCancel();
			}

		});
	}
	
	public void redeemCode(String userIdentity, final DialogListener listener) {
		final Payment payment = new Payment(this, userIdentity);
		payment.setIsSandBox(paymentSandBox);
		payment.showEnterCodeDialog( new Payment.Callback(){

			@Override
			public void onError(String msg, String desc) {
				listener.onError(new DorraraError());
			}

			@Override
			public void onComplete(Bundle values) {
				listener.onComplete(values);
			}

			

			@Override
			public void onCancel() {
				listener.onCancel();
			}

		});
	}
	
	/**
	 * Identifies the buyer by the session player id when one is valid, otherwise by the given
	 * identity, and verifies against the test or live payment host chosen by paymentSandBox.
	 */
	public void verifyTransaction(String userIdentity, final String payment_sig){
		String snid = "";
		if (isSessionValid()) {
			snid = getPlayerId();
	    } else {
	    	snid = userIdentity;
	    }
        String serverUrl = DorraraBase.paymentSandBox ? "https://payment-test.sdk.example/" : "https://payment.sdk.example/";

    	Payment.verifyTransaction(this.mAppId, this.mSecretKey, snid, serverUrl, payment_sig);
	}

    /**
     * Same behavior as parseSignedRequest; both delegate to Util.decodeSignedRequest.
     */
    public static Bundle parseSingedRequest(String query, String secret) {
    	return Util.decodeSignedRequest(query, secret);
    }
    
	public static Bundle parseSignedRequest(String query, String secret) {
		return Util.decodeSignedRequest(query, secret);
	}
	
	public void feedDialog(Bundle params, DialogListener listener) {
		feedDialog(params, "facebook", listener);
	}
	
	/**
	 * A Facebook user with a valid session uses DIALOG_URL. Everyone else uses DIALOG_ONLY_URL,
	 * for which dialog strips the access token. Since isSessionValid runs first and sets
	 * mUserType, the equals call only runs once the type is known.
	 */
	public void feedDialog(Bundle params, String sns_type, final DialogListener listener) {
		String url = "";
		if (isSessionValid() && mUserType.equals(USER_TYPE_FB)) {
			url = DIALOG_URL;
		} else {
			url =  DIALOG_ONLY_URL;
		}
		if (!url.equals("")) {
			params.putString(KEY_SNS_TYPE, sns_type);
			params.putString(KEY_DIALOG_TYPE, FB_DIALOG_FEED);
			mDialogListener = listener;
			dialog(mActivity, url, params, new DialogListener() {
				
				@Override
				public void onError(DorraraError e) {
					Util.log(TAG, "Dorrara feedDialog: login failed: " + e.getErrorType());
					mDialogListener.onError(e);
				}
				
				@Override
				public void onComplete(Bundle values) {
					Util.log(TAG, "Dorrara feedDialog: " + values);
					mDialogListener.onComplete(values);
				}
				
				@Override
				public void onCancel() {
					Util.log(TAG, "Dorrara feedDialog: login canceled");
					mDialogListener.onCancel();
				}
			});
		} else {
			Util.log(TAG, "Dorrara feedDialog: error");
		}
	}
	
	/**
	 * Same routing as feedDialog, but the dialog type is apprequests and no sns_type is added.
	 */
	public void appRequestsDialog(Bundle params, final DialogListener listener) {
		String url = "";
		
		if (isSessionValid() && mUserType.equals(USER_TYPE_FB)) {
			url = DIALOG_URL;
		} else {
			url = DIALOG_ONLY_URL;
		}
		if (!url.equals("")) {
			params.putString(KEY_DIALOG_TYPE, FB_DIALOG_APPREQUESTS);
			mDialogListener = listener;
			dialog(mActivity, url, params, new DialogListener() {
				
				@Override
				public void onError(DorraraError e) {
					Util.log(TAG, "Dorrara appRequestsDialog: login failed: " + e.getErrorType());
					mDialogListener.onError(e);
				}
				
				@Override
				public void onComplete(Bundle values) {
					Util.log(TAG, "Dorrara appRequestsDialog: " + values);
					mDialogListener.onComplete(values);
				}
				
				@Override
				public void onCancel() {
					Util.log(TAG, "Dorrara appRequestsDialog: login canceled");
					mDialogListener.onCancel();
				}
			});
		} else {
			Util.log(TAG, "Dorrara appRequestsDialog: error");
		}
	}
	
	public void sendCsEmail(String extraInfo) {
		DorraraCsSystem.sendEmail(mActivity, getPlayerId(), extraInfo);
	}
	
	public void sendCsEmail(String extraInfo, String extraEmail) {
		DorraraCsSystem.sendEmail(mActivity, getPlayerId(), extraInfo);
	}
	
	public void downloadFile(String downloadUrl, String fileUrl, DownloadListener listener){
		Util.downloadHelper(mActivity, downloadUrl, fileUrl, listener);
	}
	
	/**
	 * Works only for a valid session and asks for confirmation, adding a data-loss warning for
	 * guests. Confirming signs out of Facebook and clears the whole preferences file, including
	 * the cached friends. It resets the fields with the user type set to guest rather than null,
	 * hides the ball and calls onComplete(null).
	 */
	public void logout(final DialogListener listener) {
		if (isSessionValid()) {
			String message = MText.getText("Are you sure to logout?");
			if (mUserType.equals(USER_TYPE_GUEST)) {
				message += "\n" + MText.getText("All the data may be earse after logout!");
			}
			AlertDialog.Builder confirm = new AlertDialog.Builder(mActivity);
        	confirm.setTitle(MText.getText("Caution"))
        	.setMessage(message)
        	.setPositiveButton(MText.getText("Confirm"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					FacebookConnect.fbLogout();
					mPrefs = getSharedPref();
                    Editor edit = mPrefs.edit();
                    edit.clear();
                    edit.commit();
					Util.clearCookies(mActivity);
					mPlayerId=null;
					mUserType=USER_TYPE_GUEST;
					mSig=null;
					mFbAvator=null;
                    mFbAvatorUrl=null;
                    mFbName=null;
					hideGameBall();
					listener.onComplete(null);
				}
			})
			.setNegativeButton(MText.getText("Cancel"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					listener.onCancel();
				}
			})
			.setCancelable(false)
			.show();
		} else {
			Util.log(TAG, "Dorrara logout: user didn't login");
		}
	}
	
	/**
	 * Forced logout with a single confirm button. Unlike logout, it does not sign out of Facebook,
	 * hide the GameBall or notify a listener, and it clears the data only when the button is
	 * pressed.
	 */
	public void logoutWithError(String error) {
		String message = MText.getText(error);
		AlertDialog.Builder confirm = new AlertDialog.Builder(mActivity);
    	confirm.setTitle(MText.getText("Caution"))
    	.setMessage(message)
    	.setPositiveButton(MText.getText("Confirm"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mPrefs = getSharedPref();
                Editor edit = mPrefs.edit();
                edit.clear();
                edit.commit();
				Util.clearCookies(mActivity);
				mPlayerId=null;
				mUserType=USER_TYPE_GUEST;
				mFbAvator=null;
                mFbAvatorUrl=null;
                mFbName=null;
				mSig=null;
			}
		})
		.setCancelable(false)
		.show();
	}
	
	public String request(String graphPath) throws ClientProtocolException, IOException, HttpException{
		return request(graphPath, getBaseParams(), Method.get);
	}
	
	public String request(String graphPath, Bundle params) throws ClientProtocolException, IOException, HttpException{
		return request(graphPath, params, Method.get);
	}
	
	/**
	 * Merges the base parameters into the caller's bundle, changing it in place, and calls the
	 * locale-prefixed API URL.
	 */
	public String request(String graphPath, Bundle params, Method method) throws ClientProtocolException, IOException, HttpException{
        params.putAll(getBaseParams());
        return Util.openUrl(getApiUrl(getBaseUrl(), graphPath), method, params);
    }
	
	public void dialog(Context context, String action, DialogListener listener) {
        dialog(context, action, new Bundle(), listener);
    }
	
	/**
	 * Builds the full dialog URL as endpoint?encoded-params. The MDialog is only shown when the
	 * INTERNET permission is granted; otherwise nothing happens and the listener is never called.
	 */
	public void dialog(Context context, String action, Bundle parameters, final DialogListener listener) {
		String endpoint = getApiUrl(getBaseUrl(), action);
		parameters.putAll(getBaseParams());
		
		// The dialog-only endpoint is called without the access token, even if the caller added
		// one.
		if(action.equals(DIALOG_ONLY_URL)){
			parameters.remove(KEY_ACCESS_TOKEN);
		}
		
		String url = endpoint + "?" + Util.encodeUrl(parameters);
		
        Util.log(TAG, "Dorrara dialig: url is " + url);
        if (context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) ==
                PackageManager.PERMISSION_GRANTED) {
            new MDialog(this, url, listener).show();
        }
        

	}
	
	public interface DialogListener {
		public void onComplete(Bundle values);
		public void onError(DorraraError error);
        public void onCancel();
	}
	public interface DorraraListener {
		public void onComplete(Bundle values);
        public void onCancel();
	}
	
	public String getSharePrefKey(){
		return SHAREDPREF_KEY;
	}

 	public Activity getActivity() {
		return mActivity;
	}
	
	public String getAppId() {
		return mAppId;
	}

	public String getAppKey() { 
		return mAppKey; 
	}

	public String getSecretKey() { 
		return mSecretKey; 
	}
	
	public String getPlayerId() {
		return mPlayerId;
	}
	
	public String getSig() {
		return mSig;
	}
	
	public String getUserType() {
		return mUserType;
	}
	
	public String getLocale() {
		return mLocale;
	}
	
	public void setActivity(Activity activity){
		mActivity = activity;
	}

	public void setPlayerId(String playerId) {
		mPlayerId = playerId;
	}
	
	public void setUserType(String userType) {
		mUserType = userType;
	}
	
	public void setSig(String sig) {
		mSig = sig;
	}
	
	public void setPlayerSig(String playerSig) {
		mPlayerSig = playerSig;
	}
	
	public String setLocale(Locale locale) {
		MText.setLocaleStr(locale.toString());
		return mLocale = locale.toString();
	}

	/**
	 * Unlike the constructor, neither setLocale overload changes the Activity's resource
	 * configuration; they only update MText and the locale used in API URLs.
	 */
	public String setLocale(String locale) {
		MText.setLocaleStr(locale);
		mLocale = locale;
		return mLocale;
	}
	
	/**
	 * Turns on Util debug mode and sets both static sandbox flags; setPaymentSandBox below changes
	 * only the payment flag.
	 */
	public static void setSandBox(Boolean sandBox){
		Util.setDebug(sandBox);
		DorraraBase.sandBox = sandBox;
		DorraraBase.paymentSandBox = sandBox;
	}
	
	public void setPaymentSandBox(Boolean sandBox) {
        DorraraBase.paymentSandBox = sandBox;
	}

	/**
	 * Returns null when neither an Activity nor a Service is set; callers such as saveSessionValue
	 * then call edit() on it directly.
	 */
	public SharedPreferences getSharedPref(){
		SharedPreferences pRef = null;
		if (mActivity != null) {
			pRef = mActivity.getSharedPreferences(SHAREDPREF_KEY, Context.MODE_PRIVATE);
		} else if (mService != null) {
			pRef = mService.getSharedPreferences(SHAREDPREF_KEY, Context.MODE_PRIVATE);
		}
		
		return pRef;
	}
	
	/**
	 * Always includes sdk_version, and adds game_id only when an app id is set.
	 */
	public Bundle getBaseParams(){
		Bundle params = new Bundle();
		params.putString(KEY_SDK_VERSION, SDK_VERSION);
		if(mAppId != null){
			params.putString(KEY_GAME_ID, mAppId);
		}
		return params;
	}
	
	public static String getBaseUrl(){
        return sandBox ? BASE_URL_SANDBOX : BASE_URL;
	}
	
	public String getApiUrl(String baseUrl, String action){
		String url;
		if(mLocale != null){
			url = baseUrl + mLocale + "/" + action;
		}
		else{
			 url = baseUrl + action;
		}
		
		return url;
	}
	
	private void setToSharedPref(final String key, final String value) {
		mPrefs = getSharedPref();
        Editor edit = mPrefs.edit();

        edit.putString(key, value);
              
		edit.commit();
	}
	
	public MoreApp getMoreApp() {
		return new MoreApp(mActivity, mLocale, MORE_APP_URL);
	}
	
	public DorraraAd getIntertitialAd() {
		return new DorraraAd(mActivity, this, getApiUrl(getBaseUrl(), AD_INTERSITIAL_URL), mAppId);
	}
	
	/**
	 * The cached JSON must hold receive_ts in seconds. For receive_ts 1000 the entry expires at
	 * 1,000,000 + 86,400,000 = 87,400,000 ms. A missing entry or bad JSON counts as not set.
	 */
	public boolean isPaymentInfoSharePrefSet(String shareKey) {
		SharedPreferences prefs = mActivity.getSharedPreferences(shareKey, Context.MODE_PRIVATE);
		String json = prefs.getString(KEY_JSON, null);
		boolean result;
		if (json!=null) {
			try {
				JSONObject data = new JSONObject(json);
				long receiveTime = data.getLong("receive_ts");
				long expireTime = receiveTime * 1000 +jsonExpireInterval;
				long time = System.currentTimeMillis();
				result = time <= expireTime;
			} catch (JSONException e) {
				e.printStackTrace();
				result = false;
			}
		} else {
			result = false;
		}
		
		return result;
	}
	
	public void getPaymentInfo() {
		getPaymentInfo(false, null);
	}
	
	/**
	 * Fetches the channel list for region TW. A successful response replaces the cached copy, and
	 * a failure falls back to the cached JSON. option must be non-null when needCallback is true,
	 * and it is only shown when some JSON is available. The loaded listener is told in every case
	 * once the request ends, but nothing happens when the device is offline.
	 */
	public void getPaymentInfo(final boolean needCallback, final PaymentOption option){
        Util.log(TAG, "Dorrara getPaymentInfo");
        if (Util.isOnline(mActivity)) {
        	//get json value from server
            String serverUrl = paymentSandBox ? "https://payment-test.sdk.example/" : "https://payment.sdk.example/";
        	String paymentBaseUrl = serverUrl + mAppId + "/payment/channelList?region=TW";
        	Bundle params = new Bundle();
        	params.putString("lang", mLocale);
        	params.putString(KEY_PLAYER_ID, getPlayerId());
        	new AsyncRequest(paymentBaseUrl, Method.get, params){
        		ProgressDialog progDialog;
                @Override
                protected void onPreExecute(){
                    try {
                    	progDialog = showAProgressDialog();
                    } catch (Exception e) {
    					e.printStackTrace();
    				}
                }
                 
                @Override
                protected void onPostExecute(String json){
                	if (progDialog != null) {
                		progDialog.dismiss();
                	}
                	SharedPreferences sharedPref;
                	
                	if(json!=null){
                		sharedPref = mActivity.getSharedPreferences(PAYMENT_SHAREDPREF_KEY, Context.MODE_PRIVATE);
                		SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString(KEY_JSON, json);		       		
                        editor.commit();
                	}
                	else{
                		sharedPref = mActivity.getSharedPreferences(PAYMENT_SHAREDPREF_KEY, Context.MODE_PRIVATE);
                		json = sharedPref.getString(KEY_JSON, null);
                	}

                	if (needCallback && json!=null) {
						option.show(json);
					}
                	if (mOnPaymentItemInfoLoadedListener != null) {
                		mOnPaymentItemInfoLoadedListener.onComplete();
                	}
                    Util.log(TAG, "Dorrara getPaymentInfo sharepref set");
                }
                 
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
			Util.log(TAG, "Dorrara getPaymentInfo offline");
        }
	}
	
	/**
	 * Same fetch-or-fall-back-to-cache pattern as getPaymentInfo, kept in its own preferences
	 * file. It also sends PaymentUI.productInfoList joined with commas, and shows the UI only when
	 * some JSON is available.
	 */
	public void getPaymentUIInfo(final PaymentUI payUI){
        Util.log(TAG, "Dorrara getPaymentInfo");
        if (Util.isOnline(mActivity)) {
        	//get json value from server
            String serverUrl = paymentSandBox ? "https://payment-test.sdk.example/" : "https://payment.sdk.example/";
        	String paymentBaseUrl = serverUrl + mAppId + "/payment/channelListForUI";
        	Bundle params = new Bundle();
        	params.putString("lang", mLocale);
        	params.putString(KEY_PLAYER_ID, getPlayerId());
        	params.putString("params", TextUtils.join(",", PaymentUI.productInfoList));
        	new AsyncRequest(paymentBaseUrl, Method.get, params){
                @Override
                protected void onPostExecute(String json){
           		
                	SharedPreferences sharedPref;
                	
                	if(json!=null){
                		sharedPref = mActivity.getSharedPreferences(PAYMENTUI_SHAREDPREF_KEY, Context.MODE_PRIVATE);
                		SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString(KEY_JSON, json);		       		
                        editor.commit();	       		
                	}
                	else{
                		sharedPref = mActivity.getSharedPreferences(PAYMENTUI_SHAREDPREF_KEY, Context.MODE_PRIVATE);
                		json = sharedPref.getString(KEY_JSON, null);
                	}
                	
                	if(json!=null)
                		payUI.show(json);
                }
                 
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
			Util.log(TAG, "Dorrara getPaymentInfo offline");
        }
	}

	public void setOnPaymentItemInfoLoadedListener(OnPaymentItemInfoLoadedListener onPaymentItemInfoLoadedListener) {
		mOnPaymentItemInfoLoadedListener = onPaymentItemInfoLoadedListener;
	}

	public interface OnPaymentItemInfoLoadedListener{
		public void onComplete();
	}
	
	/**
	 * Disposes the old helper before replacing it, so at most one billing helper stays bound.
	 */
	public void setGooglePlayInAppBillingHelper(GooglePlayInAppBillingHelper helper) {
		if (mGooglePlayInAppBillingHelper != null) {
			mGooglePlayInAppBillingHelper.dispose();
		}
		mGooglePlayInAppBillingHelper = helper;
	}

    public void setSMSInAppBillingHelper(SMSInAppBillingHelper helper){
        mSMSInAppBillingHelper = helper;
    }

	/**
	 * Routes billing results to the Google Play helper. Request code 64206 goes to FacebookConnect
	 * while a login is running, and otherwise to the active Facebook Session. Separately, any
	 * request code that ShareListString knows is reported to mDialogListener as the chosen share
	 * channel, so mShare must have set that listener.
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data){
        Log.e("DorraraBase", "handleActivityResult called");
		if(requestCode==REQUEST_CODE_GOOGLE_BILLING){
			if (mGooglePlayInAppBillingHelper != null) {
				mGooglePlayInAppBillingHelper.handleActivityResult(requestCode, resultCode, data);
			}
		}
        else if(requestCode == 10067){
            // payment results are not handled here
        }
        else if(requestCode == 64206){
			Log.e("dorrara HandleActivityResult", Integer.toString(requestCode));
            if(mFacebookConnect==null){
				Log.e("dorrara HandleActivityResult", "mFacebookConnect is nul-----------");
            	Session.getActiveSession().onActivityResult(mActivity, requestCode, resultCode, data);	       		
            }
            else{
				Log.e("dorrara HandleActivityResult", "mFacebookConnect is not nul-----------");
				mFacebookConnect.handleActivityResult(requestCode, resultCode, data);
            }
        }
		
		if(ShareListString.getNameByKey(requestCode) != null){
			String channelType = ShareListString.getNameByKey(requestCode);
			Bundle  channelBundle = new Bundle();
			channelBundle.putString(SHARING_FEEDBACK_TYPE, channelType);
			mDialogListener.onComplete(channelBundle);
		}
	}

	/**
	 * Disposes and drops the billing helper; a later billing result is then ignored.
	 */
	public void onDestory() {
		if (mGooglePlayInAppBillingHelper != null) {
            mGooglePlayInAppBillingHelper.dispose();
            mGooglePlayInAppBillingHelper = null;
        }
    }
	
	public String getBase64PublicKey() {
		return mBase64PublicKey;
	}

	public void setBase64PublicKey(String base64PublicKey) {
		mBase64PublicKey = base64PublicKey;
	}
	
	/**
	 * Stores the listener both in mDialogListener, for share results that come back through
	 * handleActivityResult, and in the share list itself.
	 */
	public void mShare(Bundle params, final DialogListener listener){
    	Util.log(TAG, "Dorrara mShare");
    	mDialogListener = listener;
    	ShareList shareList = new ShareList(mActivity, this, params, listener);
    	shareList.showDialog();
    }
	
	public void mRating(String packageId, int enterCount) {
		Util.log(TAG, "Dorrara mRating");
        RatingAlert ratingDialog = new RatingAlert(mActivity, packageId, enterCount);
        ratingDialog.check();
 
    }
	
	public void initCloseGameAds() {
		exitGameDialog = new CloseGameAds(this, mActivity, getApiUrl(getBaseUrl(), AD_EXITGAME_URL), mAppId);
	}
	
	public void exitDialogShow(Activity activity, DialogListener listener) {
		exitGameDialog.show(activity, listener);
	}
	
    /**
     * Builds a new interstitial ad object on each call and keeps only the latest one in the field.
     */
    public void popUpAd(int id, int type) {
        initInterstitialAd = getIntertitialAd();
        initInterstitialAd.show(id, type);
    }
    
    /**
     * Returns a progress dialog that is already showing and can be cancelled; the caller must
     * dismiss it.
     */
    public ProgressDialog showAProgressDialog() {
		ProgressDialog progDialog = new ProgressDialog(mActivity, R.style.ProThemeOrange);
		progDialog.setMessage(MText.getText("Please Wait..."));
        progDialog.setIndeterminate(false);
        progDialog.setCancelable(true);
        progDialog.show();
        return progDialog;
	}
    
}
