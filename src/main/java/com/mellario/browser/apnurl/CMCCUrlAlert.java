/*
 * Checks, when a given URL is opened, whether the SIM card, connection and APN fit. If they don't,
 * it shows a dialog that lists the steps to take and offers to open system settings.
 * onReceiveSepcificURL is the entry point: it does nothing unless language plus country is zhCN,
 * then checks the SIM operator, then the connection type and the APN name. It maps that result to
 * an alert type for showAlert. One shared instance keeps the context and the latest check
 * listener; showAlert uses the listener to report a correct setup and the context to start
 * settings.
 */
package com.mellario.browser.apnurl;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.mellario.browser.main.MainController;
import com.mellario.browser.statistics.StatisticsManager;
import com.mellario.browser.utils.ApplicationUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

public class CMCCUrlAlert {
    /**
     * Set by the constructor, or by the first onReceiveSepcificURL call that finds it null; the
     * network and APN checks and the settings launch all go through it.
     */
    private Context mContext;
    /**
     * Replaced on every onReceiveSepcificURL call, null included, so only the latest caller's
     * listener can be notified.
     */
    private APNCheckListener mCheckListener;
    
    /**
     * The same text as ALERT_MESSAGE_NETWORK_INCORRECT; only alert type 1 uses this one.
     */
    private final String ALERT_MESSAGE_OPERATORS_INCORRECT = "若要正常访问该页面，请做如下操作：";

    private final String ALERT_MESSAGE_NETWORK_INCORRECT = "若要正常访问该页面，请做如下操作：";
    
    /**
     * The _FOR_2 strings are shown when SDK_INT is at most 13, the _FOR_4 strings above that; they
     * differ only in the settings path given for the APN step.
     */
    private final String ALERT_MESSAGE_CHANGE_OPERATORS_FOR_2 = "请切换至移动sim卡";
    private final String ALERT_MESSAGE_CHANGE_NETWORK_FOR_2 = "请开启移动数据网络";
    private final String ALERT_MESSAGE_CHANGE_APN_FOR_2 = "切换APN接入点至cmwap（路径：无线和网络设置->移动网络->接入点名称->选择cmwap）";
    
    private final String ALERT_MESSAGE_CHANGE_OPERATORS_FOR_4 = "请切换至移动sim卡";
    private final String ALERT_MESSAGE_CHANGE_NETWORK_FOR_4 = "请开启移动数据网络";
    private final String ALERT_MESSAGE_CHANGE_APN_FOR_4 = "切换APN接入点至cmwap（路径：无线和网络中更多选项->移动网络设置->接入点名称->选择cmwap）";
    
    private final String ALERT_YES_BUTTON_SETTINGS = "立即设置";
    private final String ALERT_YES_BUTTON_YES = "确定";
    private final String ALERT_NO_BUTTON = "取消";
    
    private final String ALERT_TITLE = "提示";
    
    public final String CMWAP = "cmwap";
    public final String CMNET = "cmnet";
    public final String CTWAP = "ctwap";
    public final String WAP_3G = "3gwap";
    public final String UNIWAP = "uniwap";

    /**
     * Return values of checkApnType; onReceiveSepcificURL compares them as the literals 1 and 2.
     */
    public final int APN_TYPE_NET_WORK_DISABLED = 0;
    public final int APN_TYPE_CMWAP = 1;
    public final int APN_TYPE_CMNET = 2;
    public final int APN_TYPE_OTHER_WAP = 3;
    public final int APN_TYPE_OTHER_NET = 4;
    
    /**
     * Alert kinds for showAlert; the caller passes the literals 2, 3 and 4, which match these.
     * ALERT_NONE shows no dialog.
     */
    private final int ALERT_TYPE_1 = 1;
    private final int ALERT_TYPE_2 = 2;
    private final int ALERT_TYPE_3 = 3;
    private final int ALERT_TYPE_4 = 4;
    private final int ALERT_NONE = 5;
    
    /**
     * Read by reflection; on devices where this class or method is absent the dual-SIM checks fall
     * back to false.
     */
    private final String MTK_FEATURE_CLASS_NAME = "com.mediatek.featureoption.FeatureOption";
    private final String MTK_FEATURE_FIELD_NAME = "MTK_GEMINI_SUPPORT";
    private final String MTK_TELEPHONY_MANAGER_GET_SUBSCRIBER_ID_GEMINI = "getSubscriberIdGemini";
    
