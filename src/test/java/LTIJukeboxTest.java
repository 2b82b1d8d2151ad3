/*
 * Drives LTIJukebox as an applet host would: each test fills the params map, and jukebox()
 * installs a proxy stub that answers requests for parameters, the document base, clips and the
 * status line, then calls init(). Fake clips append "load", "play", "loop" and "stop" entries to a
 * shared log, so playback checks compare that log and the Choice selection. Thread tests call
 * start() and stop() and poll with waitFor(), finding the loader thread by scanning live stack
 * traces. Tests that build a second applet clear params or log first, because both are fields
 * shared by every helper call in a test.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.*;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.*;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

/** Runs LTIJukebox as its host does: parameters in, init(), start(), stop(), AWT events on its components. */
@SuppressWarnings("removal")
class LTIJukeboxTest
{
	private final Map<String, String> params = new HashMap<>();
	/**
	 * Copy-on-write because the applet's loader thread appends entries while the test thread
	 * streams over the list.
	 */
	private final List<String> log = new CopyOnWriteArrayList<>();
	/**
	 * Last text handed to showStatus through the proxy handler.
	 */
	private String status;

	@Test
	void panelFromThePageSettings()
	{
		LTIJukebox applet = jukebox("BackgroundColor", "336699", "TextColor", "FFFFFF", "InstructionText", "Pick one",
				"DisplayTracks", "Y", "ButtonNextSpacing", "7", "DisplayBanner", "Y", "BannerText", "Hello");
		assertEquals(new Color(0x336699), applet.getBackground());
		Component[] parts = applet.getComponents();
		assertEquals("Track:", ((Label) parts[0]).getText());
		assertEquals(Color.WHITE, parts[0].getForeground());
		// ButtonNextSpacing ends up as the horizontal internal padding of the first component,
		// here the label.
		assertEquals(7, ((GridBagLayout) applet.getLayout()).getConstraints(parts[0]).ipadx);
		assertSame(applet.myTrackChoice, parts[1]);
		assertEquals("Pick one", applet.myTrackChoice.getItem(0));
		assertEquals("Hello", ((Button) parts[2]).getLabel());
		// The banner appears as a disabled button, so it shows text but cannot be pressed.
		assertFalse(parts[2].isEnabled());
		assertArrayEquals(new Object[] {applet.btnNext, applet.btnStop, applet.btnPlay, applet.btnPrev},
				Arrays.copyOfRange(parts, 3, parts.length));
		assertEquals("<< x > >>", String.join(" ", applet.btnNext.getLabel(), applet.btnStop.getLabel(),
				applet.btnPlay.getLabel(), applet.btnPrev.getLabel()));
		assertEquals(new Insets(2, 2, 2, 2), applet.getInsets());
	}

	@Test
	void badOrMissingSettingsFallBack()
	{
		// Neither colour string is accepted as six hex digits, and "wide" is not a number, so each
		// setting takes its default: blue background, black text, zero padding.
		LTIJukebox applet = jukebox("BackgroundColor", "blue!", "TextColor", "#000", "DisplayTracks", "Y",
				"ButtonNextSpacing", "wide");
		assertEquals(new Color(0, 0, 255), applet.getBackground());
		assertEquals(Color.BLACK, applet.getComponent(0).getForeground());
		assertEquals(0, ((GridBagLayout) applet.getLayout()).getConstraints(applet.getComponent(0)).ipadx);

		// Cleared so the first applet's settings do not carry into the second.
		params.clear();
		applet = jukebox("DisplayBanner", "N");
		assertEquals(Color.BLUE, applet.getBackground());
		// With no banner and no track list, only the four buttons remain.
		assertEquals(4, applet.getComponentCount());
		assertEquals(" ", applet.myTrackChoice.getItem(0));
	}

	@Test
	void trackListFromTheParameters()
	{
		// The expected names drop everything from the first dot on. The list stops at the gap, so
		// LTITrack4 is never listed, and init() loads only the first clip.
		LTIJukebox applet = jukebox("LTITrack1", "sub/intro.v2.au", "LTITrack2", "b.wav", "LTITrack4", "d.au");
		assertEquals(List.of(" ", "sub/intro", "b"), items(applet));
		assertEquals(List.of("load file:/music/sub/intro.v2.au"), log);
	}

	@Test
	void listHoldsAtMost32TracksAndMarksBadUrls()
	{
		for (int i = 1; i <= 40; i++)
			params.put("LTITrack" + i, "t" + i + ".au");
		// 40 parameters but 33 items: the instruction item plus at most 32 tracks.
		assertEquals(33, items(jukebox()).size());

		params.clear();
		LTIJukebox applet = jukebox("LTITrack1", "t1.au", "LTITrack2", "nosuch://t2.au", "LTITrack3", "t3.au");
		// An unparsable URL still gets a list entry, marked and reported on the status line, and
		// the tracks after it are listed as usual.
		assertEquals(List.of(" ", "t1", "Bad URL: nosuch://t2.au", "t3"), items(applet));
		assertEquals("Bad URL: nosuch://t2.au", status);
	}

