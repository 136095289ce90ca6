/*
 * Hosts the site in one WebView, serving its shell pages and their files from bundled assets under
 * a content security policy and leaving everything else to the network. Every main-frame
 * navigation passes through follow. It sends off-site links to other apps, turns /app/do/<verb>
 * urls into native actions, and sends bare site roots to the shell. A sign-in code from an
 * incoming view intent, or a speech result, waits in a field until deliver hands it to the page's
 * APP script once the shell is up. The ours flag and the back bar track whether a shell page is
 * showing, while talking and ear drive audio mode, focus and device routing for the talk page.
 */
package io.mimebex.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * ours is volatile because shouldInterceptRequest runs on a WebView worker thread while
 * onPageStarted writes it on the main thread. Every other field is touched only from main-thread
 * callbacks.
 */
public class MainActivity extends Activity {

    // --- limits and ids

    private static final String SITE = "https://site.example";

    private static final int VOICE = 1;   // the returning request code
    /**
     * MIC and WHERE both come back through onRequestPermissionsResult, and the code is how the two
     * waiting questions are told apart.
     */
    private static final int MIC = 2;     // the microphone permission request
    private static final int WHERE = 3;   // the location permission request

    // sent with every bundled page

    private static final String CSP = "default-src 'self'; style-src 'self' 'unsafe-inline'; img-src 'self' data:; object-src 'none'; base-uri 'none'; frame-ancestors 'none'";

    // the discover map also loads tiles and workers, from one allow-listed host

    private static final String MAPCSP = "default-src 'self'; style-src 'self' 'unsafe-inline'; img-src 'self' data: blob: https://tiles.openfreemap.org; connect-src 'self' https://tiles.openfreemap.org; worker-src blob:; child-src blob:; object-src 'none'; base-uri 'none'; frame-ancestors 'self'";

    // dresses a site page that isn't our shell: hides the site's own chrome and points its sign-in and ask buttons back at the app

    private static final String DRESS =
        "(function(){" +
        "if(!document.getElementById('inapp')&&document.head){" +
        "var s=document.createElement('style');s.id='inapp';" +
        // the site's header, footer, chat button and skip link
        "s.textContent='.top,body>footer,#fab,.chat,.skip{display:none!important}" +
        "main{padding-top:12px}';" +
        "document.head.append(s)}" +
        "var A=window.AIC;" +
        "if(A&&!A.inapp){" +
        "A.inapp=1;" +
        "var go=function(t){location.href=(A.P||'')+'/app/#'+t};" +
        "A.signin=function(){go('you')};" +
        "A.open=function(){go('ask')}" +
        "}})()";

    // --- what we are holding, and how it's held

    private WebView web;
    private TextView bar;                     // the back bar, shown while anything but our own app is up
    private AudioManager audio;
    private Updates updates;
    /**
     * replaced on each hold and given up with abandonAudioFocusRequest when the talk ends
     */
    private AudioFocusRequest focus;          // the audio focus held during a talk
    /**
     * set while the system microphone dialog is up and cleared when it is answered or cancelled. A
     * second page request denies the one held here.
     */
    private PermissionRequest asking;         // the one microphone question we are answering
    /**
     * invoked once in onRequestPermissionsResult with whereFrom, then dropped
     */
    private GeolocationPermissions.Callback where;   // the one location question we're answering
    private String whereFrom;                 // the origin being asked, kept beside the grant

    /**
     * ear goes back to false whenever the talk is turned off, so each talk starts with the speaker
     * ranked above the earpiece
     */
    private boolean talking;                  // is a talk on, and is the earpiece chosen
    private boolean ear;

    /**
     * set by receive only when it matches the allowed form and cleared by deliver once the page
     * takes it. A newer valid code overwrites one not yet read.
     */
    private String code;                      // the sign-in handoff held until the app reads it
    /**
     * taken from onActivityResult and cleared by deliver, so it is handed over at most once
     */
    private String heard;                     // the last thing the phone heard, until the app takes it

    // whether the current main-frame page is one of our bundled shell pages

    private volatile boolean ours = true;
    /**
     * read once in onCreate. Its emptiness gates every talk feature: the user agent mark, the talk
     * verbs, loading /app/do/talk and the microphone grant.
     */
    private String pass;                      // the talk pass, empty when talk is off