    private static CMCCUrlAlert mCmccUrlAlert;
    
    private CMCCUrlAlert(Context context) {
        mContext = context;
    }
    
    /**
     * The first call's context is kept; later calls return the same instance and ignore their
     * context argument.
     */
    public static CMCCUrlAlert getInstance(Context context) {
        if (mCmccUrlAlert == null) {
            mCmccUrlAlert = new CMCCUrlAlert(context);
        }
        return mCmccUrlAlert;
    }
    
    private boolean isOversea() {
        // Concatenates language and country with no separator, so only a locale such as zh_CN
        // gives "zhCN"; zh_TW or en_CN count as oversea.
        return !getSystemLanguageAndCountry().equalsIgnoreCase("zhCN");
    }
    
  //获取手机系统语言和国家
    private String getSystemLanguageAndCountry(){
        String displayLanguage = Locale.getDefault().getLanguage()+
                Locale.getDefault().getCountry();
        
        return displayLanguage;
    }
    
    public void onReceiveSepcificURL(String url, Context context) {
        onReceiveSepcificURL(url, context, null, null);
    }

    /**
     * Decision path: no matching SIM gives ALERT_NONE and only notifies the listener. Wi-Fi or no
     * usable mobile link gives alert 2 on dual-SIM devices and alert 3 otherwise. APN cmwap gives
     * ALERT_NONE. A dual-SIM device on an APN other than cmnet gets alert 2. Any other case gets
     * alert 4.
     */
    public void onReceiveSepcificURL(String url, Context context, DialogInterface.OnClickListener onCancelClickListener, APNCheckListener checkListener) {
        if (isOversea()) {
            return;
        }
        if (context != null) {
            if (mContext == null) {
                mContext = context;
            }
            mCheckListener = checkListener;
            
            // Operator type 1 is the one for IMSI prefixes 46000/46002/46007, or for mcc 460 with
            // mnc 0, 2 or 7.
            boolean haveCMCCSimCard = getOperatorsType(context) == 1 ? true : false;
            // 单SIM卡能够拿到sim卡信息，多SIM卡上获得不了
            if (!haveCMCCSimCard && isMultiSimCard()) {
                // Dual-SIM fallback: asks each slot's IMSI through reflection when the plain
                // lookup found no match.
                haveCMCCSimCard = haveCMCCSimCardMTK();
            }
            
            if (!haveCMCCSimCard) {
                showAlert(context, ALERT_NONE, url);
            } else {
                // Returns 0 for no link, 1 for connected Wi-Fi, and 2 or 3 for a connected mobile
                // link of a known standard; 0 also covers a mobile link of an unlisted type.
                int networkAcessType = getNetworkAccess(mContext);
                if (networkAcessType == 0 || networkAcessType == 1) {
                    //非移动网络
                    if (isMultiSimCard()) {
                        showAlert(context, 2, onCancelClickListener, url);
                    } else {
                        showAlert(context, 3, onCancelClickListener, url);
                    }
                } else {
                    int apnType = checkApnType(mContext);
                    if (apnType == 1) {
                        showAlert(mContext, ALERT_NONE, url);
                    } else {
                        //非cmwap下
                        if (isMultiSimCard()) {
                            
                            // apnType 2 is cmnet: only the APN step is needed, so alert 4. Any
                            // other non-cmwap APN on a dual-SIM device may mean the wrong card, so
                            // alert 2 also asks to switch SIM.
                            if (apnType != 2) {
                                showAlert(mContext, 2, onCancelClickListener, url);
                            } else {
                                showAlert(mContext, 4, onCancelClickListener, url);
                            }
                        } else {
                            showAlert(mContext, 4, onCancelClickListener, url);
                        }
                    
                    }
                }
            }
        } else {
            return;
        }
      
    }
    
