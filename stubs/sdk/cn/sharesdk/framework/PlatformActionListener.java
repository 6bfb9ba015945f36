// Stand-in for ShareSDK's PlatformActionListener: how a Platform reports the end of an action
// (1 authorize, 2 friend list, 9 share, or the action number given to customerProtocol).
package cn.sharesdk.framework;

import java.util.HashMap;

public interface PlatformActionListener {
	void onComplete(Platform platform, int action, HashMap<String, Object> res);

	void onError(Platform platform, int action, Throwable throwable);

	void onCancel(Platform platform, int action);
}
