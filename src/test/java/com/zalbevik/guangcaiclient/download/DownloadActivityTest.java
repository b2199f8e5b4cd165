/*
 * Robolectric tests of the download screen and Downloader, run against a local HttpServer that
 * serves a seeded random 40000-byte file and honours closed Range headers. setUp starts the server
 * and fakes mounted external storage with free space. tearDown releases the hold, stops the server
 * and clears the Dao singleton, so each test gets a fresh database. Pauses are driven by the hold
 * latch: while holding is set, a Range request from byte 0 sends HALF bytes and then blocks, which
 * pins progress at HALF. waitFor polls while idling the main looper, so Handler messages from
 * download threads reach the views.
 */
package com.zalbevik.guangcaiclient.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zalbevik.guangcaiclient.GCApplication;
import com.zalbevik.guangcaiclient.GCUtils;
import com.zalbevik.guangcaiclient.R;
import com.zalbevik.guangcaiclient.download.Dao.Segment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest 
{
	/**
	 * SIZE is the served file length; HALF is where a held request stops and where a resumed
	 * request starts.
	 */
	private static final int SIZE = 40000, HALF = 20000;
	/**
	 * Filled in setUp from a fixed seed, so every run serves the same bytes to compare the saved
	 * file against.
	 */
	private final byte[] served = new byte[SIZE];
	/**
	 * Records Range headers in arrival order; copy-on-write because server threads add to it while
	 * the test thread reads it.
	 */
	private final List<String> ranges = new CopyOnWriteArrayList<String>();
	/** While it is closed, a request from byte 0 gets HALF bytes, then waits. */
	private final CountDownLatch hold = new CountDownLatch(1);
	/**
	 * Set by a test before it opens the screen and read by the server's handler threads.
	 */
	private boolean holding;
	private HttpServer server;
	private String url;
	private GCApplication app;

	@Before
	public void setUp() throws Exception 
	{
		new Random(7).nextBytes(served);
		// Port 0 lets the system pick a free port, which is read back into url below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool lets a held request block its own thread without stalling other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String range = exchange.getRequestHeaders().getFirst("Range");
			int from = 0, to = SIZE - 1;
			// Downloader's size request sends no Range and needs a 200 with a positive length.
			if (range != null)
			{
				ranges.add(range);
				// For "bytes=20000-39999" this gives from 20000 and to 39999; only closed ranges
				// are parsed.
				String[] bounds = range.substring("bytes=".length()).split("-");
				from = Integer.parseInt(bounds[0]);
				to = Integer.parseInt(bounds[1]);
			}
			// The length is to - from + 1, which is 40000 for the whole file.
			exchange.sendResponseHeaders(range == null ? 200 : 206, to - from + 1);
			try (OutputStream out = exchange.getResponseBody())
			{
				int at = from;
				// Only a ranged request from byte 0 is held, so a resumed request from HALF
				// streams straight through.
				if (range != null && from == 0 && holding)
				{
					out.write(served, 0, HALF);
					out.flush();
					// Blocks this server thread until a test or tearDown counts the latch down.
					hold.await();
					at = HALF;
				}
				// After a hold, at is HALF, so the client still receives each byte exactly once.
				out.write(served, at, to - at + 1);
			} catch (Exception e)
			{
				// the client went away
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/file.bin";
		app = (GCApplication) RuntimeEnvironment.getApplication();
		// The screen must see mounted storage with free blocks; lowStoragePausesTheDownload undoes
		// this with ShadowStatFs.reset to get the low-space toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
	}

	@After
	public void tearDown() throws Exception 
	{
		// Frees any server thread still held, so no handler stays blocked after the test.
		hold.countDown();
		server.stop(0);
		// Closes the database and nulls the private static singleton through reflection, so the
		// next test's getInstance opens a fresh helper bound to its own application.
		Dao.getInstance(app).close();
		Field dao = Dao.class.getDeclaredField("dao");
		dao.setAccessible(true);
		dao.set(null, null);
	}

	private DownloadActivity open(String url, String name) 
	{
		Intent intent = new Intent(app, DownloadActivity.class).putExtra("url", url).putExtra("name", name);
		// setup() drives the activity through create, start and resume, so list rows exist before
		// the test reads them.
		return Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
	}

	private static File folder() 
	{
		return new File(Environment.getExternalStorageDirectory(), "gcapp/download");
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException 
	{
		// Up to 1000 rounds of 10 ms, about ten seconds, idling the main looper each round so
		// posted messages run; fails the test if the condition never holds.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	private static View row(DownloadActivity activity, int id) 
	{
		// Reads the first visible row, which is the only row in the tests that start one download.
		return activity.getListView().getChildAt(0).findViewById(id);
	}

	private static boolean shown(DownloadActivity activity, int id) 
	{
		return row(activity, id).getVisibility() == View.VISIBLE;
	}

	private static int progress(DownloadActivity activity) 
	{
		return ((ProgressBar) row(activity, R.id.progress)).getProgress();
	}

	private File downloaded() 
	{
		return new File(folder(), "file.bin");
	}

	@Test
	public void opensWithFolderFilesAndDropsRecordsOfGoneFiles() throws Exception 
	{
		folder().mkdirs();
		Files.write(new File(folder(), "a.txt").toPath(), new byte[1536]);
		// Saves a record whose local file does not exist; the assertion below expects opening the
		// screen to drop it.
		Dao.getInstance(app).saveInfos(Arrays.asList(new Segment(0, 0, 9, 5)), "http://127.0.0.1/gone", folder() + "/gone.bin");

		// An empty url and a null name open the screen without starting a download.
		DownloadActivity activity = open("", null);

		assertEquals(1, activity.getListView().getCount());
		assertEquals("a.txt", ((TextView) row(activity, R.id.tv_resouce_name)).getText().toString());
		// 1536 bytes / 1024 = 1.5, which is below a megabyte, so it is formatted as 1.50KB.
		assertEquals("1.50KB", ((TextView) row(activity, R.id.tv_file_size)).getText().toString());
		assertTrue(shown(activity, R.id.btn_openFile));
		assertFalse(shown(activity, R.id.btn_start) || shown(activity, R.id.btn_pause));
		assertTrue(Dao.getInstance(app).getUrlList().isEmpty());
		// 3 * 1024 * 1024 sits exactly on the megabyte boundary, so the MB branch gives 3.00MB.
		assertEquals("3.00MB", GCUtils.bytes2kb(3 * 1024 * 1024));
	}

	@Test
	public void scrolledRowsShowTheirOwnFiles() throws Exception 
	{
		folder().mkdirs();
		for (int i = 0; i < 30; i++) Files.write(new File(folder(), String.format("f%02d.txt", i)).toPath(), new byte[i + 1]);
		DownloadActivity activity = open("", null);
		// Scrolling recycles row views, and the loop below checks that each one was rebound to the
		// file at its own position.
		for (int i = 0; i < 5; i++) activity.getListView().scrollListBy(300);
		shadowOf(Looper.getMainLooper()).idle();

		int first = activity.getListView().getFirstVisiblePosition();
		assertTrue(first > 0);
		for (int i = 0; i < activity.getListView().getChildCount(); i++)
		{
			View row = activity.getListView().getChildAt(i);
			assertEquals(String.format("f%02d.txt", first + i), ((TextView) row.findViewById(R.id.tv_resouce_name)).getText().toString());
		}
	}

	@Test
	public void backFinishesTheScreen() 
	{
		DownloadActivity activity = open("", null);
		ArrayList<View> back = new ArrayList<View>();
		// The back control is found by its visible text.
		activity.getWindow().getDecorView().findViewsWithText(back, "返回", View.FIND_VIEWS_WITH_TEXT);
		assertTrue(back.get(0).isShown());
		back.get(0).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void downloadsTheServedFile() throws Exception 
	{
		// With the hold closed, the first request stops at HALF, so the pause button can be
		// checked while the download is still running.
		holding = true;
		DownloadActivity activity = open(url, "file.bin");
		assertTrue(shown(activity, R.id.btn_pause));
		hold.countDown();
		waitFor(() -> shown(activity, R.id.btn_openFile));

		assertArrayEquals(served, Files.readAllBytes(downloaded().toPath()));
		assertEquals("[file.bin]下载完成！", ShadowToast.getTextOfLatestToast());
		assertFalse(shown(activity, R.id.btn_start) || shown(activity, R.id.btn_pause));
		assertEquals(1, ((ViewGroup) activity.getListView().getChildAt(0)).getChildCount());
		// A finished download is expected to leave no saved records and no entry in the
		// application's map.
		assertTrue(Dao.getInstance(app).getUrlList().isEmpty());
		assertTrue(app.getDownloaders().isEmpty());
	}

	@Test
	public void pausesAndResumesFromTheSavedPosition() throws Exception 
	{
		holding = true;
		DownloadActivity activity = open(url, "file.bin");
		// Progress stays at HALF because the held server thread stops after HALF bytes.
		waitFor(() -> progress(activity) == HALF);

		row(activity, R.id.btn_pause).performClick();
		assertTrue(shown(activity, R.id.btn_start));
		// Each chunk is saved as it is written, so segment 0 already holds 20000.
		assertEquals(HALF, Dao.getInstance(app).getInfos(url).get(0).completeSize);

		row(activity, R.id.btn_start).performClick();
		waitFor(() -> shown(activity, R.id.btn_openFile));
		// The second request starts at startPos 0 + completeSize 20000; it is not held because it
		// does not start at 0.
		assertEquals(Arrays.asList("bytes=0-39999", "bytes=20000-39999"), ranges);
		// Releases the stale first request; its thread reads one more chunk but leaves its loop
		// before writing, because running no longer refers to its list.
		hold.countDown();
		assertArrayEquals(served, Files.readAllBytes(downloaded().toPath()));
	}

	@Test
	public void resumesAfterTheAppWasClosed() throws Exception 
	{
		holding = true;
		DownloadActivity first = open(url, "file.bin");
		waitFor(() -> progress(first) == HALF);
		// The Downloader lives in GCApplication's map, so it outlives this activity.
		first.finish();

		DownloadActivity reopened = open("", null);
		waitFor(() -> progress(reopened) == HALF);
		assertTrue(shown(reopened, R.id.btn_pause));
		row(reopened, R.id.btn_pause).performClick();
		// Emptying the map mimics a fresh process, leaving only the database rows.
		app.setDownloaders(new HashMap<String,Downloader>());

		DownloadActivity restarted = open("", null);
		// Progress now comes from the saved segments alone, with completeSize 20000.
		assertEquals(HALF, progress(restarted));
		assertTrue(shown(restarted, R.id.btn_start));
		row(restarted, R.id.btn_start).performClick();
		waitFor(() -> shown(restarted, R.id.btn_openFile));
		assertArrayEquals(served, Files.readAllBytes(downloaded().toPath()));
	}

	@Test
	public void lowStoragePausesTheDownload() throws Exception 
	{
		// Removes the registered free space, so the screen sees too little storage.
		ShadowStatFs.reset();
		holding = true;
		DownloadActivity activity = open(url, "file.bin");
		waitFor(() -> "内存空间不足!".equals(ShadowToast.getTextOfLatestToast()));

		assertTrue(shown(activity, R.id.btn_start));
		assertFalse(app.getDownloaders().get(url).isdownloading());
	}

	@Test
	public void opensFinishedFilesAndNothingOutsideTheFolder() throws Exception 
	{
		folder().mkdirs();
		Files.write(new File(folder(), "a.txt").toPath(), new byte[10]);
		// A name containing ../ must neither create a file outside the folder nor send any
		// request.
		DownloadActivity activity = open(url, "../b.txt");
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(new File(folder(), "../b.txt").exists());
		assertTrue(ranges.isEmpty() && app.getDownloaders().isEmpty());

		((View) activity.getListView().getChildAt(1).findViewById(R.id.btn_openFile).getParent()).performClick();
		// The click on the second row is expected to start a viewer for a.txt.
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The txt extension maps to text/plain through MimeTypeMap in getOpenFileIntent.
		assertEquals("text/plain", view.getType());
		// Canonical files compare equal even when one path contains ./ or ../ parts.
		assertEquals(new File(folder(), "a.txt").getCanonicalFile(), new File(view.getData().getPath()).getCanonicalFile());
	}

	@Test
	public void deleteDropsRecordsDownloaderAndFile() throws Exception 
	{
		holding = true;
		DownloadActivity activity = open(url, "file.bin");
		waitFor(() -> progress(activity) == HALF);
		Downloader downloader = app.getDownloaders().get(url);

		View row = activity.getListView().getChildAt(0);
		// Deleting during the download must stop the threads and remove the file, the records, the
		// map entry and the row's contents.
		row.findViewById(R.id.btn_delete).performClick();
		assertFalse(downloader.isdownloading());
		assertFalse(downloaded().exists());
		assertTrue(Dao.getInstance(app).getUrlList().isEmpty());
		assertFalse(app.getDownloaders().containsKey(url));
		assertEquals(0, ((ViewGroup) row).getChildCount());
	}

	@Test
	public void unansweredUrlStartsNothing() throws Exception 
	{
		// A socket bound and then closed leaves a port that refuses connections.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		// Runs AsyncTasks inline, so the failed size request has finished before the asserts run.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		DownloadActivity activity = open("http://127.0.0.1:" + closed.getLocalPort() + "/file.bin", "file.bin");
		shadowOf(Looper.getMainLooper()).idle();

		ProgressBar bar = (ProgressBar) row(activity, R.id.progress);
		// getDownloaderInfors returns null when the connection fails, and the bar keeps a max of
		// 0.
		assertEquals(0, bar.getMax());
		assertFalse(downloaded().exists());
		assertFalse(app.getDownloaders().values().iterator().next().isdownloading());
	}

	@Test
	public void splitsIntoSegmentsThatFillTheFile() throws Exception 
	{
		// Three threads: range = 40000 / 3 = 13333, giving 0-13332 and 13333-26665, while the last
		// segment takes the remainder, 26666-39999.
		Downloader downloader = new Downloader(url, folder() + "/file.bin", 3, app, new Handler(Looper.getMainLooper()));
		folder().mkdirs();
		LoadInfo info = downloader.getDownloaderInfors();
		assertEquals(SIZE, info.getFileSize());
		// init has already sized the file to SIZE before any byte is fetched.
		assertEquals(SIZE, downloaded().length());

		downloader.download();
		// Waits on the sum of the stored completeSize values, because no screen listens to this
		// handler.
		waitFor(() -> {
			List<Segment> segments = Dao.getInstance(app).getInfos(url);
			int done = 0;
			for (Segment s : segments) done += s.completeSize;
			return done == SIZE;
		});
		List<String> sorted = new ArrayList<String>(ranges);
		// The threads run concurrently, so their ranges arrive in any order and are sorted before
		// comparing.
		Collections.sort(sorted);
		assertEquals(Arrays.asList("bytes=0-13332", "bytes=13333-26665", "bytes=26666-39999"), sorted);
		assertArrayEquals(served, Files.readAllBytes(downloaded().toPath()));
	}
}