    // re-route whenever an audio device comes or goes

    private final AudioDeviceCallback plugged = new AudioDeviceCallback() {
        // registered only while talking, and route returns early anyway when no talk is on
        @Override public void onAudioDevicesAdded(AudioDeviceInfo[] added) { route(); }
        @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] removed) { route(); }
    };

    @SuppressLint("SetJavaScriptEnabled")
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(getColor(R.color.bg));

        // the back bar, shown while the page under it is not ours and gone while it is

        bar = new TextView(this);
        bar.setText(R.string.back);
        bar.setTextColor(getColor(R.color.ink));
        bar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setMinHeight(dp(52));
        bar.setPadding(dp(18), 0, dp(18), 0);
        bar.setVisibility(View.GONE);
        bar.setOnClickListener(v -> back());

        web = new WebView(this);
        web.setBackgroundColor(getColor(R.color.bg));   // the first frame lands on the page's own color rather than white

        page.addView(bar, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // height 0 with weight 1 lets the WebView take all the height the bar leaves
        page.addView(web, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        // drawn edge to edge from 15, so the page has to stop under the bars itself

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // on 35 and up, the page's padding follows the system bars, the cutout and the
            // keyboard. Returning CONSUMED keeps the children from applying the same insets again.
            page.setOnApplyWindowInsetsListener((view, set) -> {
                var bars = set.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return WindowInsets.CONSUMED;
            });
        }

        setContentView(page);

        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        // file and content urls are closed; bundled files reach the page only through
        // shouldInterceptRequest, under the site's https origin
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setGeolocationEnabled(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // with multiple windows off, a link asking for a new window loads in this same WebView
        // instead
        settings.setSupportMultipleWindows(false);

        // tells the site it runs inside the app

        settings.setUserAgentString(settings.getUserAgentString() + " MimeBexApp/" + getString(R.string.version));

        // first-party cookies only

        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);

        pass = getString(R.string.talk_pass);

        updates = new Updates(this);
        if (saved == null) updates.check(false);   // only on a fresh launch, not a restore

        audio = getSystemService(AudioManager.class);

        if (!pass.isEmpty()) {
            // marks the talk-enabled build to the site
            settings.setUserAgentString(settings.getUserAgentString() + " MimeBexTalk");
            // lets the talk page start playing audio without a tap, in talk builds only
            settings.setMediaPlaybackRequiresUserGesture(false);

        }

        web.setWebChromeClient(new Chrome());
        web.setWebViewClient(new Client());

        // runs before the first load so a code in the launching intent is held; onPageFinished on
        // a shell page delivers it later. restoreState returns null when nothing usable was saved,
        // and then the shell is loaded fresh.
        receive(getIntent());

        // reuse the saved page when there is one

        if (saved == null || web.restoreState(saved) == null) web.loadUrl(SITE + "/app/");
    }

    // --- what we ask, and what belongs to us

    @Override public void onRequestPermissionsResult(int asked, String[] names, int[] grants) {
        super.onRequestPermissionsResult(asked, names, grants);

        if (asked == WHERE) {
            // the grant is not retained, so the page is asked again next time. An empty grants
            // array, as from a dismissed dialog, counts as a refusal.
            if (where != null) where.invoke(whereFrom, grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED, false);
            where = null;
            return;
        }

        // the held microphone request is taken and cleared before it is answered, so it is never
        // answered twice
        var pending = asking; asking = null;
        if (asked == MIC && pending != null) {
            // granted only while the talk page is still showing

            if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED && talk(web == null ? null : web.getUrl())) pending.grant(new String[] { PermissionRequest.RESOURCE_AUDIO_CAPTURE });
            else pending.deny();
        }
    }

    // --- going elsewhere

    private boolean follow(Uri url) {
        // returns true when the WebView must not load the url itself, and false for an ordinary
        // site page
        String path = url.getPath() == null ? "" : url.getPath();

        // anything off our site leaves for the app that handles it

        if (!site(url)) {
            // only web, mailto and tel links are handed to other apps; any other scheme is neither
            // opened nor loaded
            String scheme = url.getScheme() == null ? "" : url.getScheme();

            if (scheme.equals("https") || scheme.equals("http"))
                open(new Intent(Intent.ACTION_VIEW, url).addCategory(Intent.CATEGORY_BROWSABLE));

            else if (scheme.equals("mailto")) open(new Intent(Intent.ACTION_SENDTO, url));

            else if (scheme.equals("tel")) open(new Intent(Intent.ACTION_DIAL, url));

            return true;        // handled, resolved, or dropped
        }

        // the bridge: the page asks the app for things through /app/do/<verb>

        if (path.startsWith("/app/do/")) {

            // talk verbs, only from the talk page

            if (talk(web.getUrl()) && !pass.isEmpty()) call(path.substring(8), url);

            // every other verb answers only our own shell

            if (!app(web.getUrl())) return true;

            // the talk verbs run only on the talk page, where app() is false, so they stop at the
            // return above. From the shell, talk opens the talk page with the pass in the
            // fragment, which is not part of the http request.
            if (path.equals("/app/do/talk") && !pass.isEmpty()) web.loadUrl(SITE + "/talk/#p=" + pass);

            else if (path.equals("/app/do/voice")) listen("fr-CA".equals(url.getQueryParameter("l")) ? "fr-CA" : "en-CA");

            else if (path.equals("/app/do/web")) browser("/");

            else if (path.equals("/app/do/update")) updates.check(true);

            else if (path.equals("/app/do/login")) {
                // only a challenge of exactly 43 characters from the url-safe base64 alphabet is
                // passed on, and the language is cut down to fr or en, so no other query text
                // reaches the sign-in url. Voice likewise takes fr-CA or falls back to en-CA.
                String challenge = url.getQueryParameter("c");
                if (challenge != null && challenge.matches("[A-Za-z0-9_-]{43}"))
                    sheet("/app/login/?l=" + ("fr".equals(url.getQueryParameter("l")) ? "fr" : "en") + "&c=" + challenge);
            }

            // unknown verbs and refused arguments still return true, so the WebView never loads a
            // /app/do/ url
            return true;
        }

        // the bare site roots open the app instead
        if (path.isEmpty() || path.equals("/") || path.equals("/fr/")) {
            // e.g. /fr/ loads /fr/app/, while an empty path or / loads /app/
            web.loadUrl(SITE + (path.equals("/fr/") ? "/fr/app/" : "/app/"));
            return true;
        }

        return false;
    }

    // into a browser
    private void browser(String path) {
        // the selector resolves only among apps that view a bare https url, that is browsers, and
        // the full url is delivered to the one chosen
        Intent away = new Intent(Intent.ACTION_VIEW, Uri.parse(SITE + path)).addCategory(Intent.CATEGORY_BROWSABLE);
        away.setSelector(new Intent(Intent.ACTION_VIEW, Uri.parse("https://")).addCategory(Intent.CATEGORY_BROWSABLE));
        open(away);
    }

    // the same page in a custom tab over us rather than past us

    private void sheet(String path) {
        Intent look = new Intent(Intent.ACTION_VIEW, Uri.parse(SITE + path)).addCategory(Intent.CATEGORY_BROWSABLE);
        look.setSelector(new Intent(Intent.ACTION_VIEW, Uri.parse("https://")).addCategory(Intent.CATEGORY_BROWSABLE));

        // the session extra, present even with a null binder, is what marks the intent as a custom
        // tab request for a browser that supports them
        Bundle none = new Bundle();
        none.putBinder("android.support.customtabs.extra.SESSION", null);
        look.putExtras(none);

        // our toolbar color, with the page title shown

        look.putExtra("android.support.customtabs.extra.TOOLBAR_COLOR", getColor(R.color.bg));
        look.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 1);

        // no share option in the tab

        look.putExtra("androidx.browser.customtabs.extra.SHARE_STATE", 2);

        open(look);
    }

    // a toast when nothing can take the hand-off

    private void open(Intent to) {
        // a missing handler and a refused launch both end in the same toast rather than a crash
        try {
            startActivity(to);
        } catch (ActivityNotFoundException | SecurityException missing) {
            Toast.makeText(this, R.string.none, Toast.LENGTH_LONG).show();
        }
    }

    // --- the talk

    private void call(String action, Uri url) {
        // action is the path after the eight characters of /app/do/, e.g. /app/do/ear gives ear.
        // Unknown actions do nothing.
        if (action.equals("talk-on")) talking(true);

        else if (action.equals("talk-off")) talking(false);

        // earpiece or speaker, as chosen on the page

        else if (action.equals("ear") || action.equals("speaker")) {
            // ear is only a preference; route re-ranks the devices at once, and does nothing when
            // no talk is on
            ear = action.equals("ear");
            route();
        }

        else if (action.equals("settings")) open(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null)));

        // only a six-digit room code is shared

        else if (action.equals("share")) {
            // e.g. r=123456 shares the talk text followed by SITE/talk/#r=123456, while r=12345 or
            // any letters share nothing
            String room = url.getQueryParameter("r");

            if (room != null && room.matches("[0-9]{6}"))
                open(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, getString(R.string.talk_share) + " " + SITE + "/talk/#r=" + room), null));
        }
    }

    private void talking(boolean on) {
        // turning off twice does nothing, and turning on twice only asks for focus again
        if (on == talking) {
            // already on: take the audio focus again

            if (on) hold();
            return;
        }

        talking = on;

        if (on) {

            // setup keeps the screen on, binds the volume keys to the call stream, enters
            // communication mode, watches devices, takes focus, then routes
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

            audio.setMode(AudioManager.MODE_IN_COMMUNICATION);

            audio.registerAudioDeviceCallback(plugged, new Handler(Looper.getMainLooper()));

            hold();

            route();
        }

        else {
            // teardown undoes each setup step. On 31 and up the communication device is cleared;
            // below that, old(false, false) stops sco and the speakerphone.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
            audio.unregisterAudioDeviceCallback(plugged);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) audio.clearCommunicationDevice();

            else old(false, false);

            audio.setMode(AudioManager.MODE_NORMAL);

            if (focus != null) audio.abandonAudioFocusRequest(focus);
            focus = null;

            ear = false;
        }
    }

    // voice-call focus; losing it pauses the talk page

    private void hold() {
        // any earlier request is abandoned first, so only one focus request is ever held
        if (focus != null) audio.abandonAudioFocusRequest(focus);

        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setOnAudioFocusChangeListener(change -> {

                // loss or transient loss pauses the page's TALK object if it exists, while ducking
                // and regaining focus do nothing
                if ((change == AudioManager.AUDIOFOCUS_LOSS || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) && talking && web != null)
                    web.evaluateJavascript("window.TALK&&TALK.pause()", null);
            }, new Handler(Looper.getMainLooper())).build();

        audio.requestAudioFocus(focus);
    }

    // highest rank wins, rather than the first one we happen to find

    private void route() {
        if (!talking) return;

        // picks the highest rank among the available communication devices, and a tie keeps the
        // first found. Since best starts at 0, an unranked device is never picked, and if none
        // ranks the device is left as it was. E.g. a wired headset (5) beats bluetooth (4), and
        // with ear unset the speaker (2) beats the earpiece (1).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AudioDeviceInfo pick = null;
            int best = 0;

            for (AudioDeviceInfo device : audio.getAvailableCommunicationDevices()) {
                int score = rank(device.getType());

                if (score > best) { best = score; pick = device; }
            }

            if (pick != null) audio.setCommunicationDevice(pick);
        }

        else {

            // a wired or usb headset first, then bluetooth, else the speaker unless the earpiece was chosen

            boolean wired = false, bluetooth = false;

            // below 31 only presence matters: a rank of 5 means a wired or usb headset is plugged
            // in, and a rank of 4 means a bluetooth or hearing device
            for (AudioDeviceInfo device : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                int score = rank(device.getType());

                wired |= score == 5;
                bluetooth |= score == 4;
            }

            // e.g. a wired headset gives old(false, false), bluetooth alone gives old(true,
            // false), and neither with ear unset gives old(false, true), the speakerphone
            old(!wired && bluetooth, !wired && !bluetooth && !ear);
        }
    }

    // higher is preferred; the earpiece and speaker swap places when the earpiece is chosen

    private int rank(int kind) {
        // device types not listed rank 0 and are never chosen on 31 and up
        switch (kind) {

            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE: return ear ? 2 : 1;
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:  return ear ? 1 : 2;

            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
            case AudioDeviceInfo.TYPE_USB_HEADSET:      return 5;

            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
            case AudioDeviceInfo.TYPE_BLE_HEADSET:
            case AudioDeviceInfo.TYPE_HEARING_AID:      return 4;

            default:        return 0;
        }
    }

    // routing before 31: bluetooth sco and the speakerphone by hand
    private void old(boolean sco, boolean speaker) {

        // sco starts or stops the sco link and switches sco to match, while speaker sets the
        // speakerphone on its own
        if (sco) audio.startBluetoothSco();

        else audio.stopBluetoothSco();

        audio.setBluetoothScoOn(sco);
        audio.setSpeakerphoneOn(speaker);
    }

    // --- the voice

    private void listen(String tongue) {
        // tongue is always en-CA or fr-CA, as chosen in follow; the answer comes back to
        // onActivityResult under VOICE
        Intent ask = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, tongue);

        try {
            startActivityForResult(ask, VOICE);
        } catch (ActivityNotFoundException | SecurityException none) {
            Toast.makeText(this, R.string.novoice, Toast.LENGTH_LONG).show();
        }
    }

    @Override protected void onActivityResult(int asked, int result, Intent data) {
        super.onActivityResult(asked, result, data);

        // a cancel, another request code or missing data leave said null, and nothing is kept
        ArrayList<String> said = (asked == VOICE && result == RESULT_OK && data != null) ? data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS) : null;

        if (said != null && !said.isEmpty()) {

            // the first is the one the recognizer ranked best

            heard = said.get(0);
            // if the shell isn't the current page, heard waits until onPageFinished on a shell
            // page calls deliver
            deliver();
        }
    }

    // --- coming in

    @Override protected void onNewIntent(Intent fresh) {
        super.onNewIntent(fresh);
        // keeps getIntent on the newest intent; receive then swaps it for an empty one when it
        // matches the sign-in return path
        setIntent(fresh);
        receive(fresh);

        // a sign-in code goes to the app page, loading it first if it isn't up

        if (code != null && web != null) {
            // code may also remain from an earlier intent. Loading /app/ leads to onPageFinished,
            // which calls deliver.
            if (app(web.getUrl())) deliver();
            else web.loadUrl(SITE + "/app/");
        }
    }

    private void receive(Intent from) {
        // only a view intent with data is looked at. isHierarchical turns away opaque uris such as
        // mailto before getQueryParameter, which throws on them.
        Uri offer = (from != null && Intent.ACTION_VIEW.equals(from.getAction())) ? from.getData() : null;
        if (offer == null || !offer.isHierarchical() || !site(offer) || !"/app/back/".equals(offer.getPath())) return;

        // only the form we issue

        String code = offer.getQueryParameter("code");
        // a code outside 20 to 90 characters of letters, digits, _ and - is ignored, and any
        // earlier held code stays. The intent is consumed whether or not the code was taken.
        if (code != null && code.matches("[A-Za-z0-9_-]{20,90}")) this.code = code;

        // consumed, so it isn't read out of the same intent again

        setIntent(new Intent());
    }

    // hands a waiting code or voice result to the app once its script is up

    private void deliver() {
        // nothing is handed over unless a shell page is current and there is something to give
        if (web == null || !app(web.getUrl()) || (code == null && heard == null)) return;

        // the callback gets the result as a JSON string, so it is "true" only once the script has
        // defined APP. Otherwise both values stay held for a later call, and web is checked again
        // in case the activity was destroyed meanwhile.
        web.evaluateJavascript("!!window.APP", loaded -> {
            if (!"true".equals(loaded) || web == null) return;

            if (code != null) {
                // the code can sit inside quotes because receive admits only [A-Za-z0-9_-]; the
                // recognized text is free-form and is quoted with JSONObject.quote instead
                web.evaluateJavascript("APP.code('" + code + "')", null);
                code = null;
            }

            if (heard != null) {
                web.evaluateJavascript("APP.voice(" + JSONObject.quote(heard) + ")", null);
                heard = null;
            }
        });
    }

    // --- getting back out

    @Override public void onBackPressed() { back(); }

    private void back() {
        // web is null after the renderer died and the activity is being replaced
        if (web == null) { finish(); return; }

        // the offline page goes back to the app

        String at = web.getUrl();
        // checked before app(), since the offline page also counts as a shell page and would
        // otherwise be handed to APP.back. Next, APP.back must answer true or the task moves to
        // the background; pages off the shell step back through history, else load the shell.
        if (at != null && at.startsWith(SITE + "/app/offline/")) web.loadUrl(SITE + "/app/");

        // the app handles back itself, or we step into the background

        else if (app(at)) web.evaluateJavascript("!!window.APP&&APP.back()", back -> { if (!"true".equals(back)) moveTaskToBack(true); });

        else if (web.canGoBack()) web.goBack();

        else web.loadUrl(SITE + "/app/");
    }

    // --- keeping state

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // saves the WebView's history, which onCreate restores with restoreState
        if (web != null) web.saveState(out);
    }

    // --- when backgrounded

    // pause the talk when we leave the screen

    @Override protected void onStop() {
        // the page is asked to pause before the activity stops; the audio setup stays until the
        // talk page is left or the activity is destroyed
        if (talking && web != null) web.evaluateJavascript("window.TALK&&TALK.pause()", null);
        super.onStop();
    }

    @Override protected void onPause() {
        super.onPause();
        // flushes the cookie store out to disk
        CookieManager.getInstance().flush();
    }

    // --- when foregrounded

    @Override protected void onResume() {
        super.onResume();

        // null only if the activity was never fully created
        if (updates != null) updates.resume();
    }

    @Override protected void onDestroy() {
        // the talk is ended first so mode, focus and the device callback are released before the
        // WebView goes; it does nothing if no talk is on
        talking(false);
        if (web != null) {
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }

    // the origin we answer to, and the page that runs the call

    private static boolean site(Uri url) {
        return "https".equals(url.getScheme()) && "site.example".equals(url.getHost()) && (url.getPort() == -1 || url.getPort() == 443) && url.getUserInfo() == null;
    }

    private static boolean talk(String url) {
        // the path must be exactly /talk/. A fragment such as #p=... is not part of the path, so
        // the talk page with its pass still matches.
        return url != null && site(Uri.parse(url)) && "/talk/".equals(Uri.parse(url).getPath());
    }

    // our own shell pages
    private static boolean app(String url) {
        // the same three paths that shouldInterceptRequest serves as the shell
        if (url == null) return false;

        Uri uri = Uri.parse(url);
        String path = uri.getPath();

        return site(uri) && ("/app/".equals(path) || "/fr/app/".equals(path) || "/app/offline/".equals(path));
    }

    private static String type(String path) {
        // goes by suffix alone, in order; e.g. /app/index.html gives text/html and anything
        // unmatched is labelled font/woff2
        if (path.endsWith(".html")) return "text/html";
        if (path.endsWith(".js")) return "text/javascript";
        if (path.endsWith(".css")) return "text/css";
        if (path.endsWith(".json")) return "application/json";
        if (path.endsWith(".jpg")) return "image/jpeg";
        if (path.endsWith(".png")) return "image/png";
        if (path.endsWith(".svg")) return "image/svg+xml";
        return "font/woff2";    // everything else is a font
    }

    private int dp(int value) {
        // e.g. at density 2.75, dp(52) rounds 143.0 to 143 pixels
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private class Client extends WebViewClient {

        // our shell and what it loads come from the bundled assets

        @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // runs off the main thread, which is why ours is volatile
            Uri target = request.getUrl();
            String path = target.getPath();

            // only GET requests to the site may come from the bundle; everything else goes to the
            // network
            if (!site(target) || path == null || !"GET".equals(request.getMethod())) return null;

            boolean shell = path.equals("/app/") || path.equals("/fr/app/") || path.equals("/app/offline/");

            // a main-frame request sets ours, so the files that follow are judged by the page they
            // load into; a page that isn't ours gets nothing from the bundle
            if (request.isForMainFrame()) ours = shell;
            if (!ours || path.startsWith("/api/") || path.contains("..")) return null;

            // e.g. /app/ maps to /app/index.html, /app/offline/ to /app/offline.html,
            // /app/discover/ to /app/discover/index.html, and /app/x.js stays as it is, read from
            // www/ in the assets
            String file = path.equals("/app/offline/") ? "/app/offline.html" : ((shell || path.endsWith("/")) ? path + "index.html" : path);

            try {

                // fonts go without a charset

                Map<String, String> headers = new HashMap<>();
                // paths under /app/discover/ get the map policy; all others get the plain one, and
                // nothing served is cached
                headers.put("Content-Security-Policy", path.startsWith("/app/discover/") ? MAPCSP : CSP);
                headers.put("Cache-Control", "no-store");

                // a file missing from the bundle throws IOException and falls through to the
                // network
                return new WebResourceResponse(type(file), file.endsWith(".woff2") ? null : "utf-8", 200, "OK", headers, getAssets().open("www" + file));
            } catch (IOException gone) {

                // not in the bundle, let the network answer

                return null;
            }
        }

        @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

            // only main-frame loads go through follow; frames inside a page load normally
            return request.isForMainFrame() && follow(request.getUrl());
        }

        @Override public void onPageStarted(WebView view, String url, Bitmap icon) {

            // the back bar only off our shell

            boolean shell = app(url);
            // ours is set here too, on the main thread, for pages that never reached
            // shouldInterceptRequest
            ours = shell;
            bar.setVisibility(shell ? View.GONE : View.VISIBLE);

            // leaving the talk page ends the talk

            if (!talk(url)) talking(false);
        }

        @Override public void onPageCommitVisible(WebView view, String url) {

            // run on commit and again on finish. DRESS checks for its inapp style id and for
            // AIC.inapp, so a second run adds nothing twice.
            if (!app(url)) view.evaluateJavascript(DRESS, null);
        }

        @Override public void onPageFinished(WebView view, String url) {

            // deliver is tried each time a shell page finishes, which is how held codes and voice
            // results reach the page
            if (app(url)) deliver();    // the app is live now

            else view.evaluateJavascript(DRESS, null);
        }

        @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError why) {

            // a page of ours that failed to load shows our offline page

            if (request.isForMainFrame() && site(request.getUrl())) view.loadUrl(SITE + "/app/offline/#" + Uri.encode(request.getUrl().toString()));
        }

        @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail why) {

            // start over with a fresh renderer

            ((LinearLayout) view.getParent()).removeView(view);
            view.destroy();
            web = null;
            talking(false);

            startActivity(new Intent(MainActivity.this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finish();

            return true;
        }
    }

    private class Chrome extends WebChromeClient {

        // the microphone only for the talk page, and nothing else

        @Override public void onPermissionRequest(PermissionRequest request) {
            String[] asked = request.getResources();

            // denied unless talk is built in, the origin is the site, the talk page is current,
            // and audio capture is the one and only resource asked for
            if (pass.isEmpty() || !site(request.getOrigin()) || !talk(web == null ? null : web.getUrl()) || asked.length != 1 || !PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(asked[0])) {
                request.deny();
                return;
            }

            // already granted

            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                // the app already holds the microphone, so this request is granted without a
                // dialog
                request.grant(new String[] { PermissionRequest.RESOURCE_AUDIO_CAPTURE });
                return;
            }

            // one question at a time is enough

            if (asking != null) asking.deny();
            // any earlier waiting request is denied, and this one waits for
            // onRequestPermissionsResult under MIC
            asking = request;
            requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, MIC);
        }

        @Override public void onPermissionRequestCanceled(PermissionRequest request) {
            // a cancelled request is forgotten, so the later result answers nothing
            if (request == asking) asking = null;
        }

        // location only for our own pages

        @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback grant) {
            // refused when a page other than a shell page is showing or the origin is not the
            // site; a grant is never retained
            if (!ours || !site(Uri.parse(origin))) {
                grant.invoke(origin, false, false);
                return;
            }

            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                grant.invoke(origin, true, false);
                return;
            }
            where = grant;
            // held with its callback until onRequestPermissionsResult answers under WHERE
            whereFrom = origin;
            requestPermissions(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, WHERE);
        }
    }
}
