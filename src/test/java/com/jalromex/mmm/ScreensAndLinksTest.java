/*
 * Calls MoshiMusic's static entry points for video, web pages, dialogs, links, device queries and
 * the affiliate event, then checks through Robolectric shadows what Android was asked to do. Each
 * test builds a fresh game activity. play() and browse() take the activity intent the game
 * started, build the target activity from it and return its view, so the test can see what was
 * loaded. Results that Android would deliver, such as the video player's, are fed back to the game
 * by hand.
 */
package com.jalromex.mmm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.VideoView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

// The screens, links, dialogs and device queries that the game calls on the main activity
@RunWith(RobolectricTestRunner.class)
public class ScreensAndLinksTest {

	private MoshiMusic game;

	@Before
	public void startGame() {
		game = Robolectric.buildActivity(MoshiMusic.class).setup().get();
	}

	private VideoView play(String file) {
		MoshiMusic.openVideo(file);
		Intent started = shadowOf(game).getNextStartedActivity();
		// Building from the game's own intent passes along whatever file name the game put into
		// it.
		VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, started).setup().get();
		return player.findViewById(R.id.videoPlayer);
	}

	@Test
	public void videoPlaysUntilItsExitButtonReturnsToTheGame() throws Exception {
		File clip = new File(game.getExternalFilesDir(null), "intro.mp4");
		// Sixteen zero bytes are enough, because the test checks only the path given to the
		// VideoView.
		Files.write(clip.toPath(), new byte[16]);

		VideoView video = play("intro.mp4");
		assertEquals(1, MoshiMusic.videoPlaying(""));
		assertEquals(clip.getAbsolutePath(), shadowOf(video).getVideoPath());

		// The controller is read from VideoView's private mMediaController field, since VideoView
		// has no getter for it.
		VideoPlayerController controller = ReflectionHelpers.getField(video, "mMediaController");
		controller.exitButton.performClick();
		VideoPlayer player = (VideoPlayer) video.getContext();
		assertTrue(player.isFinishing());
		// Robolectric does not return the player's result on its own. Handing it to the game here
		// is what turns videoPlaying back to 0.
		shadowOf(game).receiveResult(player.getIntent(), shadowOf(player).getResultCode(), null);
		assertEquals(0, MoshiMusic.videoPlaying(""));
	}

	@Test
	public void videoThatIsNotInTheFolderPlaysTheRawResource() {
		VideoView video = play("notdownloaded");
		// A name with no file in the folder falls back to an android.resource URI inside the app's
		// package.
		assertTrue(shadowOf(video).getVideoURIString().startsWith("android.resource://com.jalromex.mmm/"));
	}

	private WebView browse(String link, boolean isCrossPromo) {
		MoshiMusic.openWebView(link, "android", isCrossPromo);
		Intent started = shadowOf(game).getNextStartedActivity();
		return Robolectric.buildActivity(WebActivity.class, started).setup().get().findViewById(R.id.webView);
	}

	@Test
	public void webPageOpensAndSendsOnlyMarketLinksToTheSystem() {
		WebView page = browse("http://news.example.test/", false);
		assertEquals("http://news.example.test/", shadowOf(page).getLastLoadedUrl());

		WebViewClient client = shadowOf(page).getWebViewClient();
		// Returning true keeps the WebView from loading the market link. It is opened as
		// ACTION_VIEW through the application context instead.
		assertTrue(client.shouldOverrideUrlLoading(page, "market://details?id=other.game"));
		Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=other.game", market.getDataString());

		// Other links are also overridden, but they are loaded into the same WebView and no system
		// activity is started.
		assertTrue(client.shouldOverrideUrlLoading(page, "http://news.example.test/more"));
		assertEquals("http://news.example.test/more", shadowOf(page).getLastLoadedUrl());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void crossPromotionPageCarriesLocaleAndDevice() {
		// The fr-rFR qualifier gives the fr_FR locale in the query. With isCrossPromo true, the
		// link argument is not used.
		RuntimeEnvironment.setQualifiers("fr-rFR");
		WebView page = browse("ignored", true);
		assertEquals("http://crosspromo.studio.example/?gameid=4&locale=fr_FR&platform=android", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void dialogAndToastShowTheMessage() {
		MoshiMusic.DisplayDialog("Song saved");
		MoshiMusic.DisplayToast("Level up");
		// Runs any work the two calls queued on the main thread before the asserts look for the
		// dialog and the toast.
		ShadowLooper.idleMainLooper();

		assertEquals("Song saved", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals("Level up", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void linksGoToTheSystem() {
		MoshiMusic.openURL("http://www.example.test/");
		Intent view = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.example.test/", view.getDataString());

		MoshiMusic.openEmail("help@example.test");
		Intent chooser = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertArrayEquals(new String[] {"help@example.test"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));

		MoshiMusic.rateApp("");
		// The market link is built from the app's package name.
		assertEquals("market://details?id=com.jalromex.mmm", shadowOf(game).getNextStartedActivity().getDataString());

		MoshiMusic.quitApp("");
		Intent home = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		// Quitting starts the home screen.
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void rateAppWithoutAStoreSaysSo() {
		// checkActivities(true) makes startActivity fail when nothing handles the intent, which
		// sends rateApp down its failure-toast path.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		MoshiMusic.rateApp("");
		assertEquals("Failed to launch the Market", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deviceQueriesReadMemoryAndNetwork() {
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// With 300 MB available, the stat is in kilobytes: 300 * 1024 * 1024 / 1024 = 307200.
		memory.availMem = 300L * 1024 * 1024;
		shadowOf((ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		assertEquals(300 * 1024, MoshiMusic.getMemoryStat(""));

		assertEquals(1, MoshiMusic.isPlatformOnline(""));
		// No active network is reported as offline.
		shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals(0, MoshiMusic.isPlatformOnline(""));
	}

	@Test
	public void affiliateEventIsPostedAsJson() throws Exception {
		// Both values are null before the install referrer and ANDROID_ID are set.
		assertNull(MoshiMusic.getAdXReferral());
		assertNull(MoshiMusic.getAdXDeviceID());
		Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");

		// the hosts file given to the test JVM points the event host at this machine
		String[] received = new String[3];
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", exchange -> {
			received[0] = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
			received[1] = exchange.getRequestHeaders().getFirst("Content-type");
			received[2] = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			// The quotes in the id check that the body is escaped as valid JSON and parses back to
			// the same string.
			MoshiMusic.makeRequest("partner \"7\"", MoshiMusic.getAdXDeviceID());
		} finally {
			server.stop(0);
		}

		assertTrue(received[0].startsWith("POST /games/") && received[0].endsWith("/events/adx_affiliate"));
		assertEquals("application/json", received[1]);
		JSONObject event = new JSONObject(received[2]);
		// isDebug is sent as the string "false", not as a JSON boolean.
		assertEquals("false", event.getString("isDebug"));
		assertEquals("partner \"7\"", event.getJSONObject("fields").getString("adx_affiliate_id"));
		assertEquals("a1b2c3d4", event.getString("userId"));
	}
}