    /**
     * The connectivity service is queried through mContext, not the context argument. Example: the
     * active mobile network has extra info "CMWAP", which is lowercased to "cmwap" and gives 1. A
     * missing or unavailable active network gives 0. Wi-Fi, other transports or a null name give
     * 4.
     */
    public int checkApnType(Context context) {
        int apnType = 0;
        ConnectivityManager connectivityManager = (ConnectivityManager)
        mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobNetInfoActivity = connectivityManager.getActiveNetworkInfo();
        if ((mobNetInfoActivity == null) || !mobNetInfoActivity.isAvailable()) {
            apnType = APN_TYPE_NET_WORK_DISABLED;
        } else {
            int netType = mobNetInfoActivity.getType();
            if (netType == ConnectivityManager.TYPE_WIFI) {
                apnType = APN_TYPE_OTHER_NET;
            } else if (netType == ConnectivityManager.TYPE_MOBILE) {
                String netMode = mobNetInfoActivity.getExtraInfo();
                if (netMode != null) {
                    netMode = netMode.toLowerCase();
                    if (netMode.equals(CMWAP)) {
                        apnType = APN_TYPE_CMWAP;
                    } else if (netMode.equals(WAP_3G) ||
                            netMode.equals(CTWAP) ||
                            netMode.equals(UNIWAP)) {
                        apnType = APN_TYPE_OTHER_WAP;
                    } else if (netMode.equals(CMNET)) {
                        apnType = APN_TYPE_CMNET;
                    } else {
                        apnType = APN_TYPE_OTHER_NET;
                    }
                } else {
                    apnType = APN_TYPE_OTHER_NET;
                }
            } else {
                apnType = APN_TYPE_OTHER_NET;
            }
        }
        return apnType;
    }
    
