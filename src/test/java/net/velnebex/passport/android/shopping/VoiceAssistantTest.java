/*
 * Drives the voice shopping assistant end to end under Robolectric. Each test sets the member and
 * the voice preferences, then opens either the shopping tab's floating mic or the voice modal
 * started from the search screen. It taps the mic and feeds recognition results through the speech
 * recogniser's shadow. The recognised text goes to the test server's voiceUi endpoint, whose
 * canned reply decides the detected intent. The test then reads the next started activity to see
 * which web page, if any, the reply opened. Assertions also cover the preferences the assistant
 * writes (last intent, last use time, first-show flag) and the VoiceState the view settles back
 * to.
 */
package net.velnebex.passport.android.shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;

import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.ModalActivity;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.view.activity.WebViewActivity;
import net.velnebex.passport.android.view.fragment.search.SearchFragment;
import net.velnebex.passport.android.view.fragment.search.VoiceUiFragment;
import net.velnebex.passport.android.view.viewutil.VoiceUIView;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

/** The voice shopping assistant; the speech recogniser's shadow plays the device. */
public class VoiceAssistantTest extends ShoppingTestCase {

    /**
     * Robolectric keeps the most recently created SpeechRecognizer, and the view makes one only
     * when the mic is tapped with the permission granted, so this is called after a tap. The
     * permission test checks getLatestSpeechRecognizer directly because no recogniser is made
     * there.
     */
    private static ShadowSpeechRecognizer recognizer() {
        return Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    /**
     * Packs hypotheses into the bundle shape SpeechRecognizer delivers under RESULTS_RECOGNITION,
     * best guess first: heard("white shirt", "white shirts") sends "white shirt". heard() with no
     * texts gives the empty list the partial-results test needs.
     */
    private static Bundle heard(String... texts) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(texts)));
        return results;
    }

    /** Taps the microphone, says the text, and returns the page the reply opened, or null. */
    private Intent say(VoiceUIView voice, Activity host, String text) {
        // One full turn. settle lets the voiceUi request and its reply finish before the started
        // page is looked for, and nextStarted skips permission requests, so null means the reply
        // started no page at all.
        voice.micButton.performClick();
        recognizer().triggerOnResults(heard(text));
        settle();
        return nextStarted(host);
    }

    @Test
    public void shoppingTabMicSendsSpeechAndOpensTheSearchItBuilds() {
        agreedMember();
        // With isVoiceUi set the shopping tab shows the mic button. RECORD_AUDIO is granted so the
        // tap starts listening; without it the tap asks for the permission instead, as the last
        // test shows.
        prefs().edit().putBoolean("isVoiceUi", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity activity = main();
        tab(activity, R.id.action_shopping);

        VoiceUIView voice = activity.findViewById(R.id.mic_fab);
        assertEquals(View.VISIBLE, voice.getVisibility());
        // the tips balloon shows until it is tapped once
        voice.tipsFragment.contentView.performClick();
        // The lookup's default of true makes a missing key fail here, so the tap must really have
        // stored false.
        assertFalse(prefs().getBoolean("voiceUiIsFirstShow", true));

        voice.micButton.performClick();
        // The listening intent must request partial results, which the live text checked just
        // below depends on.
        Intent listening = recognizer().getLastRecognizerIntent();
        assertTrue(listening.getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false));
        assertEquals(VoiceUIView.VoiceState.Listening, voice.state);
        // Partial results show their last hypothesis, "white sh" rather than "white", while the
        // final results below send their first one, "white shirt" rather than "white shirts".
        recognizer().triggerOnPartialResults(heard("white", "white sh"));
        assertEquals("white sh", voice.resultText.getText().toString());
        recognizer().triggerOnResults(heard("white shirt", "white shirts"));
        settle();

        // No voiceUi data is set in this test, and the server's reply leads to the keyword search
        // checked below. The request carries the best final hypothesis and the language code "ja".
        assertEquals("white shirt", server.requests("voiceUi").get(0).params.get("text"));
        assertEquals("ja", server.requests("voiceUi").get(0).params.get("languageCode"));
        Intent page = nextStarted(activity);
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        Uri url = Uri.parse(page.getStringExtra("web_view_url"));
        // Clearing the query compares the path alone; the parameters are then checked one at a
        // time, so their order in the URL does not matter.
        assertEquals("https://127.0.0.1/fi/fi/store/search", url.buildUpon().clearQuery().build().toString());
        String[][] expected = {{"keyword", "shirt"}, {"selectedAllList", "shirt"}, {"colorList", "White"}, {"sizeList", "M"},
            {"itemTypeList", "Clothing"}, {"priceLower", "0"}, {"priceUpper", "5000"}, {"netstoreStock", "1"},
            {"useSynonymFlg", "true"}, {"sort", "NON_SELECTED"}};
        for (String[] parameter : expected) {
            // The parameter name is the failure message, so a failing entry says which query
            // parameter differed.
            assertEquals(parameter[0], parameter[1], url.getQueryParameter(parameter[0]));
        }
        assertEquals("search_item_keyword", prefs().getString("voiceUiLastIntent", null));
        // voiceUiLastUseDate is a millisecond count stored as a string, and this turn must have
        // stamped it within the last 60_000 ms. The last test builds a value 31 minutes old from
        // the same format.
        assertTrue(System.currentTimeMillis() - Long.parseLong(prefs().getString("voiceUiLastUseDate", "0")) < 60_000);
        assertEquals(VoiceUIView.VoiceState.Ready, voice.state);
    }

    @Test
    public void eachDetectedIntentOpensItsSearchOrResets() throws Exception {
        agreedMember();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The reply keys match the words said below, so each say() call picks its detected intent
        // by its text. The sale entry mixes lists, empty strings, an empty list and a null price
        // to test how each comes out in the URL.
        server.setData("voiceUi", "{\"new\": {\"detectedIntent\": \"search_item_new\"},"
                + " \"bargain\": {\"detectedIntent\": \"search_item_bargain\"},"
                + " \"limited\": {\"detectedIntent\": \"search_item_limited_price\"},"
                + " \"sale\": {\"detectedIntent\": \"search_item_sale\", \"parameters\": {\"keyword\": [\"linen\", \"shirt\"],"
                + "   \"colorList\": \"\", \"priceLower\": {\"price\": null}, \"itemTypeList\": [], \"netstoreStock\": \"\", \"sizeList\": [\"S\", \"M\"]}},"
                + " \"outlet\": {\"detectedIntent\": \"search_item_outlet\", \"parameters\": {\"keyword\": [\"bag\"]}},"
                + " \"back\": {\"detectedIntent\": \"search_item_keyword_return\"},"
                + " \"bye\": {\"detectedIntent\": \"exit\"},"
                + " \"recommend\": {\"detectedIntent\": \"search_item_recommend\"},"
                + " \"broken\": {\"resultCode\": 201, \"errorMessage\": \"No session\"}}");
        MainActivity activity = main();
        tab(activity, R.id.action_shopping);
        // On the search screen the voice button opens the assistant as its own ModalActivity, not
        // inside the main screen, hence openNext below.
        activity.navController.navigate(R.id.search_fragment);
        settle();
        ((SearchFragment) shown(activity)).voiceSearchButton.performClick();
        // openNext really starts the activity the button asked for, skipping any permission
        // request, so the modal's fragments exist and can be reached.
        Activity modal = openNext(activity);
        Fragment base = ((ModalActivity) modal).getSupportFragmentManager().findFragmentById(R.id.content);
        // VoiceUiFragment sits in the child manager of the modal's content fragment, and both use
        // R.id.content, hence two lookups.
        VoiceUiFragment fragment = (VoiceUiFragment) base.getChildFragmentManager().findFragmentById(R.id.content);
        VoiceUIView voice = fragment.voiceUiView;

        String site = "https://127.0.0.1/fi/fi/store/";
        // new, bargain and limited go to fixed store paths: bargain adds itemTypeList=BARGAIN, and
        // search_item_limited_price becomes limited-price.
        assertEquals(site + "new", say(voice, modal, "new").getStringExtra("web_view_url"));
        assertEquals(site + "bargain?itemTypeList=BARGAIN", say(voice, modal, "bargain").getStringExtra("web_view_url"));
        assertEquals(site + "limited-price", say(voice, modal, "limited").getStringExtra("web_view_url"));
        Uri sale = Uri.parse(say(voice, modal, "sale").getStringExtra("web_view_url"));
        assertEquals(site + "search", sale.buildUpon().clearQuery().build().toString());
        // The sale reply's lists are joined: keyword ["linen", "shirt"] gives "linen shirt" in
        // keyword and "linen+shirt" in selectedFreeWordList, and sizes ["S", "M"] give "S+M". The
        // empty strings, the empty list, the null price and the absent priceUpper all come out
        // empty, and the empty netstoreStock comes out as "false".
        String[][] expected = {{"keyword", "linen shirt"}, {"selectedFreeWordList", "linen+shirt"}, {"sizeList", "S+M"},
            {"colorList", ""}, {"itemTypeList", ""}, {"priceLower", ""}, {"priceUpper", ""}, {"netstoreStock", "false"}};
        for (String[] parameter : expected) {
            assertEquals(parameter[0], parameter[1], sale.getQueryParameter(parameter[0]));
        }
        // outlet, recommend and the error reply with resultCode 201 open no page. After the error
        // the view is back at Ready and no toast has been shown.
        assertNull(say(voice, modal, "outlet"));
        assertNull(say(voice, modal, "recommend"));
        assertNull(say(voice, modal, "broken"));
        assertEquals(VoiceUIView.VoiceState.Ready, voice.state);
        assertEquals(0, ShadowToast.shownToastCount());
        // back and exit each reset the conversation with the reset toast, taking the count from 0
        // to 2. The intent stored last is the exit one.
        assertNull(say(voice, modal, "back"));
        assertNull(say(voice, modal, "bye"));
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.voice_ui_toast_word_reset), ShadowToast.getTextOfLatestToast());
        assertEquals("exit", prefs().getString("voiceUiLastIntent", null));

        // the screen's tips button shows the balloon without ending its first showing
        fragment.infoButton.performClick();
        settle();
        voice.tipsFragment.contentView.performClick();
        assertTrue(prefs().getBoolean("voiceUiIsFirstShow", true));
    }

    @Test
    public void aPartialResultWithoutTextKeepsTheTextHeardSoFar() {
        agreedMember();
        // With voiceUiIsFirstShow already false no tips balloon is built, as the last test checks,
        // so nothing stands between the mic and the tap.
        prefs().edit().putBoolean("isVoiceUi", true).putBoolean("voiceUiIsFirstShow", false).commit();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity activity = main();
        tab(activity, R.id.action_shopping);
        VoiceUIView voice = activity.findViewById(R.id.mic_fab);
        voice.micButton.performClick();
        recognizer().triggerOnPartialResults(heard("white"));
        // An empty partial result must not blank the screen: "white" stays shown, and the later
        // final result is sent as usual.
        recognizer().triggerOnPartialResults(heard());
        assertEquals("white", voice.resultText.getText().toString());
        recognizer().triggerOnResults(heard("white shirt"));
        settle();
        assertEquals("white shirt", server.requests("voiceUi").get(0).params.get("text"));
    }

    @Test
    public void oldSessionIsResetAndTheMicAsksForThePermission() {
        agreedMember();
        prefs().edit().putBoolean("isVoiceUi", true).putBoolean("voiceUiIsFirstShow", false)
                .putString("voiceUiLastUseDate", String.valueOf(System.currentTimeMillis() - 31 * 60 * 1000)).commit();
        MainActivity activity = main();
        assertEquals(app.getString(R.string.voice_ui_reset_text), server.requests("voiceUi").get(0).params.get("text"));
        assertEquals(app.getString(R.string.voice_ui_toast_word_reset), ShadowToast.getTextOfLatestToast());
        tab(activity, R.id.action_shopping);
        VoiceUIView voice = activity.findViewById(R.id.mic_fab);
        // The first showing is already done here, so the view creates no tips fragment at all.
        assertNull(voice.tipsFragment);

        // RECORD_AUDIO is not granted in this test. The tap requests exactly that one permission,
        // creates no recogniser and leaves the view Ready.
        voice.micButton.performClick();
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertEquals(VoiceUIView.VoiceState.Ready, voice.state);
    }
}
