/*
 * Plays the game screen under Robolectric. The camera's view is HVC_BLE.FACES, which each test
 * fills and the After hook empties. The tests advance the looper clock to step nExecMode from 0
 * after linking, to 1 after a tap, to 2 when time runs out. They compare screen pixels with the
 * centre colour of drawables, and they check that back, an unanswered wait for the camera, and a
 * dropped GATT link each end on TitleView.
 */
package ixdadex.LaughJudgement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;

import ixdadex.HVC.HVC_BLE;
import ixdadex.HVC.HVC_RES;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The game and the camera's failures. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameTest {

	@After
	public void noFaces() {
		// FACES is static, so a face left here would still be in view in the next test.
		HVC_BLE.FACES.clear();
	}

	/** A face in the middle of the camera's picture with the given expression. */
	private static void face(int expression, int score) {
		// The face reaches the game only if its size and confidence pass the MinSize, MaxSize and
		// Threshold filter in HVC_BLE.execute. posX 320 and posY 240 are the centre of a 640x480
		// picture.
		HVC_RES.FaceResult face = new HVC_RES.FaceResult();
		face.size = 204;
		face.posX = 320;
		face.posY = 240;
		face.confidence = 800;
		face.exp.expression = expression;
		face.exp.score = score;
		// Replaces any earlier face so that exactly one is in view.
		HVC_BLE.FACES.clear();
		HVC_BLE.FACES.add(face);
	}

	@Test
	public void aNewUsersMinuteCountsLaughsAtOrAboveTheThreshold() {
		MainActivity activity = Phone.title();
		CustomView game = Phone.game(activity);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, game.nExecMode);

		Phone.tap(activity);
		assertEquals(1, game.nExecMode);
		// Scores 59 and then 60 bracket the threshold named in the test; only the second run of
		// frames is expected to show a laugh.
		face(2, 59);
		// 10000 ms at FRAME_MILLIS 100 is about 100 detection frames at score 59.
		Phone.idle(10000);
		face(2, 60);
		Phone.idle(500);
		Bitmap playing = Phone.screen(game);
		assertEquals(Phone.colour(R.drawable.smile), playing.getPixel(320, 262));
		assertEquals(Phone.colour(R.drawable.l5), playing.getPixel(575, 456));
		HVC_BLE.FACES.clear();
		Phone.idle(200);
		assertEquals(Phone.colour(R.drawable.noface), Phone.screen(game).getPixel(320, 257));

		// 10000 + 500 + 200 + 19300 = 30000 ms after the tap, the game is still in mode 1. A
		// further 30000 ms, 60000 in all, reaches mode 2.
		Phone.idle(19300);
		assertEquals(1, game.nExecMode);
		Phone.idle(30000);
		assertEquals(2, game.nExecMode);
		Bitmap ending = Phone.screen(game);
		assertEquals(Phone.colour(R.drawable.l5), ending.getPixel(365, 324));
		// A second digit position is checked to differ from l0's centre colour.
		assertNotEquals(Phone.colour(R.drawable.l0), ending.getPixel(329, 324));
		Phone.tap(activity);
		assertTrue(Phone.content(activity) instanceof TitleView);
	}

	@Test
	public void backDuringTheGameReturnsToTheTitle() {
		MainActivity activity = Phone.title();
		Phone.game(activity);
		Phone.tap(activity);
		// Back is pressed while the game is in mode 1, after the tap.
		activity.onBackPressed();
		assertTrue(Phone.content(activity) instanceof TitleView);
	}

	@Test
	public void noAnswerFromTheCameraShowsTheErrorPopup() throws InterruptedException {
		MainActivity activity = Phone.title();
		Phone.tap(activity);
		assertTrue(Phone.content(activity) instanceof CustomView);
		Dialog waiting = ShadowDialog.getLatestDialog();
		assertTrue(waiting.isShowing());
		// No connection change was simulated, so the camera never answers. waitRunsOut interrupts
		// the wait thread instead of letting 15 s pass.
		Phone.waitRunsOut();
		assertFalse(waiting.isShowing());
		AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.popup_errmes), shadowOf(popup).getMessage());
		popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work that the button click posted.
		Phone.idle(0);
		assertTrue(Phone.content(activity) instanceof TitleView);
	}

	@Test
	public void theLinkDroppingReturnsToTheTitle() {
		MainActivity activity = Phone.title();
		Phone.game(activity);
		// newState 0 is STATE_DISCONNECTED, which HVC_BLE passes on to the callback's
		// onDisconnected.
		shadowOf(Phone.device(Phone.CAMERA, "HVC")).simulateGattConnectionChange(0, 0);
		Phone.idle(0);
		assertTrue(Phone.content(activity) instanceof TitleView);
	}
}
