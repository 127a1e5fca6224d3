/*
 * JUnit tests that run Maus in a visible Frame, with one dynamic proxy serving as both its
 * AppletStub and AppletContext so that showDocument calls are recorded. setUp attaches the stub,
 * places and shows the component, then calls init. Each test starts the animation, sends mouse
 * events through dispatchEvent, and polls Maus's fields (t, dT, x, y, active, offscreenImage) with
 * await until a condition holds or ten seconds pass. tearDown stops the animation and disposes the
 * frame.
 */
import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Runs Maus in a Frame, with a proxy standing in for the host's AppletStub and AppletContext. */
public class MausTest {

	/**
	 * W and H size both frame and component; GREY and WHITE are compared with pixels masked to
	 * their low 24 bits.
	 */
	static final int W = 500, H = 300, GREY = 0x646464, WHITE = 0xFFFFFF;

	/**
	 * URLs passed to showDocument, in call order.
	 */
	final List<URL> shown = new ArrayList<>();
	Frame frame;
	Maus maus;

	@Before
	public void setUp() {
		// getAppletContext returns the proxy itself, so a context fetched through the stub comes
		// back here; every other call returns null.
		Object host = Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { AppletStub.class, AppletContext.class }, (proxy, method, args) -> {
					if (method.getName().equals("getAppletContext")) return proxy;
					if (method.getName().equals("showDocument")) shown.add((URL) args[0]);
					return null;
				});
		maus = new Maus();
		maus.setStub((AppletStub) host);
		frame = new Frame();
		// With a null layout, setBounds alone fixes the component at the frame's origin.
		frame.setLayout(null);
		frame.add(maus);
		maus.setBounds(0, 0, W, H);
		frame.setSize(W, H);
		frame.setVisible(true);
		maus.init();
	}

	@After
	public void tearDown() {
		maus.stop();
		frame.dispose();
	}

	@Test
	public void startDrawsBlackCanvasWithHintAndLink() throws Exception {
		maus.start();
		// Each of the two bands near the bottom must hold a grey pixel, one band per line of text.
		await("hint drawn", () -> has(0, H - 35, W, H - 26, GREY, true) && has(0, H - 19, W, H - 11, GREY, true));
		// With same false, has looks for any pixel that is not black.
		assertFalse("black above the hint", has(0, 0, W, H - 40, 0, false));
	}

	@Test
	public void pressAndDragThrowSparksThatFallAndDie() throws Exception {
		maus.start();
		double t0 = maus.t;
		mouse(MouseEvent.MOUSE_PRESSED, 200, 100);
		await("sparks born", () -> !active().isEmpty());
		List<Integer> born = active();
		double[] x = maus.x.clone(), y = maus.y.clone();
		// Frames elapsed since the press; at most ten sparks may be born per frame, e.g. 3 frames
		// allow 30.
		long frames = Math.round((maus.t - t0) / maus.dT);
		assertTrue(born.size() + " sparks in " + frames + " frames", born.size() <= 10 * frames);
		// Born within 3 px of the press; a spark then moves at most about 1.1 px a frame.
		for (int i : born)
			assertTrue("born near the press", Math.abs(x[i] - 200) <= 3 + 1.2 * frames && Math.abs(y[i] - 100) <= 3 + 1.2 * frames);
		// Any non-black pixel in the 20 by 20 square around the press.
		await("sparks drawn", () -> has(190, 90, 210, 110, 0, false));

		mouse(MouseEvent.MOUSE_DRAGGED, 350, 40);
		await("sparks born at the drag point", () -> active().stream()
				.anyMatch(i -> Math.abs(maus.x[i] - 350) <= 3 && Math.abs(maus.y[i] - 40) <= 3));
		mouse(MouseEvent.MOUSE_RELEASED, 350, 40);
		double released = maus.t;
		await("all sparks died", () -> active().isEmpty());
		// P <= 7 falls below 0.05 after 163 frames; a spark born at y=40 needs over 230 to fall out.
		assertTrue("faded within 190 frames", maus.t - released <= 190 * maus.dT);
		for (int i : born) assertTrue("spark " + i + " fell", maus.y[i] > y[i]);
	}

	@Test
	public void pressOnLinkOpensPageOnceAndBirthsNoSpark() throws Exception {
		maus.start();
		mouse(MouseEvent.MOUSE_MOVED, 60, H - 10);
		await("link drawn white", () -> has(0, H - 19, W, H - 11, WHITE, true));
		double t0 = maus.t;
		mouse(MouseEvent.MOUSE_PRESSED, 60, H - 10);
		// Waiting five frames gives a spark or a second page time to appear.
		await("five frames", () -> maus.t > t0 + 5 * maus.dT);
		assertEquals("pages shown", 1, shown.size());
		assertEquals(new URL("http://www.applet-gallery.example/demo"), shown.get(0));
		assertTrue("no spark", active().isEmpty());
	}

	@Test
	public void startRunsOneAnimationThreadAndStopEndsIt() throws Exception {
		// Paints once into a throwaway image before the animation starts.
		maus.paint(new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB).getGraphics());
		maus.start();
		await("animation running", () -> animationThreads() == 1);
		// A second start must not add a thread, so the count checked below stays at one.
		maus.start();
		double t0 = maus.t;
		await("five frames", () -> maus.t > t0 + 5 * maus.dT);
		assertEquals(1, animationThreads());
		maus.stop();
		await("animation stopped", () -> animationThreads() == 0);
	}

	void mouse(int id, int x, int y) {
		maus.dispatchEvent(new MouseEvent(maus, id, 0, 0, x, y, 1, false));
	}

	List<Integer> active() {
		List<Integer> on = new ArrayList<>();
		// Collects indices below nPartikel whose active flag is set.
		for (int i = 0; i < maus.nPartikel; i++) if (maus.active[i]) on.add(i);
		return on;
	}

	/** Whether the offscreen image has, in x0..x1 by y0..y1, a pixel of the colour rgb (same) or of another. */
	boolean has(int x0, int y0, int x1, int y1, int rgb, boolean same) {
		BufferedImage image = (BufferedImage) maus.offscreenImage;
		// Until the offscreen image exists this returns false, so await keeps polling.
		if (image == null) return false;
		for (int y = y0; y < y1; y++)
			for (int x = x0; x < x1; x++)
				if (((image.getRGB(x, y) & 0xFFFFFF) == rgb) == same) return true;
		return false;
	}

	static long animationThreads() {
		// Counts live threads whose stack contains a frame of Maus.run.
		return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
				.anyMatch(f -> f.getClassName().equals("Maus") && f.getMethodName().equals("run"))).count();
	}

	static void await(String what, BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			// Fails with the named condition once ten seconds have passed; polls every 10 ms.
			assertTrue("timed out: " + what, System.currentTimeMillis() < deadline);
			Thread.sleep(10);
		}
	}
}