    public int getNetworkAccess(Context context)  {
        int apnType = 0;
        // Wi-Fi is checked first, so a device with both Wi-Fi and mobile connected reports 1 and
        // is treated as off the mobile network.
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr != null) {
            NetworkInfo.State state;
            NetworkInfo wifiNetworkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            state = wifiNetworkInfo != null ? wifiNetworkInfo.getState() : null;
            if (state == NetworkInfo.State.CONNECTED) {
                apnType = 1;
            } else {
                NetworkInfo mobileNetworkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                state = mobileNetworkInfo.getState();
                if (state == NetworkInfo.State.CONNECTED) {
                    // Delegates to getNetworkStandard, which may return 0 even though mobile is
                    // connected, for example without the phone-state permission.
                    apnType = getNetworkStandard(context);
                }
            }
        }
        return apnType;
    }
    
    /**
     * 2 for GPRS, EDGE or CDMA, 3 for the listed 3G and 4G types. Any other type, or a missing phone
     * permission, gives 0.
     */
    public int getNetworkStandard(Context context) {
        int apnType = 0;
        PackageManager pm = context.getPackageManager();
        // The permission is checked against this app's own package before TelephonyManager is
        // queried; without it the result is 0.
        if ((pm.checkPermission("android.permission.READ_PHONE_STATE", context.getPackageName()))
                == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            int netType = mTelephonyMgr.getNetworkType();
            if (netType == TelephonyManager.NETWORK_TYPE_GPRS
                    || netType == TelephonyManager.NETWORK_TYPE_EDGE
                    || netType == TelephonyManager.NETWORK_TYPE_CDMA) {
                apnType = 2;
            } else if (netType == TelephonyManager.NETWORK_TYPE_UMTS
                    || netType == TelephonyManager.NETWORK_TYPE_HSDPA
                    || netType == TelephonyManager.NETWORK_TYPE_HSPA
                    || netType == TelephonyManager.NETWORK_TYPE_HSUPA
                    || netType == TelephonyManager.NETWORK_TYPE_HSPAP
                    || netType == TelephonyManager.NETWORK_TYPE_LTE
                    || netType == TelephonyManager.NETWORK_TYPE_EVDO_0
                    || netType == TelephonyManager.NETWORK_TYPE_EVDO_A) {
                apnType = 3;
            } else {
                apnType = 0;
            }
        } else {
            apnType = 0;
        }
        return apnType;
    
    }
    
    /**
     * Slot 1 is tried only when slot 0 threw, returned an empty IMSI or did not match type 1. Each
     * exception is printed and leaves the result false, so this never throws.
     */
    private boolean haveCMCCSimCardMTK() {
        TelephonyManager tm = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
        boolean haveCMCCSimCard = false;
        if (tm == null) {
            return haveCMCCSimCard;
        }
        
        // 通过反射读取 MTK 双卡的第一张卡
        try {
            Method getSubscriberIdGemini = tm.getClass().getMethod(MTK_TELEPHONY_MANAGER_GET_SUBSCRIBER_ID_GEMINI
                    , new Class[] {int.class});
            String imsi = (String) getSubscriberIdGemini.invoke(tm
                    , new Object[] {0});
            if (!TextUtils.isEmpty(imsi)) {
                haveCMCCSimCard = (getOperatorsType(imsi) == 1) ? true : false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        if (!haveCMCCSimCard) {
            try {
                Method getSubscriberIdGemini = tm.getClass().getMethod(MTK_TELEPHONY_MANAGER_GET_SUBSCRIBER_ID_GEMINI
                        , new Class[] {int.class});
                String imsi = (String) getSubscriberIdGemini.invoke(tm
                        , new Object[] {1});
                if (!TextUtils.isEmpty(imsi)) {
                    haveCMCCSimCard = (getOperatorsType(imsi) == 1) ? true : false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return haveCMCCSimCard;
    }
            
    /**
     * Classifies by IMSI prefix. For example "460071234567890" starts with "46007" and gives 1,
     * "46001..." gives 2, "46003..." gives 3. Empty or other prefixes give 0. Callers here only
     * test for 1.
     */
    private int getOperatorsType(String imsi) {
        int operatorsType = 0;
        if (!TextUtils.isEmpty(imsi)) {
            if (imsi.startsWith("46000") || imsi.startsWith("46002") || imsi.startsWith("46007")) {
                operatorsType = 1;
            } else if (imsi.startsWith("46001")) {
                operatorsType = 2;
            } else if (imsi.startsWith("46003")) {
                operatorsType = 3;
            }
        }
        return operatorsType;
    }
            
    /**
     * Requires a non-empty subscriber ID but classifies by the configuration's mcc and mnc, not by
     * the IMSI digits. Example: mcc 460 with mnc 7 gives 1, mnc 1 gives 2, mnc 3 gives 3. Any
     * other value, a missing permission or an empty IMSI gives 0.
     */
    private int getOperatorsType(Context context) {
        int operatorsType = 0;
        PackageManager pm = context.getPackageManager();
        if ((pm.checkPermission("android.permission.READ_PHONE_STATE", context.getPackageName()))
                == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imsi = mTelephonyMgr.getSubscriberId();
            if (imsi != null && !imsi.equals("")) {
                int mcc = context.getResources().getConfiguration().mcc;
                int mnc = context.getResources().getConfiguration().mnc;
                if (mcc == 460) {
                    if (mnc == 0 || mnc == 2 || mnc == 7) {
                        operatorsType = 1;
                    } else if (mnc == 1) {
                        operatorsType = 2;
                    } else if (mnc == 3) {
                        operatorsType = 3;
                    } else {
                        operatorsType = 0;
                    }
                } else {
                    operatorsType = 0;
                }
            } else {
                operatorsType = 0;
            }
        } else {
            operatorsType = 0;
        }
        return operatorsType;
    }
        
        /**
         * Reads a static boolean by reflection. Field.get ignores its object argument for static
         * fields, so boolean.class here has no effect. A missing class or field is printed and
         * gives false. Each call repeats the lookup.
         */
        private boolean isMultiSimCard() {
            boolean isMultiSimCard = false;
            try {
                Class<?> c = Class.forName(MTK_FEATURE_CLASS_NAME);
                Field declaredField = c.getDeclaredField(MTK_FEATURE_FIELD_NAME);
                Object obj = declaredField.get(boolean.class);
                isMultiSimCard = (Boolean) obj;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return isMultiSimCard;
        }

        private void showAlert(Context context, int alertType, String url) {
            showAlert(context, alertType, null, url);
        }
        
        /**
         * Builds a title, numbered steps and a settings Intent per alert type. SDK_INT at most 13
         * opens wireless settings, and later versions open the main settings screen. Alert 2 lists
         * three steps, alert 3 two and alert 4 one. Alert 1 uses the plain confirm button and sets
         * no intent, so its yes button does nothing. An unknown type shows a dialog with an empty
         * message.
         */
        private void showAlert(Context context, int alertType, 
                DialogInterface.OnClickListener onCancelClickListener, String url) {
            String alertTitle = "";
            StringBuffer alertPromt = new StringBuffer(); 
            Intent settingIntent = null;
            String yesButtonStr = ALERT_YES_BUTTON_SETTINGS;
            String noButtonStr = ALERT_NO_BUTTON;
            switch (alertType) {
                case ALERT_TYPE_1:
                    alertTitle = ALERT_MESSAGE_OPERATORS_INCORRECT;
                    yesButtonStr = ALERT_YES_BUTTON_YES;
                    break;
                case ALERT_TYPE_2:
                    alertTitle = ALERT_MESSAGE_NETWORK_INCORRECT + "\n";
                    if (Build.VERSION.SDK_INT <= 13) {
                        alertPromt.append("1.").append(ALERT_MESSAGE_CHANGE_OPERATORS_FOR_2).append("\n")
                        .append("2.").append(ALERT_MESSAGE_CHANGE_NETWORK_FOR_2).append("\n")
                        .append("3.").append(ALERT_MESSAGE_CHANGE_APN_FOR_2).append("\n");
                        settingIntent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                    } else {
                        alertPromt.append("1.").append(ALERT_MESSAGE_CHANGE_OPERATORS_FOR_4).append("\n")
                        .append("2.").append(ALERT_MESSAGE_CHANGE_NETWORK_FOR_4).append("\n")
                        .append("3.").append(ALERT_MESSAGE_CHANGE_APN_FOR_4).append("\n");
                        settingIntent = new Intent(Settings.ACTION_SETTINGS);
                    }
                    break;
                case ALERT_TYPE_3:
                    alertTitle = ALERT_MESSAGE_NETWORK_INCORRECT + "\n";
                    if (Build.VERSION.SDK_INT <= 13) {
                        alertPromt.append("1.").append(ALERT_MESSAGE_CHANGE_NETWORK_FOR_2).append("\n")
                        .append("2.").append(ALERT_MESSAGE_CHANGE_APN_FOR_2).append("\n");
                        settingIntent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                    } else {
                        alertPromt.append("1.").append(ALERT_MESSAGE_CHANGE_NETWORK_FOR_4).append("\n")
                        .append("2.").append(ALERT_MESSAGE_CHANGE_APN_FOR_4).append("\n");
                        settingIntent = new Intent(Settings.ACTION_SETTINGS);
                    }
                    break;
                case ALERT_TYPE_4:
                    alertTitle = ALERT_MESSAGE_NETWORK_INCORRECT + "\n";
                    if (Build.VERSION.SDK_INT <= 13) {
                        alertPromt.append("1.").append(ALERT_MESSAGE_CHANGE_APN_FOR_2).append("\n");
                        settingIntent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                    } else {
                        alertPromt.append("1.").append(ALERT_MESSAGE_CHANGE_APN_FOR_4).append("\n");
                        settingIntent = new Intent(Settings.ACTION_SETTINGS);
                    }
                            
                    break;
                case ALERT_NONE:
                    // ALERT_NONE is the only path that notifies the listener, and it returns
                    // before any dialog is built.
                    if (mCheckListener != null) {
                        mCheckListener.onAPNCheckCorrect();
                    }
                    return;
                default:
                    break;
            }
            // The intent is copied to a final local because settingIntent is reassigned and the
            // anonymous listener can only capture a final variable.
            final Intent intent = settingIntent;
            DialogInterface.OnClickListener onYesClick = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (intent != null && mContext != null) {
                        mContext.startActivity(intent);
                        // Records a statistic with the URL only when a settings screen was
                        // started.
                        StatisticsManager.getInstance().
                        addStatistic(17, 1, 
                                url, 1);
                    }
                }
            };
            
            // Types 2 to 4 already end the title with a newline, so the title and the steps are
            // separated by a blank line.
            String alertMessage = alertTitle + "\n" + alertPromt.toString();
            // If MainController.mMainContext is null no dialog appears and neither listener is
            // ever called.
            if (MainController.mMainContext != null) {
                ApplicationUtils.showApnDialogs(
                        MainController.mMainContext, ALERT_TITLE, alertMessage
                        , yesButtonStr, noButtonStr, onYesClick, onCancelClickListener);
            }
        }
        
        /**
         * Called only when showAlert gets ALERT_NONE: the locale check passed and either no
         * matching SIM was found or the APN is cmwap.
         */
        public interface APNCheckListener {
            void onAPNCheckCorrect();
        }
}
