/*
 * Drives MainActivity under Robolectric and checks how it serves its bundled shell files, routes
 * links and `/app/do/` verbs, runs the update check, handles call audio, sign-in returns, back
 * presses, load errors and permissions, and restores state. Every test starts from a freshly
 * set-up activity. Most tests push a URL through the WebView's client with `go` or `serve`, then
 * read the outcome from Robolectric shadows: the next started intent, the last loaded URL, the
 * last evaluated script or the latest toast. Store tests replace the activity's update manager
 * through reflection before they trigger a check.
 */
package io.mimebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String SITE = "https://site.example";
    /**
     * The sign-in verb accepts this 43-character challenge and refuses it with one more character
     * appended.
     */
    private static final String CHALLENGE = "abcdefghijklmnopqrstuvwxyz_ABCDEFGHIJKLMNO-"; // 43

    /**
     * Set by `start` and reassigned there, so a test that calls `start` again works on the new
     * activity from then on.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;
    private ShadowWebView page;
    private WebViewClient client;

    /**
     * Each test begins from a plain launch with no intent and no saved state; tests that need a
     * sign-in intent or a restore call `start` again.
     */
    @Before public void launch() { start(null, null); }

    // --- 1. the start and the shell files

    @Test public void starts() throws IOException {
        assertEquals(SITE + "/app/", page.getLastLoadedUrl());
        // The launch has already loaded the shell URL. Intercepting that main-frame GET returns
        // the bundled HTML, not a network response.
        WebResourceResponse shell = serve("GET", SITE + "/app/", true);
        assertEquals("text/html", shell.getMimeType());
        assertTrue(text(shell).contains("<script src=\"/app/app.js\">"));
    }

    @Test public void servesShellFilesWithThePolicyAndNoStore() throws IOException {
        // The French shell path gets a page marked `lang="fr"`. The offline page links back to the
        // shell.
        assertTrue(text(serve("GET", SITE + "/fr/app/", true)).contains("lang=\"fr\""));
        assertTrue(text(serve("GET", SITE + "/app/offline/", true)).contains("href=\"/app/\""));
        // A subresource request (not main frame) for the shell script comes back with no-store
        // caching and a policy that opens with `default-src 'self'`.
        WebResourceResponse script = serve("GET", SITE + "/app/app.js", false);
        assertEquals("text/javascript", script.getMimeType());
        Map<String, String> headers = script.getResponseHeaders();
        assertEquals("no-store", headers.get("Cache-Control"));
        assertTrue(headers.get("Content-Security-Policy").startsWith("default-src 'self';"));
    }

    @Test public void refusesWhatTheBundleDoesNotServe() {
        // A null response lets the WebView fetch the URL itself. This covers a non-GET request,
        // another host, an unbundled file and a path that uses `..`.
        assertNull(serve("POST", SITE + "/app/", true));
        assertNull(serve("GET", "https://other.example/app/", true));
        assertNull(serve("GET", SITE + "/app/missing.js", false));
        assertNull(serve("GET", SITE + "/app/../app/app.js", false));
        // Order matters here: once the main frame has moved to a page off the shell, the same
        // script request that succeeded above is refused.
        serve("GET", SITE + "/about/", true);   // a page that isn't ours gets none of our files
        assertNull(serve("GET", SITE + "/app/app.js", false));
    }

    // --- 2. off-site links

    @Test public void sendsOffSiteLinksToOtherApps() {
        // Off-site links are consumed (true) and turned into intents by scheme: web links as a
        // browsable VIEW, mailto as SENDTO, tel as DIAL.
        assertTrue(go("https://other.example/x"));
        Intent view = next();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertTrue(go("mailto:a@other.example"));
        assertEquals(Intent.ACTION_SENDTO, next().getAction());
        assertTrue(go("tel:5551234"));
        assertEquals(Intent.ACTION_DIAL, next().getAction());
        // An `intent:` URL is consumed, but it starts nothing.
        assertTrue(go("intent://x#Intent;end"));
        assertNull(next());
        // Off-site requests that are not for the main frame are left to the WebView and start no
        // intent.
        assertFalse(client.shouldOverrideUrlLoading(web, request("GET", "https://other.example/", false)));
        assertNull(next());
    }

    @Test public void toastsWhenNoAppTakesALink() {
        // With activity checking on, Robolectric fails to start an intent that no installed app
        // resolves, so the activity's no-app toast path runs.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        go("https://other.example/");
        assertEquals(activity.getString(R.string.none), ShadowToast.getTextOfLatestToast());
    }

    // --- 3. site roots

    @Test public void siteRootsOpenTheShell() {
        // Site roots are rewritten to the shell of the same language, so `/fr/` maps to
        // `/fr/app/`. An ordinary page such as `/about/` is not overridden.
        assertTrue(go(SITE + "/fr/"));
        assertEquals(SITE + "/fr/app/", page.getLastLoadedUrl());
        assertTrue(go(SITE + "/"));
        assertEquals(SITE + "/app/", page.getLastLoadedUrl());
        assertFalse(go(SITE + "/about/"));
    }

    // --- 4. shell verbs

    @Test public void talkVerbOpensTheTalkPageWithThePass() {
        assertTrue(go(SITE + "/app/do/talk"));
        // The pass is read from a string resource and placed in the URL fragment.
        assertEquals(SITE + "/talk/#p=" + activity.getString(R.string.talk_pass), page.getLastLoadedUrl());
    }

    @Test public void voiceVerbHandsWhatWasHeardToTheShell() {
        go(SITE + "/app/do/voice?l=fr-CA");
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("fr-CA", ask.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // Two recognition results are given. Only the first reaches the shell, with its quotes
        // escaped inside the JavaScript string literal.
        ArrayList<String> said = new ArrayList<>(List.of("say \"hi\"", "sea high"));
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, said));
        assertEquals("APP.voice(\"say \\\"hi\\\"\")", answer("true"));
        // An unsupported language such as `de` falls back to `en-CA`.
        go(SITE + "/app/do/voice?l=de");
        assertEquals("en-CA", shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
    }

    @Test public void voiceWithoutARecognizerToasts() {
        // Without any app to handle the recognizer intent, the voice verb shows the no-voice
        // toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        go(SITE + "/app/do/voice");
        assertEquals(activity.getString(R.string.novoice), ShadowToast.getTextOfLatestToast());
    }

    @Test public void webVerbOpensTheSiteInABrowser() {
        go(SITE + "/app/do/web");
        Intent away = next();
        assertEquals(SITE + "/", away.getDataString());
        assertEquals("https://", away.getSelector().getDataString());
    }

    @Test public void loginVerbOpensTheSignInSheetOnlyForAGoodChallenge() {
        go(SITE + "/app/do/login?l=fr&c=" + CHALLENGE);
        Intent look = next();
        // The sign-in sheet gets the shell's login page with the language and challenge. The
        // session extra shows it is launched as a Custom Tab.
        assertEquals(SITE + "/app/login/?l=fr&c=" + CHALLENGE, look.getDataString());
        assertTrue(look.getExtras().containsKey("android.support.customtabs.extra.SESSION"));
        go(SITE + "/app/do/login?l=de&c=" + CHALLENGE);
        // `de` is not offered, so the login page gets `l=en`.
        assertEquals(SITE + "/app/login/?l=en&c=" + CHALLENGE, next().getDataString());
        // A 44-character challenge is still consumed, but no sheet opens.
        assertTrue(go(SITE + "/app/do/login?c=" + CHALLENGE + "x"));
        assertNull(next());
    }

    @Test public void shellVerbsDoNothingFromOtherPages() {
        // Verbs count only when the current page is the shell. Elsewhere they are consumed and
        // ignored.
        web.loadUrl(SITE + "/about/");
        assertTrue(go(SITE + "/app/do/web"));
        assertNull(next());
    }

    // --- updates

    @Test public void updateVerbSaysNoUpdateWithoutTheStore() {
        // Robolectric has no Play Store, so the update-info task fails. Its listener runs only
        // when the main looper idles, and because the user asked, the no-update toast appears.
        go(SITE + "/app/do/update");
        idle();
        assertEquals(activity.getString(R.string.noupdate), ShadowToast.getTextOfLatestToast());
    }

    @Test public void availableUpdateStartsTheImmediateFlow() throws Exception {
        // Must run before the verb, since `store()` swaps the manager that `Updates.check` will
        // use.
        FakeAppUpdateManager store = store();
        // Version 2 is offered and immediate updates are allowed, which meets both conditions in
        // `check`.
        store.setUpdateAvailable(2, AppUpdateType.IMMEDIATE);
        go(SITE + "/app/do/update");
        idle();
        assertTrue(store.isImmediateFlowVisible());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test public void resumeRestartsAnUpdateInProgress() throws Exception {
        FakeAppUpdateManager store = store();
        store.setUpdateAvailable(2, AppUpdateType.IMMEDIATE);
        go(SITE + "/app/do/update");
        idle();
        // Accepting and starting the download puts the fake into an in-progress immediate update.
        store.userAcceptsUpdate();
        store.downloadStarts();
        // Pausing and then resuming the activity makes it call `Updates.resume`, which starts the
        // flow again for an update already under way.
        controller.pause().resume();
        idle();
        assertTrue(store.isImmediateFlowVisible());
    }

    // --- 5. talk verbs

    @Test public void talkOnAndOffSetAndUndoTheCallSetup() {
        // Call setup is honoured only while the talk page is current.
        web.loadUrl(SITE + "/talk/#p=x");
        AudioManager audio = activity.getSystemService(AudioManager.class);
        go(SITE + "/app/do/talk-on");
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertNotNull(shadowOf(audio).getLastAudioFocusRequest());
        assertTrue(screenKeptOn());
        go(SITE + "/app/do/talk-off");
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusRequest());
        assertFalse(screenKeptOn());
        // Back on the shell, `talk-on` is ignored, so the audio mode stays normal.
        web.loadUrl(SITE + "/app/");   // not from the shell
        go(SITE + "/app/do/talk-on");
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    @Test public void earAndSpeakerChooseTheDeviceAndAHeadsetWins() {
        AudioManager audio = activity.getSystemService(AudioManager.class);
        // Earpiece, speaker and HDMI are available, and a call starts on the speaker.
        List<AudioDeviceInfo> devices = new ArrayList<>(List.of(device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE), device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER), device(AudioDeviceInfo.TYPE_HDMI)));
        shadowOf(audio).setAvailableCommunicationDevices(devices);
        web.loadUrl(SITE + "/talk/");
        go(SITE + "/app/do/talk-on");
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.getCommunicationDevice().getType());
        go(SITE + "/app/do/ear");
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, audio.getCommunicationDevice().getType());
        // Once a Bluetooth SCO device and a wired headset are both present, asking for the speaker
        // selects the wired headset. That shows a headset beats the requested device, and the
        // wired one is chosen over Bluetooth in this case.
        devices.add(device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO));
        devices.add(device(AudioDeviceInfo.TYPE_WIRED_HEADSET));
        shadowOf(audio).setAvailableCommunicationDevices(devices);
        go(SITE + "/app/do/speaker");
        assertEquals(AudioDeviceInfo.TYPE_WIRED_HEADSET, audio.getCommunicationDevice().getType());
    }

    @Test public void settingsVerbOpensTheAppsDetails() {
        web.loadUrl(SITE + "/talk/");
        go(SITE + "/app/do/settings");
        Intent details = next();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // The settings intent targets the app's own package through a `package:` URI.
        assertEquals("package:io.mimebex.app", details.getDataString());
    }

    @Test public void shareVerbSharesOnlyASixDigitRoom() {
        web.loadUrl(SITE + "/talk/");
        // The room code goes into the shared link's fragment, after the shared-text prefix.
        go(SITE + "/app/do/share?r=123456");
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(activity.getString(R.string.talk_share) + " " + SITE + "/talk/#r=123456", send.getStringExtra(Intent.EXTRA_TEXT));
        // A code with a non-digit is refused, so no chooser opens.
        go(SITE + "/app/do/share?r=12345a");
        assertNull(next());
    }

    @Test public void leavingTheTalkPageEndsTheTalkAndStoppingPausesIt() {
        AudioManager audio = activity.getSystemService(AudioManager.class);
        web.loadUrl(SITE + "/talk/");
        go(SITE + "/app/do/talk-on");
        // Stopping the activity only asks the talk page to pause. The guard in the script keeps it
        // harmless when TALK is absent.
        controller.pause().stop();
        assertEquals("window.TALK&&TALK.pause()", page.getLastEvaluatedJavascript());
        // When the shell starts loading, the talk page has been left, so the call is torn down and
        // the audio mode returns to normal.
        client.onPageStarted(web, SITE + "/app/", null);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    // --- 6. sign-in return

    @Test public void signInCodeAtLaunchReachesTheShell() {
        // Twenty characters is accepted. `otherSignInFormsAreIgnored` shows that 19 is not.
        String code = "a".repeat(20);
        start(back(code), null);
        // The code is held until the shell finishes loading. Then the page's check for APP is
        // answered before the code is handed over.
        client.onPageFinished(web, SITE + "/app/");
        assertEquals("APP.code('" + code + "')", answer("true"));
    }

    @Test public void signInCodeThroughANewIntentLoadsTheShellFirst() {
        // 22 repeats of four characters plus two make 90, which includes `_` and `-`.
        String code = "Z_-9".repeat(22) + "zz";   // 90
        web.loadUrl(SITE + "/about/");
        // From a page that is not the shell, the activity loads the shell first and delivers the
        // code after that load finishes.
        controller.newIntent(back(code));
        assertEquals(SITE + "/app/", page.getLastLoadedUrl());
        client.onPageFinished(web, SITE + "/app/");
        assertEquals("APP.code('" + code + "')", answer("true"));
    }

    @Test public void otherSignInFormsAreIgnored() {
        // One code is too short and the other arrives on a path other than `/app/back/`, so
        // nothing is ever evaluated.
        controller.newIntent(back("a".repeat(19)));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(SITE + "/app/other/?code=" + "a".repeat(20))));
        client.onPageFinished(web, SITE + "/app/");
        assertNull(page.getLastEvaluatedJavascript());
    }

    // --- 7. back

    @Test public void backFromTheOfflinePageGoesToTheShell() {
        // The offline page is left for the shell, not stepped back through history, even with a
        // fragment on its URL.
        web.loadUrl(SITE + "/app/offline/#x");
        activity.onBackPressed();
        assertEquals(SITE + "/app/", page.getLastLoadedUrl());
    }

    @Test public void backOnTheShellAsksTheAppElseGoesToTheBackground() {
        activity.onBackPressed();
        // The shell's `APP.back()` reports true, meaning it handled the press, so the task stays
        // in front.
        assertEquals("!!window.APP&&APP.back()", answer("true"));
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        activity.onBackPressed();
        // A false answer means the shell had nothing to go back to, so the task moves to the
        // background.
        answer("false");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test public void backElsewhereStepsThroughHistoryElseToTheShell() {
        web.loadUrl(SITE + "/about/");
        // Away from the shell, the WebView's own history is used while it can go back. Once it
        // cannot, the shell is loaded.
        page.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, page.getGoBackInvocations());
        page.setCanGoBack(false);
        activity.onBackPressed();
        assertEquals(SITE + "/app/", page.getLastLoadedUrl());
    }

    @Test public void backBarShowsOnlyOffTheShell() {
        // The bar is the first child of the WebView's parent, the same container in which `start`
        // finds the WebView at index 1.
        View bar = ((ViewGroup) web.getParent()).getChildAt(0);
        client.onPageStarted(web, SITE + "/about/", null);
        assertEquals(View.VISIBLE, bar.getVisibility());
        client.onPageStarted(web, SITE + "/fr/app/", null);
        assertEquals(View.GONE, bar.getVisibility());
    }

    // --- 8. dress, errors and the renderer

    @Test public void dressesPagesOffTheShell() {
        client.onPageFinished(web, SITE + "/about/");
        assertTrue(page.getLastEvaluatedJavascript().contains("inapp"));
    }

    @Test public void loadErrorOnTheSiteShowsTheOfflinePage() {
        // A subresource error is ignored, and so is a main-frame error from another host: the last
        // load is still the shell.
        client.onReceivedError(web, request("GET", SITE + "/about/", false), null);
        client.onReceivedError(web, request("GET", "https://other.example/", true), null);
        assertEquals(SITE + "/app/", page.getLastLoadedUrl());
        client.onReceivedError(web, request("GET", SITE + "/about/", true), null);
        // Only a main-frame error on the site opens the offline page, with the failed URL encoded
        // into its fragment.
        assertEquals(SITE + "/app/offline/#" + Uri.encode(SITE + "/about/"), page.getLastLoadedUrl());
    }

    @Test public void goneRendererRestartsTheActivity() {
        // Returning true reports the renderer crash as handled. The activity then relaunches
        // itself in a cleared task and finishes.
        assertTrue(client.onRenderProcessGone(web, null));
        Intent again = next();
        assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
        assertTrue((again.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(activity.isFinishing());
    }

    // --- 9. permissions

    @Test public void microphoneOnlyForTheTalkPageAskingForAudioAlone() {
        web.loadUrl(SITE + "/talk/");
        // Audio asked together with video is denied outright. Audio alone triggers a runtime
        // permission request, and the page's grant waits for that result.
        Ask both = ask(PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        assertEquals("deny", both.answer);
        Ask audio = ask(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(2, new String[] { Manifest.permission.RECORD_AUDIO }, new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals("grant", audio.answer);
        // On the shell the same audio-only request is denied.
        web.loadUrl(SITE + "/app/");
        assertEquals("deny", ask(PermissionRequest.RESOURCE_AUDIO_CAPTURE).answer);
    }

    @Test public void locationOnlyOnTheShell() {
        // A one-slot array lets the lambda record the answer it receives.
        Boolean[] allowed = new Boolean[1];
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> allowed[0] = allow;
        page.getWebChromeClient().onGeolocationPermissionsShowPrompt(SITE, callback);
        // The prompt asks for the runtime permission first and answers the callback only once the
        // result arrives.
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(3, new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, new int[] { PackageManager.PERMISSION_GRANTED });
        assertTrue(allowed[0]);
        // After the main frame starts loading a page other than the shell, the prompt is refused
        // without a runtime request.
        client.onPageStarted(web, SITE + "/about/", null);
        page.getWebChromeClient().onGeolocationPermissionsShowPrompt(SITE, callback);
        assertFalse(allowed[0]);
    }

    // --- 10. state

    @Test public void restoreKeepsThePageAndChecksNoUpdate() {
        page.pushEntryToHistory(SITE + "/talk/");
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        // Each update query is counted through the log line the store library writes when it
        // refuses. A fresh launch gives two, its check and then the one from resume. A restore
        // gives only the one from resume.
        assertEquals(2, checks(() -> start(null, null)));   // a fresh launch checks, and resume asks again
        assertEquals(1, checks(() -> start(null, saved)));  // a restore only resumes
        // The restored activity reloads the saved current page instead of the shell.
        assertEquals(SITE + "/talk/", page.getLastLoadedUrl());
        assertEquals(SITE + "/talk/", web.copyBackForwardList().getCurrentItem().getUrl());
    }

    // --- helpers

    private void start(Intent intent, Bundle saved) {
        controller = Robolectric.buildActivity(MainActivity.class, intent);
        controller = saved == null ? controller.setup() : controller.setup(saved);
        activity = controller.get();
        // The content view holds a container whose child 1 is the WebView. Child 0 is the back bar
        // used in `backBarShowsOnlyOffTheShell`.
        web = (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        page = shadowOf(web);
        client = page.getWebViewClient();
    }

    private boolean go(String url) {
        // Every navigation here is a main-frame GET. The return value is whether the activity
        // consumed it.
        return client.shouldOverrideUrlLoading(web, request("GET", url, true));
    }

    private WebResourceResponse serve(String method, String url, boolean main) {
        return client.shouldInterceptRequest(web, request(method, url, main));
    }

    private Intent next() {
        return shadowOf(activity).getNextStartedActivity();
    }

    // answers the page's check for APP and gives what was then handed to the page
    private String answer(String loaded) {
        // Hands `loaded` to the callback of the most recent script evaluation. Whatever that
        // callback evaluates next is then the last evaluated script.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue(loaded);
        return page.getLastEvaluatedJavascript();
    }

    private static Intent back(String code) {
        // Builds the sign-in return link with the code as its query parameter.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(SITE + "/app/back/?code=" + code));
    }

    private boolean screenKeptOn() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private static AudioDeviceInfo device(int type) {
        return AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    }

    private static void idle() {
        // Play Core task listeners are posted to the main looper, so they run only when it idles.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // the store's own test double, handed to the activity's Updates
    private FakeAppUpdateManager store() throws Exception {
        FakeAppUpdateManager store = new FakeAppUpdateManager(activity);
        // Reflection reaches the activity's `updates` field and that object's `manager` field.
        // Renaming either field breaks every test that uses the fake store.
        Field updates = MainActivity.class.getDeclaredField("updates");
        updates.setAccessible(true);
        Field manager = Updates.class.getDeclaredField("manager");
        manager.setAccessible(true);
        manager.set(updates.get(activity), store);
        return store;
    }

    // how many times the store was asked while it ran, as the store library logs each refusal
    private static int checks(Runnable run) {
        // The log is cleared first so that only queries made while `run` ran are counted. Idling
        // lets their failures be logged before the count is taken.
        ShadowLog.clear();
        run.run();
        idle();
        return ShadowLog.getLogsForTag("PlayCore").size();
    }

    private static String text(WebResourceResponse response) throws IOException {
        // Reads the whole response body as UTF-8 text.
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    private Ask ask(String... resources) {
        Ask request = new Ask(resources);
        page.getWebChromeClient().onPermissionRequest(request);
        return request;
    }

    /**
     * A permission request that records whether it was granted or denied. `answer` stays null
     * until one of the two is called.
     */
    private static class Ask extends PermissionRequest {
        private final String[] resources;
        String answer;

        Ask(String[] resources) { this.resources = resources; }

        @Override public Uri getOrigin() { return Uri.parse(SITE); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] granted) { answer = "grant"; }
        @Override public void deny() { answer = "deny"; }
    }

    private static WebResourceRequest request(String method, String url, boolean main) {
        // A minimal request without headers that is never a redirect and never has a user gesture.
        // Only the method, the URL and the main-frame flag vary.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return main; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
