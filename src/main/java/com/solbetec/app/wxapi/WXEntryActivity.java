/*
 * Receives WeChat's replies to this app. On each launch or new intent it has the OpenSDK API parse
 * the intent and call back onReq or onResp, then finishes at once, so it never stays on screen.
 * Only a SendAuth answer is acted on. Its error code, code and state are written to
 * WeChatAuthStore first, and then the running MainActivity is brought forward with a flag extra so
 * that its plugin reads the stored answer.
 */
package com.solbetec.app.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.solbetec.app.BuildConfig;
import com.solbetec.app.MainActivity;
import com.solbetec.app.WeChatAuthPlugin;
import com.solbetec.app.WeChatAuthStore;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat delivers its answers here, the OpenSDK's fixed place. An authorization answer is stored
 * and handed to the running MainActivity, whose WeChatAuth plugin resolves the waiting call.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The API must exist before handle runs, because handle uses it. The third argument asks
        // the SDK to check the signature of the app that sent the reply.
        api = WXAPIFactory.createWXAPI(this, BuildConfig.WECHAT_APP_ID, true);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        try {
            api.handleIntent(intent, this);
        } finally {
            // The finish call is in finally, so the activity closes even when handleIntent throws
            // or the intent is not one the SDK recognises.
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (!(resp instanceof SendAuth.Resp)) {
            return;
        }
        SendAuth.Resp auth = (SendAuth.Resp) resp;
        // The answer is saved before MainActivity starts, so it survives even when no call is
        // waiting for it.
        WeChatAuthStore.saveResponse(this, auth.errCode, auth.code, auth.state);
        // CLEAR_TOP together with SINGLE_TOP reuses the MainActivity already in the task, which
        // gets this intent through onNewIntent instead of a second instance being created.
        startActivity(new Intent(this, MainActivity.class)
            .putExtra(WeChatAuthPlugin.EXTRA_WECHAT_AUTH_RESPONSE, true)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }
}
