/*
 * Stand-in for the HVC camera SDK, which no registry serves; the camera itself is a device and is
 * not rebuilt. The camera's face detection parameters.
 */
package ixdadex.HVC;

public class HVC_PRM {
	public final FaceParam face = new FaceParam();

	public static class FaceParam {
		/** Smallest and largest face size that is reported */
		public int MinSize = 40;
		public int MaxSize = 480;
		/** Lowest confidence that is reported */
		public int Threshold = 500;
	}
}