	@Test
	void threadLoadsTheOtherClipsHalfASecondApart() throws Exception
	{
		LTIJukebox applet = threeTracks();
		assertEquals(1, loads());
		applet.start();
		waitFor(() -> loads() == 2);
		long secondLoaded = System.nanoTime();
		waitFor(() -> loads() == 3);
		// Checks for 300 ms rather than the full half second, which leaves room for sleep and
		// polling slack.
		assertTrue(System.nanoTime() - secondLoaded > 300_000_000L);
		assertEquals("load file:/music/t3.au", log.get(2));
		applet.stop();
	}

	@Test
	void hostStartsAndStopsTheThreadAndClipsLoadOnce() throws Exception
	{
		LTIJukebox applet = threeLoadedTracks();
		// The thread started inside threeLoadedTracks must be gone before this start() counts as a
		// fresh start.
		waitFor(() -> !loaderRuns());
		applet.start();
		waitFor(LTIJukeboxTest::loaderRuns);
		// Longer than one load interval, so a second round of loading would show up as more than 3
		// loads.
		Thread.sleep(700);
		assertEquals(3, loads());
		applet.stop();
		waitFor(() -> !loaderRuns());

		log.clear();
		applet = threeTracks();
		applet.start();
		waitFor(() -> loads() == 2);
		applet.stop();	// while track 3 is still to load
		// Restarting must resume with the remaining clip rather than hang or start over at track
		// 2.
		applet.start();
		waitFor(() -> loads() == 3);
		applet.stop();
	}

	@Test
	void autoPlayStartsTrackOne()
	{
		LTIJukebox applet = threeTracks("AutoPlayOnStartup", "Y");
		// Autoplay plays with no stop first, and only the clip already loaded by init() is
		// touched.
		assertEquals(List.of("load file:/music/t1.au", "play t1.au"), log);
		assertEquals(1, applet.myTrackChoice.getSelectedIndex());
	}

	@Test
	void loopMakesEveryStartLoop() throws Exception
	{
		LTIJukebox applet = threeLoadedTracks("AutoPlayOnStartup", "Y", "Loop", "Y");
		// With Loop set, every start uses loop(), and each button stops the current clip before
		// starting the next one.
		press(applet.btnPlay);
		press(applet.btnNext);
		press(applet.btnPrev);
		assertEquals(List.of("loop t1.au", "stop t1.au", "loop t1.au", "stop t1.au", "loop t2.au", "stop t2.au",
				"loop t1.au"), played());
	}

	@Test
	void playStartsTheSelectedTrack() throws Exception
	{
		LTIJukebox applet = threeLoadedTracks();
		// select() fires no item event, so only the Play press acts. Playing from index 0 (the
		// instruction) plays track 1 and moves the selection to it.
		applet.myTrackChoice.select(3);
		press(applet.btnPlay);
		applet.myTrackChoice.select(0);
		press(applet.btnPlay);
		assertEquals(List.of("stop t1.au", "play t3.au", "stop t3.au", "play t1.au"), played());
		assertEquals(1, applet.myTrackChoice.getSelectedIndex());
	}

	@Test
	void stopEndsTheClipAndShowsTheInstruction() throws Exception
	{
		LTIJukebox applet = threeLoadedTracks("DisplayTracks", "Y");
		pick(applet, 2);
		// Stop sends the selection back to the instruction item at index 0.
		press(applet.btnStop);
		assertEquals(List.of("stop t1.au", "play t2.au", "stop t2.au"), played());
		assertEquals(0, applet.myTrackChoice.getSelectedIndex());
	}

	@Test
	void nextMovesOnAndWrapsToTrackOne() throws Exception
	{
		LTIJukebox applet = threeLoadedTracks();
		press(applet.btnNext);
		press(applet.btnNext);
		press(applet.btnNext);
		assertEquals(List.of("stop t1.au", "play t2.au", "stop t2.au", "play t3.au", "stop t3.au", "play t1.au"),
				played());
		assertEquals(1, applet.myTrackChoice.getSelectedIndex());

		log.clear();
		applet = threeTracks();
		press(applet.btnNext);	// before the thread has loaded track 2
		applet.start();
		waitFor(() -> loads() == 3);
		applet.stop();
		// The expected log shows the press loading track 2 on the spot before playing it, and the
		// thread afterwards loading only track 3.
		assertEquals(List.of("load file:/music/t1.au", "stop t1.au", "load file:/music/t2.au", "play t2.au",
				"load file:/music/t3.au"), log);
	}

