/*
 * Stand-in for DJ Native Swing's JWebBrowser (a native web browser, not on Maven Central): an
 * empty panel that shows no page and has no script engine.
 */
package chrriis.dj.nativeswing.swtimpl.components;

import javax.swing.JPanel;

public class JWebBrowser extends JPanel {

	public JWebBrowser(Object... options) {
	}

	public static Object constrainVisibility() {
		return "constrainVisibility";
	}

	public void setBarsVisible(boolean visible) {
	}

	public void setStatusBarVisible(boolean visible) {
	}

	public void setJavascriptEnabled(boolean enabled) {
	}

	public boolean navigate(String resourceLocation) {
		return false;
	}

	/** No script engine: always null. */
	public Object executeJavascriptWithResult(String script) {
		return null;
	}
}
