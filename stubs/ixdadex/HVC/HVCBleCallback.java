/*
 * Stand-in for the HVC camera SDK, which no registry serves; the camera itself is a device and is
 * not rebuilt. What the camera's link reports to the app.
 */
package ixdadex.HVC;

public interface HVCBleCallback {
	void onConnected();
	void onDisconnected();
	void onPostGetDeviceName(byte[] data);
	void onPostGetParam(int nRet, byte outStatus);
	void onPostSetParam(int nRet, byte outStatus);
	void onPostExecute(int nRet, byte outStatus);
}
