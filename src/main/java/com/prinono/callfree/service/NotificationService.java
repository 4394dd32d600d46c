/*
 * Runs notification-driven actions for calls, SMS auto mode and credit grants as a foreground
 * service. onStartCommand reads the action. Call actions are forwarded to CallManagerService and
 * announced by broadcast, and auto-mode actions flip a setting. ACTION_ADD_CREDIT, as built by
 * createAddCreditIntent, starts a background HandlerThread whose MessageHandler calls
 * requestOperation. That method posts a signed request, its reply reaches handleOperationResponse,
 * and the chain ends in finishOperation, which quits the thread and stops the service.
 */
package com.prinono.callfree.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.view.WindowManager;

import com.cysabex.localpreferences.widgets.LocalService;
import com.lorrivel.CipherUtils;
import com.common.firebase.database.CommonUser;
import com.common.twilio.TwilioManager;
import com.prinono.callfree.e.request.ApiRequests;
import com.prinono.callfree.calllog.CallLogManager;
import com.prinono.callfree.util.CallUtils;
import com.prinono.callfree.util.Logger2;
import com.prinono.callfree.util.ServiceStarter;
import com.prinono.callfree.modules.event.CommonUserDataChangedEvent;
import com.prinono.callfree.modules.event.UpdateTodayCreditEvent;
import com.prinono.callfree.modules.msg.activity.MessagingPreferenceActivity;
import com.prinono.callfree.modules.sms.AppSettingsUtils;
import com.prinono.callfree.modules.misc.MessageUtils;
import com.textfun.text.free.call.R;

