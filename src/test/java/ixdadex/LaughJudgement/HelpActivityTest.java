/*
 * Checks the how-to pages that a first run opens. firstRunHelp launches with no saved prefs, and
 * Phone.next builds the HelpActivity that MainActivity started for result. The pages turn through
 * a tap on page 1 and the next button after that. Next on the last page, or skip, finishes the
 * activity.
 */
package ixdadex.LaughJudgement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The how-to screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpActivityTest {

	/**
	 * The order here is the order in which the pages should appear.
	 */
	static final int[] PAGES = {R.drawable.tsukaikata_01, R.drawable.tsukaikata_02, R.drawable.tsukaikata_03,
			R.drawable.tsukaikata_04, R.drawable.tsukaikata_05, R.drawable.tsukaikata_06, R.drawable.tsukaikata_07,
			R.drawable.tsukaikata_08};

	/** Whether the help shows the given page, as it decodes it. */
	static boolean shows(HelpActivity help, int page) {
		ImageView iv = (ImageView) help.findViewById(R.id.imageView1);
		Bitmap shown = ((BitmapDrawable) iv.getDrawable()).getBitmap();
		// Phone.art decodes at inSampleSize 2, half width and half height, so the match holds only
		// if the activity decodes the page the same way. sameAs compares size, config and pixels.
		return iv.getVisibility() == View.VISIBLE && shown.sameAs(Phone.art(page, 2));
	}

	private static HelpActivity firstRunHelp() {
		Phone.bluetooth(true);
		return Phone.next(Phone.launch().get(), HelpActivity.class);
	}

	@Test
	public void howToTurnsThePagesAndClosesAfterTheLast() {
		HelpActivity help = firstRunHelp();
		// Until imageButton3 is pressed, imageView2 shows while the page view and the next button
		// stay hidden.
		assertEquals(View.VISIBLE, help.findViewById(R.id.imageView2).getVisibility());
		assertEquals(View.INVISIBLE, help.findViewById(R.id.imageView1).getVisibility());
		assertEquals(View.INVISIBLE, help.findViewById(R.id.imageButtonNext).getVisibility());

		help.findViewById(R.id.imageButton3).performClick();
		assertTrue(shows(help, PAGES[0]));
		assertEquals(View.INVISIBLE, help.findViewById(R.id.imageButton2).getVisibility());
		// A tap on the screen, not the next button, turns page 1 to page 2.
		Phone.tap(help);
		assertTrue(shows(help, PAGES[1]));
		// The next button covers pages 3 to 8, indexes 2 to 7.
		for (int page = 2; page < PAGES.length; page++) {
			help.findViewById(R.id.imageButtonNext).performClick();
			assertTrue(shows(help, PAGES[page]));
		}
		assertFalse(help.isFinishing());
		// One more next past page 8 closes the help.
		help.findViewById(R.id.imageButtonNext).performClick();
		assertTrue(help.isFinishing());
	}

	@Test
	public void skipClosesTheTopPage() {
		HelpActivity help = firstRunHelp();
		Phone.tap(help);
		assertFalse(help.isFinishing());
		// Skip is hidden on page 1 but closes the help once the tap has reached page 2.
		help.findViewById(R.id.imageButton2).performClick();
		assertTrue(help.isFinishing());
	}
}
