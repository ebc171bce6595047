/*
 * Robolectric tests that feed WeChat SDK responses to WXEntryActivity and check what arrives at
 * the static LoginWXEntryActivity.callback. setUp installs a callback that records each success
 * body, or a "code data" failure string, in events. fromWeChat builds the launch intent with the
 * SDK's own sender, and finishes starts the activity with that intent. Each test checks that the
 * activity finishes, then compares events with the expected list.
 */
package com.telvovex.jsccc.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.norvarel.framework.http.callback.RequestCallback;
import com.norvarel.framework.http.model.APIStatus;
import com.norvarel.open.biz.login.activity.LoginWXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    /**
     * JUnit creates a new test instance per test method, so this list starts empty in every test.
     */
    private final List<Object> events = new ArrayList<>();

    @Before
    public void setUp() {
        // The field is static, so it is replaced before every test; otherwise a callback left from
        // an earlier test would receive these events.
        LoginWXEntryActivity.callback = new RequestCallback() {
            @Override
            public void onSuccess(Object body) {
                events.add(body);
            }

            @Override
            public void onFailed(APIStatus status) {
                // A failure is recorded as its code and data joined by a space; the cancel test
                // expects ERR_USER_CANCEL with errStr "cancelled" to arrive as "-2 cancelled".
                events.add(status.code + " " + status.data);
            }
        };
    }

    /** Plays WeChat with the SDK's own sender; returns the intent that Android was asked to start. */
    private Intent fromWeChat(BaseResp resp) {
        Application app = RuntimeEnvironment.getApplication();
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.content = "weixin://sendresp?appid=wx123";
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        // If send() reports failure, the test stops here rather than failing later when it looks
        // up the started intent.
        assertTrue(MMessageActV2.send(app, args));
        // WeChat adds the token; send() doesn't.
        return shadowOf(app).getNextStartedActivity().putExtra("wx_token_key", "com.tencent.mm.openapi.token");
    }

    private boolean finishes(Intent intent) {
        // setup() runs the create, start and resume steps, and isFinishing() then shows whether
        // the activity called finish during them.
        return Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get().isFinishing();
    }

    @Test
    public void loginCodeReachesCallback() {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "code-123";
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        assertTrue(finishes(fromWeChat(resp)));
        // Exactly one event is expected: the auth code, passed as the success body.
        assertEquals(Arrays.asList("code-123"), events);
    }

    @Test
    public void cancelFailsAndForeignIntentOnlyFinishes() {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        resp.errStr = "cancelled";
        assertTrue(finishes(fromWeChat(resp)));
        // An empty intent carries no WeChat response, so the activity must still finish without
        // adding to events; the final assertion checks this.
        assertTrue(finishes(new Intent()));
        assertEquals(Arrays.asList("-2 cancelled"), events);
    }
}