	@Test
	void previousMovesBackAndWrapsToTheLast() throws Exception
	{
		LTIJukebox applet = threeLoadedTracks();
		press(applet.btnPrev);
		press(applet.btnPrev);
		// From track 1, Previous wraps to the last track, 3, and then steps back to 2.
		assertEquals(List.of("stop t1.au", "play t3.au", "stop t3.au", "play t2.au"), played());
		assertEquals(2, applet.myTrackChoice.getSelectedIndex());
	}

	@Test
	void pickingATrackPlaysItAndTheInstructionOnlyStops() throws Exception
	{
		LTIJukebox applet = threeLoadedTracks("DisplayTracks", "Y");
		pick(applet, 3);
		pick(applet, 0);
		press(applet.btnNext);
		// Picking the instruction item only stops t3. Next then starts from index 0 and reaches
		// track 1, stopping t3 again on the way.
		assertEquals(List.of("stop t1.au", "play t3.au", "stop t3.au", "stop t3.au", "play t1.au"), played());
	}

	@Test
	void appletInfoNamesTheAppletAndItsAuthor()
	{
		assertEquals("Name: LTIJukebox\r\nAuthor: SampleSoft.example", new LTIJukebox().getAppletInfo());
	}

	/** The host's part: the page's parameters, a document base, a status line and clips that log their use. */
	private LTIJukebox jukebox(String... namesAndValues)
	{
		// Arguments come in name/value pairs; an odd count would index past the end of the array.
		for (int i = 0; i < namesAndValues.length; i += 2)
			params.put(namesAndValues[i], namesAndValues[i + 1]);
		LTIJukebox applet = new LTIJukebox();
		// One proxy implements both interfaces, so getAppletContext returns the proxy itself, and
		// every method not named in the switch gets null.
		applet.setStub((AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {AppletStub.class, AppletContext.class}, (host, method, args) -> switch (method.getName())
				{
					case "getParameter" -> params.get(args[0]);
					// Relative track names resolve against this base, for example "t1.au" to
					// file:/music/t1.au, as the load entries show.
					case "getDocumentBase" -> new URL("file:/music/");
					case "getAppletContext" -> host;
					case "getAudioClip" -> clip((URL) args[0]);
					case "showStatus" -> status = (String) args[0];
					default -> null;
				}));
		applet.init();
		return applet;
	}

	private AudioClip clip(URL url)
	{
		log.add("load " + url);
		// Keeps the text after the last slash: file:/music/sub/intro.v2.au becomes intro.v2.au.
		String name = String.valueOf(url).replaceAll(".*/", "");
		return new AudioClip()
		{
			public void play() { log.add("play " + name); }
			public void loop() { log.add("loop " + name); }
			public void stop() { log.add("stop " + name); }
		};
	}

	private LTIJukebox threeTracks(String... namesAndValues)
	{
		// Extra settings from the caller are added on top of these by jukebox().
		params.putAll(Map.of("LTITrack1", "t1.au", "LTITrack2", "t2.au", "LTITrack3", "t3.au"));
		return jukebox(namesAndValues);
	}

	/** Three tracks, all loaded by the applet's own thread, as the host runs it. */
	private LTIJukebox threeLoadedTracks(String... namesAndValues) throws InterruptedException
	{
		LTIJukebox applet = threeTracks(namesAndValues);
		// Stopped once all three clips have loaded, so later button presses run with no loader
		// thread, and the log begins with three loads.
		applet.start();
		waitFor(() -> loads() == 3);
		applet.stop();
		return applet;
	}

	private long loads()
	{
		return log.stream().filter(entry -> entry.startsWith("load ")).count();
	}

	/** What was done with the clips, loading aside. */
	private List<String> played()
	{
		return log.stream().filter(entry -> !entry.startsWith("load ")).toList();
	}

	private static List<String> items(LTIJukebox applet)
	{
		List<String> items = new ArrayList<>();
		for (int i = 0; i < applet.myTrackChoice.getItemCount(); i++)
			items.add(applet.myTrackChoice.getItem(i));
		return items;
	}

	private static void press(Button button)
	{
		// dispatchEvent delivers the event on the calling thread, so the applet has reacted by the
		// time this returns.
		button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getLabel()));
	}

	private static void pick(LTIJukebox applet, int index)
	{
		applet.myTrackChoice.select(index);
		// Built by hand because select() alone notifies no item listeners.
		applet.myTrackChoice.dispatchEvent(new ItemEvent(applet.myTrackChoice, ItemEvent.ITEM_STATE_CHANGED,
				applet.myTrackChoice.getSelectedItem(), ItemEvent.SELECTED));
	}

	/** True while a thread runs LTIJukebox.run(). */
	private static boolean loaderRuns()
	{
		// Matches on class and method name only, so any live thread with that frame counts.
		return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
				.anyMatch(frame -> frame.getClassName().equals("LTIJukebox") && frame.getMethodName().equals("run"));
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// Polls up to 100 times at 50 ms, about five seconds, then asserts, so a timeout fails the
		// test instead of passing silently.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}
}
