/*
 * Receives JavaScript calls as an action name plus a JSON argument array, reads the arguments by
 * position with defaults, and forwards them to the one NorraraGameServices created in initialize.
 * init keeps its callback open, so the same JavaScript callback gets onInitDone and then every ad
 * event as a string. Ad-showing actions answer once through success with the SDK's error string,
 * which is empty when there was none. trackView and trackEvent send no result back.
 */
package com.norrara.sdk;

import android.content.Context;
import android.util.Log;

import com.norrara.sdk.ads.AdEvents;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova bridge: maps JavaScript action names onto NorraraGameServices and sends results back
 * through the CallbackContext.
 */
public class NorraraPlugin extends CordovaPlugin
{	
    private final String LOGTAG = "NorraraPlugin";

    private CordovaInterface cordova;

    private NorraraGameServices norraraSDK;

    public NorraraPlugin()
    {
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView)
    {
        super.initialize(cordova, webView);
        this.cordova = cordova;

        Log.i(LOGTAG, "init NorraraPlugin");

        Context context = webView.getContext();
        this.norraraSDK = new NorraraGameServices(context);
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException
    {
        // Returning false tells Cordova the action was not handled; the error result has already
        // been sent by then.
        boolean handled = true;
        Log.i(LOGTAG, "action: " + action);

        if (action.equals("init"))
        {
        	init(args, callbackContext);
        }
        else if (action.equals("showAd"))
        {
        	showAd(args, callbackContext);
        }
        else if (action.equals("forceAd"))
        {
        	forceAd(callbackContext);
        }
        else if (action.equals("submitHighscore"))
        {
        	submitHighscore(args, callbackContext);
        }
        else if (action.equals("levelUp"))
        {
        	levelUp(callbackContext);
        }
        else if (action.equals("gameOver"))
        {
        	gameOver(callbackContext);
        }
        else if (action.equals("trackView"))
        {
        	trackView(args, callbackContext);
        }
        else if (action.equals("trackEvent"))
        {
        	trackEvent(args, callbackContext);
        }
        else
        {
            callbackContext.error("unknown action: " + action);
            handled = false;
        }

        return handled;
    }
   
    private void init(JSONArray args, final CallbackContext callbackContext)
    {
        // A missing index gives the stated default, so an empty argument array means app id "" in
        // non-test mode.
        String appid = args.optString(0, "");
        boolean isTestmode = args.optBoolean(1, false);

        Log.i(LOGTAG, "appId: " + appid);
        Log.i(LOGTAG, "isTestmode: " + isTestmode);
       	// The AdEvents object below captures the same callbackContext, so ad events that happen
       	// long after init still reach the JavaScript init callback.
       	norraraSDK.init(appid, isTestmode, new SDKCallback() {	
   			@Override
   			public void onDone(String error) {
   				// "" means the SDK is initialized; otherwise the error ends this init call.
   				if (error.isEmpty()) {
   					sendEvent(callbackContext, "onInitDone");
   				} else {
   					callbackContext.error(error);
   				}
   			}
   		}, new AdEvents()
        {
			@Override
			public void onAdClosed() {
				sendEvent(callbackContext, "onAdClosed");			
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				// The error code is appended to the event name; code 3 arrives as
				// "onAdFailedToLoad:3".
				sendEvent(callbackContext, "onAdFailedToLoad:"+ errorCode);
			}

			@Override
			public void onAdLeftApplication() {
				sendEvent(callbackContext, "onAdLeftApplication");
			}

			@Override
			public void onAdOpened() {
				sendEvent(callbackContext, "onAdOpened");
			}

			@Override
			public void onAdLoaded() {
				sendEvent(callbackContext, "onAdLoaded");
			}
        });      	
    }
    
    private void sendEvent(final CallbackContext callbackContext, final String event) {
        PluginResult result = new PluginResult(PluginResult.Status.OK, event);
        // Keeping the callback lets Cordova deliver further results to the same JavaScript
        // callback. Without it, the first event would close the callback and later ad events would
        // be lost.
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
	}

	private void showAd(JSONArray args, final CallbackContext callbackContext)
    {
        // A missing first argument means a non-forced ad.
        boolean force = args.optBoolean(0, false);
        norraraSDK.showAd(force, new SDKCallback() {	
			@Override
			public void onDone(String error) {
				// The error string, "" when nothing failed, always arrives through success, so
				// JavaScript must check the text to tell failure from success.
				callbackContext.success(error);				
			}
		}, cordova.getActivity());
      
    }

	
    private void forceAd(final CallbackContext callbackContext)
    {        
        norraraSDK.forceAd(new SDKCallback()
        {
			@Override
			public void onDone(String error) {
				callbackContext.success(error);
			}
		}, cordova.getActivity());
    }    
    
    private void submitHighscore(JSONArray args, final CallbackContext callbackContext)
    {
        // A missing level or score becomes 0.
        int level = args.optInt(0, 0);
        int score = args.optInt(1, 0);

        norraraSDK.submitHighscore(level, score, new SDKCallback()
        {
			@Override
			public void onDone(String error) {
				callbackContext.success(error);				
			}
		}, cordova.getActivity());       	
    }
    
    private void levelUp(final CallbackContext callbackContext)
    {
  		norraraSDK.levelUp(new SDKCallback()
        {
			@Override
			public void onDone(String error) {
				callbackContext.success(error);
			}
		}, cordova.getActivity());
    }   
    
    private void gameOver(final CallbackContext callbackContext)
    {        
        norraraSDK.gameOver(new SDKCallback()
        {
			@Override
			public void onDone(String error) {
				callbackContext.success(error);
			}
		}, cordova.getActivity());
    }
    
    private void trackView(JSONArray args, final CallbackContext callbackContext)
    {
    	String viewName = args.optString(0, "");
    	norraraSDK.trackView(viewName);
    }
    
    private void trackEvent(JSONArray args, final CallbackContext callbackContext)
    {
    	String category = args.optString(0, "");
    	String action = args.optString(1, "");
    	String label = args.optString(2, "");
    	
    	Long value = null;
		// isNull is true both for a missing fourth argument and for JSON null, so
		// ["ui","tap","play"] passes a null value on to the analytics call.
		if (!args.isNull(3)) {
		   // A numeric string counts as its number; any other non-number becomes 0.
		   value = args.optLong(3);
		}
		
		Log.i(LOGTAG, "trackEvent: " + category + "/" + action + "/" + label + "/" + value);
    	
    	norraraSDK.trackEvent(category, action, label, value);
    }
}
