/*
 * Stand-in for DJ Native Swing's NativeInterface (a native web browser library, not on Maven
 * Central). There is no native side: open and runEventPump do nothing.
 */
package chrriis.dj.nativeswing.swtimpl;

public class NativeInterface {

	public static void open() {
	}

	/** Returns at once. */
	public static void runEventPump() {
	}
}
