/*
 * Receives the login answer as an Activity start, passes the intent through the SDK's
 * handleIntent, which dispatches to onReq or onResp, and closes itself once handled. The result
 * goes to the static callback, which the login flow must set, along with appId, before it sends
 * the request; the activity keeps no state of its own.
 */
package com.norvarel.open.biz.login.activity;

import android.app.Activity;
import android.os.Bundle;

import com.norvarel.framework.http.callback.RequestCallback;
import com.norvarel.framework.http.model.APIStatus;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Started by WeChat with its answer to a login request; hands the login code, or WeChat's error,
 * to the login flow's callback and finishes.
 */
public class LoginWXEntryActivity extends Activity implements IWXAPIEventHandler {
    /**
     * Set by the login flow before it asks WeChat.
     */
    public static String appId;
    /**
     * Static, so it outlives the Activity that set it; each answer goes to whatever callback was
     * set last.
     */
    public static RequestCallback callback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // handleIntent returns false when the intent is not an SDK message; no handler will run
        // then, so the activity closes at once.
        if (!WXAPIFactory.createWXAPI(this, appId, false).handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests started from the other side are not handled here; the activity just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only a SendAuth response with ERR_OK carries a login code; any other answer, a cancel
        // included, reaches onFailed with the SDK's errCode and errStr.
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            callback.onSuccess(((SendAuth.Resp) resp).code);
        } else {
            callback.onFailed(new APIStatus<>(resp.errCode, resp.errStr));
        }
        finish();
    }
}
