/*
 * Acts as a singleton Observable that registers one BroadcastReceiver when the class loads. It
 * turns selected broadcasts into JSON messages for its observers. Each message carries a numeric
 * "action": 1 for a package install, 2 for a connectivity change and 3 for media unmount. Codes 5,
 * 4 and 6 are for the three notification click actions, in that order. Observers are called on the
 * thread that delivers the broadcast, which is the main thread for a registerReceiver call without
 * a Handler. AppContext must already hold a Context when this class first loads.
 */
package com.jallatix.base.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;

import com.jallatix.base.app.AppContext;
import com.jallatix.base.device.ExternalStorage;
import com.jallatix.base.log.ErrorLogger;
import com.jallatix.base.device.DeviceInfo;

import java.util.Observable;

import org.json.JSONException;
import org.json.JSONObject;

public final class NetworkReceiver extends Observable {
    
    /**
     * This is an inner class so that it can call the outer Observable's setChanged and
     * notifyObservers.
     */
    private final class ActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null)
                return;
            String action = intent.getAction();
            if(Intent.ACTION_PACKAGE_ADDED.equals(action)){
                JSONObject data = new JSONObject();
                try {
                    data.put("action", 1);
                    // The scheme-specific part of a "package:a.b.c" URI is the package name
                    // "a.b.c".
                    data.put("pkgname", intent.getData().getSchemeSpecificPart());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // notifyObservers does nothing unless setChanged has been called first, and it
                // clears the flag afterwards.
                setChanged();
                notifyObservers(data);
            }else if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action)){
                JSONObject data = new JSONObject();
                try {
                    data.put("action", 2);
                    data.put("nws", DeviceInfo.getInstance().getNetworkType());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                setChanged();
                notifyObservers(data);
            }else if(Intent.ACTION_MEDIA_UNMOUNTED.equals(action)){
                JSONObject data = new JSONObject();
                try {
                    data.put("action", 3);
                    int sd_state = 0;
                    // sd_state is 1 if storage is still unmounted when checked, and 0 if it is
                    // mounted again by then.
                    if(!ExternalStorage.isExternalStorageMounted()){
                        sd_state = 1;
                    }
                    data.put("sd_state", sd_state);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                setChanged();
                notifyObservers(data);
            }else if ("com.adsage.sdk.dlplugin.notification_click_action".equals(action)) {
                JSONObject data = new JSONObject();
                try {
                    // A missing id becomes 0. A missing url leaves the "url" key out, because
                    // putting a null value into a JSONObject removes the key.
                    long notifactionId = intent.getLongExtra("notifactionId", 0);
                    String url = intent.getStringExtra("url");
                    data.put("action", 5);
                    data.put("notifactionId", notifactionId);
                    data.put("url", url);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                setChanged();
                notifyObservers(data);
            }else if ("com.adsage.sdk.dlplugin.notification_nofinishclick_action".equals(action)) {
                JSONObject data = new JSONObject();
                try {
                    long notifactionId = intent.getLongExtra("notifactionId", 0);
                    String url = intent.getStringExtra("url");
                    data.put("action", 4);
                    data.put("notifactionId", notifactionId);
                    data.put("url", url);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                setChanged();
                notifyObservers(data);
            }else if ("com.adsage.sdk.dlplugin.notification_error_click_action".equals(action)) {
                JSONObject data = new JSONObject();
                try {
                    long notifactionId = intent.getLongExtra("notifactionId", 0);
                    String url = intent.getStringExtra("url");
                    data.put("action", 6);
                    data.put("notifactionId", notifactionId);
                    data.put("url", url);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                setChanged();
                notifyObservers(data);
            }
        }
    }
    private ActionReceiver receiver;
    /**
     * Created eagerly at class initialisation, so the receiver is registered on the first access
     * to this class.
     */
    private static NetworkReceiver instance = new NetworkReceiver();
    private static final Object lock = new Object();
    
    private NetworkReceiver() {
        try {
            this.receiver = new ActionReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_USER_PRESENT);
            intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            intentFilter.addAction("com.adsage.sdk.dlplugin.notification_click_action");
            intentFilter.addAction("com.adsage.sdk.dlplugin.notification_nofinishclick_action");
            intentFilter.addAction("com.adsage.sdk.dlplugin.notification_error_click_action");
            // The receiver is registered twice, the second time with a copy of the filter that
            // also requires a "package" data scheme, which package-added broadcasts carry.
            register(intentFilter);
            // The copy keeps all earlier actions but now requires the "package" scheme. Broadcasts
            // without data, such as the connectivity change, do not match it and are delivered
            // once. Package-added broadcasts match only the copy.
            intentFilter = new IntentFilter(intentFilter);
            intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
            intentFilter.addDataScheme("package");
            register(intentFilter);
        } catch (Exception e) {
            // On failure the instance still exists but may be receiving fewer broadcasts or none.
            ErrorLogger.log(getClass(), e);
        }
    }

    // Not exported where the platform allows it: only the system and this app's notifications reach it.
    private void register(IntentFilter intentFilter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            AppContext.getContext().registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            AppContext.getContext().registerReceiver(receiver, intentFilter);
        }
    }

    public static NetworkReceiver getInstance() {
        // The static initialiser has normally set the instance already, so this branch only runs
        // if it is still null.
        if(instance == null){
            synchronized (lock) {
                if(instance == null)
                    instance = new NetworkReceiver();
            }
        }
        return instance;
    }
}
