/*
 * Runs the game's download and local-file helpers against a loopback HTTP server that each test
 * starts on a free port. start fills CLIP with a byte pattern, serves it, and builds the game
 * activity, whose external files folder is where downloads are expected to land. download() calls
 * MoshiMusic.downloadFile, takes the service intent the game started and runs onHandleIntent on a
 * service of the class held in the service field. Progress and error counts are then read back
 * through MoshiMusic's static getters. A test can swap the service class for InternalDownloader
 * before downloading.
 */
package com.jalromex.mmm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

// Downloads and local files, as the game calls them
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	/**
	 * 20000 bytes is 19 KB under integer division (20000 / 1024 = 19), which
	 * onlineSizeIsInKilobytes expects.
	 */
	private static final byte[] CLIP = new byte[20000];
	private HttpServer server;
	/**
	 * Set on every request, and null when no Range header was sent, so it holds only the most
	 * recent request's header.
	 */
	private String lastRange;
	private MoshiMusic game;
	private File folder;
	private Class<? extends DownloaderService> service = DownloaderService.class;

	// A device with no external storage: the service downloads into the files folder
	public static class InternalDownloader extends DownloaderService {
		@Override
		public File getExternalFilesDir(String type) {
			return null;
		}
	}

	@Before
	public void start() throws IOException {
		for (int i = 0; i < CLIP.length; i++) {
			// Truncating i * 31 to a byte makes neighbouring bytes differ, so a shifted or dropped
			// chunk fails assertArrayEquals; for example, index 9 gives 279, which is stored as
			// 23.
			CLIP[i] = (byte) (i * 31);
		}
		// serves /clip.mp4, honouring Range, and /chunked/clip.mp4 with no length; anything else is 404
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			lastRange = exchange.getRequestHeaders().getFirst("Range");
			String path = exchange.getRequestURI().getPath();
			if (!path.endsWith("/clip.mp4")) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				// Strips every non-digit from the header, so "bytes=5000-" gives 5000.
				int from = lastRange == null ? 0 : Integer.parseInt(lastRange.replaceAll("\\D", ""));
				if (lastRange != null) {
					exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (CLIP.length - 1) + "/" + CLIP.length);
				}
				// A length of 0 makes HttpServer send the body chunked with no Content-Length.
				// Otherwise the length is the remaining count, for example 15000 when resuming
				// from 5000.
				exchange.sendResponseHeaders(lastRange == null ? 200 : 206, path.startsWith("/chunked") ? 0 : CLIP.length - from);
				exchange.getResponseBody().write(CLIP, from, CLIP.length - from);
			}
			exchange.close();
		});
		server.start();
		// setup() runs the activity through create, start and resume before any static MoshiMusic
		// call is made.
		game = Robolectric.buildActivity(MoshiMusic.class).setup().get();
		folder = game.getExternalFilesDir(null);
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	// Runs the service on the intent the game started, then lets the main looper deliver its messages
	private void download(String path) {
		MoshiMusic.downloadFile(url(path));
		Intent started = shadowOf(game).getNextStartedService();
		// Calling onHandleIntent directly runs the whole download on the test thread, so the file
		// is complete when this returns.
		Robolectric.buildService(service, started).create().get().onHandleIntent(started);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void downloadWritesTheFileAndReportsProgress() throws IOException {
		download("/clip.mp4");

		assertEquals(100, MoshiMusic.getPercentDownloaded("clip.mp4"));
		assertEquals(0, MoshiMusic.getErrors("clip.mp4"));
		// A name that was never downloaded reports -1 rather than 0.
		assertEquals(-1, MoshiMusic.getPercentDownloaded("other.mp4"));
		assertArrayEquals(CLIP, Files.readAllBytes(new File(folder, "clip.mp4").toPath()));
	}

	@Test
	public void downloadWithNoLengthCompletes() throws IOException {
		download("/chunked/clip.mp4");

		assertEquals(100, MoshiMusic.getPercentDownloaded("clip.mp4"));
		assertEquals(0, MoshiMusic.getErrors("clip.mp4"));
		assertArrayEquals(CLIP, Files.readAllBytes(new File(folder, "clip.mp4").toPath()));
	}

	@Test
	public void withoutExternalStorageTheFileIsKeptPrivate() throws IOException {
		// from Android 7 on, a file opened for other apps is refused
		game.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N;
		service = InternalDownloader.class;
		download("/clip.mp4");

		File file = new File(game.getFilesDir(), "clip.mp4");
		assertEquals(0, MoshiMusic.getErrors("clip.mp4"));
		assertArrayEquals(CLIP, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void partialFileIsResumedWithRange() throws IOException {
		Files.write(new File(folder, "clip.mp4").toPath(), Arrays.copyOf(CLIP, 5000));

		download("/clip.mp4");

		// The resume must ask for bytes starting at the size of the partial file, which is 5000.
		assertEquals("bytes=5000-", lastRange);
		assertEquals(100, MoshiMusic.getPercentDownloaded("clip.mp4"));
		assertArrayEquals(CLIP, Files.readAllBytes(new File(folder, "clip.mp4").toPath()));
	}

	@Test
	public void missingFileAndNameOutsideTheFolderAreErrors() {
		download("/gone.mp4");
		assertEquals(1, MoshiMusic.getErrors("gone.mp4"));

		// The escaped path decodes to "../escape.mp4". It must be counted as an error, and nothing
		// may be written in the parent folder.
		download("/%2E%2E%2Fescape.mp4");
		assertEquals(1, MoshiMusic.getErrors("../escape.mp4"));
		assertFalse(new File(folder.getParentFile(), "escape.mp4").exists());
	}

	@Test
	public void onlineSizeIsInKilobytes() {
		assertEquals(CLIP.length / 1024, MoshiMusic.getOnlineFilesize(url("/clip.mp4")));
	}

	@Test
	public void localFilesAreFoundMeasuredAndDeleted() throws IOException {
		Files.write(new File(folder, "a.mp4").toPath(), new byte[3 * 1024]);
		Files.write(new File(folder, "b.mp4").toPath(), new byte[1024]);

		assertEquals(1, MoshiMusic.doesThisFileExist("a.mp4"));
		assertEquals(0, MoshiMusic.doesThisFileExist("none.mp4"));
		assertEquals(3, MoshiMusic.getLocalFilesize("a.mp4"));
		MoshiMusic.deleteThisFile("a.mp4");
		assertEquals(0, MoshiMusic.doesThisFileExist("a.mp4"));
		assertEquals(1, MoshiMusic.doesThisFileExist("b.mp4"));
		// The 1024 KB delta allows for free space changing between the two reads.
		assertEquals(folder.getUsableSpace() / 1024, MoshiMusic.getSpace(""), 1024);
	}
}