import lib.net.retrofit.http.ApiCallback;
import lib.net.retrofit.http.ResultCallback;
import app.net.sign.RequestSigner;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationService extends LocalService {
	private MessageHandler handler;
	private Looper serviceLooper;
	/**
	 * Runs on the looper it is given, so requestOperation executes on the background thread
	 * started in onStartCommand; any message other than 1000 is dropped.
	 */
	private final class MessageHandler extends Handler {
		public MessageHandler (Looper looper) {
			super(looper);
		}
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 1000){
				requestOperation(String.valueOf(msg.obj), msg.arg1);
			}
		}
	}
    /**
     * Produces exactly the action and extras that the add-credit branch of onStartCommand reads; a
     * credit of 0 or less is ignored there.
     */
    public static Intent createAddCreditIntent(Context context, double creditDollars, int int_utm) {
        Intent intent = new Intent(context, NotificationService.class);
        intent.setAction("com.prinono.callfree.ACTION_ADD_CREDIT");
        intent.putExtra("credit", creditDollars);
        intent.putExtra("int_utm", int_utm);
        return intent;
    }

    /**
     * Stays true until the first onStartCommand. onCreate raises the foreground notification on
     * the first start and onStartCommand raises it on each later start, so every start calls
     * startForeground once.
     */
    private volatile boolean foregroundPending = true;

    private void startForegroundNotification() {
        try {
            // Below Android O nothing is shown, and any exception from startForeground is
            // swallowed so the start continues.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                startForeground(100001, CallUtils.buildForegroundNotification(this, "notification_service"));
            }
        } catch (Exception e) {
            // Ignore
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (foregroundPending) {
            startForegroundNotification();
        }
    }

    @Override
    public void onDestroy() {
        try {
            stopForeground(true);
        } catch (Throwable t) {
            // Ignore
        }
        super.onDestroy();
    }

    @Override
    @SuppressWarnings("unchecked")
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!foregroundPending) {
            startForegroundNotification();
        }
        foregroundPending = false;

        String action = intent.getAction();
        // The first two checks are separate ifs, but each action string matches only one branch,
        // so at most one block runs.
        if (!TextUtils.isEmpty(action)) {
            if (action.equals("com.prinono.callfree.DISABLE_AUTO_MODE")) {
                MessageUtils.setAutoMode(getBaseContext(), false);

            }
            if (action.equals("com.prinono.callfree.CANCEL_AUTO_MODE")) {
                // Auto mode is switched on only when this is the default SMS app and the
                // preference already reports auto mode; otherwise this action does nothing.
                if (AppSettingsUtils.isDefaultSmsApp(NotificationService.this)
                        && MessagingPreferenceActivity.isAutoMode(NotificationService.this)) {
                    MessageUtils.setAutoMode(getBaseContext(), true);
                }
            }
            if (action.equals("com.prinono.callfree.ACTION_CALLING_HANG_UP")) {
                Intent intentAction = new Intent(getBaseContext(),
                        CallManagerService.class);
                intentAction.setAction("com.prinono.callfree.ACTION_HANG_UP");
                ServiceStarter.startServiceSafely(getBaseContext(), intentAction, "NotificationService - 125");

                // STATE_END_CALL is broadcast right after the start request is made, not after
                // CallManagerService has acted on it.
                Intent intent2 = new Intent();
                intent2.setAction("com.prinono.callfree.STATE_END_CALL");
                getBaseContext().sendBroadcast(intent2);
            } else if (action.equals("com.prinono.callfree.ACTION_REJECT_CALL")) {
                Intent intentAction = new Intent(getBaseContext(),
                        CallManagerService.class);
                intentAction.setAction("com.prinono.callfree.REJECT_CALL");
                ServiceStarter.startServiceSafely(getBaseContext(), intentAction, "NotificationService - 140");

                Intent intent2 = new Intent();
                intent2.setAction("com.prinono.callfree.STATE_END_CALL");
                getBaseContext().sendBroadcast(intent2);
            } else if (action.equals("com.prinono.callfree.ACTION_CALLING_ANSWER")) {
                Intent intentAction = new Intent(getBaseContext(),
                        CallManagerService.class);
                intentAction.setAction("com.prinono.callfree.ACTION_ANSWER");
                ServiceStarter.startServiceSafely(getBaseContext(), intentAction, "NotificationService - 155");

                Intent intent2 = new Intent();
                intent2.setAction("com.prinono.callfree.STATE_CONNECTED");
                getBaseContext().sendBroadcast(intent2);
            } else if (action.equals("com.prinono.callfree.ACTION_ADD_CREDIT")){
                Double creditDollars = intent.getDoubleExtra("credit",0);
                int int_utm = intent.getIntExtra("int_utm",0);
                // Only positive amounts start work; 0, which is the extra's default, or a negative
                // value creates no thread.
                if(creditDollars >0){
                    // Each grant gets a new HandlerThread and overwrites handler and
                    // serviceLooper, so finishOperation quits the most recently started thread.
                    HandlerThread thread = new HandlerThread("NotificationService",
                            Process.THREAD_PRIORITY_BACKGROUND);
                    thread.start();

                    serviceLooper = thread.getLooper();
                    handler = new MessageHandler(serviceLooper);

                    Message msg = handler.obtainMessage(1000);
                    // The amount travels as text, e.g. 0.5 becomes "0.5", and the utm code travels
                    // as arg1.
                    msg.obj = String.valueOf(creditDollars);
                    msg.arg1 = int_utm;
                    msg.sendToTarget();
                }
            }
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /*
     * Requests a credit grant; int_utm 1 to 4 selects the sku, other values are ignored.
     */
    public void requestOperation(String dollar,int int_utm){
    	// Runs only from MessageHandler, so handler and serviceLooper are already set for
    	// finishOperation. An empty uid or an empty credential stops the service before any
    	// request is made.
    	final CommonUser user = CommonUser.getCurrentUser();
    	if (TextUtils.isEmpty(user.getUid())) {
            finishOperation();
            return;
        }
        String twMDN = TwilioManager.getInstance().getCredential();
        if(TextUtils.isEmpty(twMDN)){
        	finishOperation();
        	return;
        }
     long now = System.currentTimeMillis();
     Map<String, Object> credentials = new HashMap<>();
     String area = user.getRegArea();
     String num = user.getNumParam();
     String type = user.getLoginType();
     // For device logins the area is blanked, so uid is the bare number: area "86" and num "123"
     // give uid "86123", or "123" for a device login.
     if (TextUtils.equals("device", type)) {
         area = "";
     }
     credentials.put("uid", area + num);
     credentials.put("area", area);
     credentials.put("num", num);
     credentials.put("time", now);
     String url = "operation.php";
     String sku = "";
     // int_utm 2 is the only value that changes the endpoint. Values 1, 3 and 4 post to
     // operation.php with their own sku, and any other value stops the service.
     if(int_utm == 2){
    	 sku = "push_coins";
    	 url = "push_coins.php";
     } else if(int_utm == 1) {
    	 sku = "operation_float_btn";
     } else if(int_utm == 3){
     	 sku = "sku_call_bonus";
     } else if(int_utm == 4){
    	 sku = "sku_sms_bonus";
     } else {
    	 finishOperation();
    	 return;
     }
     credentials.put("sku", sku);
     credentials.put("dollar", dollar);
     String packagename = "com.textfun.text.free.call";
     credentials.put("packagename", packagename);
     credentials.put("type", type);
     
     Logger2.logDebug("NotificationService", "area :" + area);
     Logger2.logDebug("NotificationService", "num :" + num);
     Logger2.logDebug("NotificationService", "time :" + now);
     Logger2.logDebug("NotificationService", "sku :" + sku);
     Logger2.logDebug("NotificationService", "dollar :" + dollar);
     Logger2.logDebug("NotificationService", "packagename :" + packagename);
     Logger2.logDebug("NotificationService", "type :" + type);
     
     // The digest covers area and num twice, then time, sku, dollar, package name, login type,
     // credential, app signature hash and the JNI key, concatenated in that order. The receiving
     // side must rebuild the same string, so reordering or adding a field breaks the match.
     String md5 = RequestSigner.md5((area + num
            		+ area +  num + now + sku + dollar +
            		packagename + type + twMDN + CallUtils.getAppSignatureHashFor(this.getBaseContext()) + CipherUtils.getCipherKeyFromJNI()
                    ).getBytes());
     credentials.put("md5", md5);
        
     // On success the raw body goes to handleOperationResponse, which finishes after parsing; on a
     // fault the service finishes at once.
     ApiRequests.postSignedMessage(url, credentials, new ApiCallback(new ResultCallback() {
         @Override
         public void onSuccess(String response) {
        	 handleOperationResponse(new String(response));	 
         }

         @Override
         public void onFault(String response, Throwable throwable) {
             throwable.printStackTrace();
             finishOperation();
         }
     }));
    }
    
    private void finishOperation() {
        // Drops queued messages before quitting the looper, then stops the service; it is meant to
        // run once per grant, after the request completes or is abandoned.
        handler.removeCallbacksAndMessages(null);
        serviceLooper.quit();
        stopSelf();
    }

    public void handleOperationResponse(String response){
    	CommonUser user = CommonUser.getCurrentUser();
    	if (user == null || TextUtils.isEmpty(user.getUid())) {
            return;
        }
        try {
            JSONObject json = new JSONObject(response);
            boolean result = json.optBoolean("result", false);
            String message = json.optString("message");
            String uid = json.optString("uid");
            // optDouble yields NaN when credit or dollar is absent, and that value flows unchanged
            // into the formatted message and setDollars.
            Double credit = json.optDouble("credit");
            Double dollar = json.optDouble("dollar");
            if (result) {
                Map<String, String> values = new HashMap<>();
                values.put("body", getString(R.string.get_credits_message_number, CallUtils.formatCentsPrecise(this, dollar, false)));
                values.put("msg_type", "notify_operation");
                CallLogManager.handleNotifySms(this, values);
                // The balance is replaced with the server's credit rather than added to. Listeners
                // are then told through a change-type 1 event plus a today-credit refresh.
                user.setDollars(credit);

                CommonUserDataChangedEvent userDataChangedEvent = new CommonUserDataChangedEvent();
                userDataChangedEvent.setChangeType(1);
                EventBus.getDefault().post(userDataChangedEvent);

                EventBus.getDefault().post(new UpdateTodayCreditEvent(0));
            }
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }finally {
            finishOperation();
        }
    }
    
}
