/*
 * Stand-in for the HVC camera SDK, which no registry serves; the camera itself is a device and is
 * not rebuilt. One detection result of the camera.
 */
package ixdadex.HVC;

import java.util.ArrayList;

public class HVC_RES {
	/** The faces detected in one frame */
	public final ArrayList<FaceResult> face = new ArrayList<FaceResult>();

	public static class FaceResult {
		public int size;
		public int posX;
		public int posY;
		public int confidence;
		public final ExpResult exp = new ExpResult();
	}

	public static class ExpResult {
		/** Expression with the top score (2 is a smile) */
		public int expression;
		public int score;
		public int degree;
	}
}
