/*
 * Bridges a JavaScript payment call to the payment SDK's PayTask and reports the outcome as an
 * onPayment event. pay builds a Handler, then starts a new thread that runs payV2 against the
 * current Activity and posts the returned map back to that Handler as a message with what = 1. The
 * Handler wraps the map in PayResult and emits its result and resultStatus strings to JavaScript.
 */
package com.valnevio.turbo.modules;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.alipay.sdk.app.PayTask;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;

import java.util.Map;

import util.PayResult;

public class NativeAlipayModule extends NativeAlipaySpec {
  public static final String NAME = "NativeAlipay";

  public NativeAlipayModule(ReactApplicationContext context) {
    super(context);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  @SuppressLint("HandlerLeak")
  public void pay(String orderInfo, Promise promise) {
    // Handler() with no Looper argument binds to the Looper of whichever thread runs pay, so
    // handleMessage runs on that thread and not on payThread.
    Handler handler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        switch (msg.what) {
          // Only what = 1 is handled, matching the message built in payRunnable below; any other
          // code falls to default and is ignored.
          case 1: {
            // msg.obj is the map returned by payV2, and PayResult supplies the two strings copied
            // into params.
            PayResult payResult = new PayResult((Map<String, String>) msg.obj);
            String resultInfo = payResult.getResult();
            String resultStatus = payResult.getResultStatus();
            WritableMap params = Arguments.createMap();
            params.putString("result", resultInfo);
            params.putString("resultStatus", resultStatus);
            emitOnPayment(params);
            break;
          }
          default:
            break;
        }
      }
    };

    // payV2 waits for the payment UI to return a result map, so it runs on its own thread and
    // hands the map back through handler.
    Runnable payRunnable = () -> {
      // The activity is read when the worker thread runs, not when pay is called.
      Activity activity = getReactApplicationContext().getCurrentActivity();
      PayTask alipay = new PayTask(activity);
      Map<String, String> result = alipay.payV2(orderInfo, true);
      Message msg = new Message();
      msg.what = 1;
      msg.obj = result;
      handler.sendMessage(msg);
    };
    // Each call starts its own thread, so overlapping pay calls each run payV2 and each emit their
    // own onPayment event.
    Thread payThread = new Thread(payRunnable);
    payThread.start();
  }

}
