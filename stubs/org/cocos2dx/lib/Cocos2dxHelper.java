// Stand-in for the Cocos2d-x engine's Java helper: only the listener interface the app calls.
package org.cocos2dx.lib;

public class Cocos2dxHelper {

	public interface Cocos2dxHelperListener {
		public void showDialog(final String pTitle, final String pMessage);
	}
}
