/*
 * Lazily created holder for the Firebase Remote Config instance. Construction applies settings and
 * in-app defaults from an XML resource, then starts a fetch. A successful fetch activates the
 * values, posts a RemoteConfigEvent and asks the application to reload its policies. Other code
 * reads values through getRemoteConfig and sees the defaults until a fetch has been activated.
 */
package app.config;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.prinono.callfree.CallFreeApplication;
import com.textfun.text.free.call.R;

import org.greenrobot.eventbus.EventBus;

public class RemoteConfigManager {
    private static final String TAG = "CommonRemoteConfig";

    private static RemoteConfigManager instance;
    private FirebaseRemoteConfig remoteConfig;

    private RemoteConfigManager() {
        remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();
        remoteConfig.setConfigSettings(configSettings);
        // Defaults are set before the first fetch so reads made while the fetch is pending return
        // these values.
        remoteConfig.setDefaults(R.xml.firebase_remote_config_defaults);
        fetchConfig2();
    }

    public static RemoteConfigManager getInstance() {
        if (instance == null) {
            instance = new RemoteConfigManager();
        }
        return instance;

    }

    public  void fetchConfig2(){
        Log.d(TAG, "fetchConfig()");
        // A cache expiration of 3600 seconds: a fetch within an hour of the last successful one
        // may be served from cached values instead of the network.
        remoteConfig.fetch(3600L)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if(task.isSuccessful()){
                            Log.d(TAG, "Remote Config Fetch Succeeded");
                            // Values are activated before the event is posted and policies are
                            // reloaded, so subscribers read the new values.
                            remoteConfig.activateFetched();
                            EventBus.getDefault().post(new RemoteConfigEvent());
                            CallFreeApplication.getInstance().reloadPolicies();
                        }else{
                            Log.d(TAG, "Remote Config Fetch failed");
                        }
                    }
                });

    }

    public FirebaseRemoteConfig getRemoteConfig() {
        return remoteConfig;
    }
}
