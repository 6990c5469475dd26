/*
 * Robolectric tests for the WeChatAuth plugin and WeChatAuthStore. installWeChat adds a package
 * under WeChat's package name, signed with the certificate below, which the availability checks
 * and authorize depend on. answer replays an authorization reply the way the OpenSDK sends one
 * between apps. It launches WXEntryActivity with that reply and then delivers the intent the
 * activity starts to the running MainActivity, completing the round trip that authorize waits for.
 * The final test drives begin, saveResponse and consume on the store directly.
 */
package com.solbetec.app;

import static com.solbetec.app.Page.rejection;
import static com.solbetec.app.Page.resolved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.solbetec.app.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/** The WeChat app is a stand-in here: its package, installed with WeChat's public signing certificate. */
@RunWith(RobolectricTestRunner.class)
public class WeChatAuthPluginTest {
    /**
     * Signature takes the certificate as a hex string. The tests rely on the SDK accepting a
     * package signed with it as WeChat.
     */
    private static final String WECHAT_CERTIFICATE = "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a170d3431303131313134333933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a3077eb04ad341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499";

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * answer feeds new intents to this activity through the controller, so the controller is kept
     * as well as the activity.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();

    private void installWeChat() {
        PackageInfo weChat = new PackageInfo();
        // MM_ENTRY_PACKAGE_NAME is the package name the OpenSDK looks for as WeChat.
        weChat.packageName = MMessageActV2.MM_ENTRY_PACKAGE_NAME;
        weChat.signatures = new Signature[] {new Signature(WECHAT_CERTIFICATE)};
        shadowOf(application.getPackageManager()).installPackage(weChat);
    }

    private PluginCall call(String method) throws Exception {
        return Page.call(activity, "WeChatAuth", method, "{}");
    }

    /** WeChat's successful answer goes back to the app's WXEntryActivity, sent as the OpenSDK sends between apps. */
    private void answer(String code, String state) {
        SendAuth.Resp response = new SendAuth.Resp();
        response.code = code;
        response.state = state;
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = application.getPackageName();
        args.content = "weixin://sendresp";
        args.bundle = new Bundle();
        // The response is written into the bundle the way the SDK writes it, so handleIntent in
        // WXEntryActivity can parse it back into a SendAuth.Resp.
        response.toBundle(args.bundle);
        // handleIntent ignores intents that lack this token.
        args.bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        // The context reports WeChat's package name, so the sender package recorded in the intent
        // is WeChat's rather than this app's.
        MMessageActV2.send(new ContextWrapper(application) {
            @Override
            public String getPackageName() {
                return MMessageActV2.MM_ENTRY_PACKAGE_NAME;
            }
        }, args);
        // Robolectric only records started intents, so the test launches WXEntryActivity with the
        // recorded intent by hand. Its onResp then starts MainActivity.
        Robolectric.buildActivity(WXEntryActivity.class, shadowOf(application).getNextStartedActivity()).setup();
        // singleTask: the running MainActivity gets WXEntryActivity's intent as a new intent.
        controller.newIntent(shadowOf(application).getNextStartedActivity());
    }

    @Test
    public void isAvailableAndAuthorizeNeedWeChatInstalled() throws Exception {
        // Before installWeChat no such package exists, so isAvailable reports installed as false
        // and authorize rejects at once instead of waiting.
        assertFalse(resolved(call("isAvailable")).getBoolean("installed"));
        assertEquals("WECHAT_NOT_INSTALLED", rejection(call("authorize")));
        installWeChat();
        JSObject available = resolved(call("isAvailable"));
        assertTrue(available.getBoolean("configured"));
        assertTrue(available.getBoolean("installed"));
    }

    @Test
    public void authorizeResolvesWithWeChatsCode() throws Exception {
        installWeChat();
        // authorize stays pending. Its only visible effect is the intent it sent to WeChat's
        // package.
        PluginCall authorize = call("authorize");
        Intent sent = shadowOf(application).getNextStartedActivity();
        assertEquals(MMessageActV2.MM_ENTRY_PACKAGE_NAME, sent.getComponent().getPackageName());
        // Rebuilding the request from the intent's extras reads back exactly what the plugin asked
        // for.
        SendAuth.Req request = new SendAuth.Req(sent.getExtras());
        assertEquals("snsapi_userinfo", request.scope);
        assertEquals(32, request.state.length());
        // While one authorize is pending, a second is refused at once and the first is left
        // untouched.
        assertEquals("WECHAT_AUTH_IN_PROGRESS", rejection(call("authorize")));

        // Echoing the request's 32-character state lets the store's state check pass, so the
        // pending call resolves with the code.
        answer("CODE", request.state);
        JSObject result = resolved(authorize);
        assertEquals("success", result.getString("status"));
        assertEquals("CODE", result.getString("code"));
    }

    @Test
    public void anAnswerWithNoWaitingCallIsHandedOverOnce() throws Exception {
        // begin records the expected state without any plugin call. The answer therefore arrives
        // with no call waiting and must stay in the store.
        WeChatAuthStore.begin(activity, "state");
        answer("CODE", "state");
        assertEquals("CODE", resolved(call("consumePendingResponse")).getString("code"));
        // consumePendingResponse hands the stored answer over once and clears it, so the second
        // call sees status none.
        assertEquals("none", resolved(call("consumePendingResponse")).getString("status"));
    }

    /** Instrumented, so that the store's clock is the one ShadowSystemClock moves. */
    @Test
    @Config(instrumentedPackages = "com.solbetec.app")
    public void storeJudgesCancelStateAndAge() {
        // Each begin starts a new attempt, so the three cases do not affect one another.
        WeChatAuthStore.begin(activity, "state");
        // A cancel is reported as the status cancelled rather than as an error, even though it has
        // no code.
        WeChatAuthStore.saveResponse(activity, BaseResp.ErrCode.ERR_USER_CANCEL, null, "state");
        assertEquals("cancelled", WeChatAuthStore.consume(activity).status);

        WeChatAuthStore.begin(activity, "state");
        // Here the error code is OK and a code is present, so only the differing state can cause
        // the rejection.
        WeChatAuthStore.saveResponse(activity, BaseResp.ErrCode.ERR_OK, "CODE", "other");
        assertEquals("WECHAT_STATE_MISMATCH", WeChatAuthStore.consume(activity).error);

        WeChatAuthStore.begin(activity, "state");
        // The reply is otherwise valid, so six minutes between begin and the answer must exceed
        // the store's age limit. That limit is therefore below six minutes.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
        WeChatAuthStore.saveResponse(activity, BaseResp.ErrCode.ERR_OK, "CODE", "state");
        assertEquals("WECHAT_AUTH_EXPIRED", WeChatAuthStore.consume(activity).error);
    }
}
