/*
 * Builds an event named "Configure with AppID" that carries the launch environment ID from string
 * resources under "config.appId", and hands it to core.b.f when the SDK core is present. The
 * constructor argument and the callback's value play no part in what is sent.
 */
package app.util;

import com.adobe.marketing.mobile.AdobeCallback;
import com.adobe.marketing.mobile.Core;
import com.adobe.marketing.mobile.Event;
import com.adobe.marketing.mobile.EventData;
import com.adobe.marketing.mobile.EventSource;
import com.adobe.marketing.mobile.EventType;
import com.adobe.marketing.mobile.Log;
import com.adobe.marketing.mobile.MobileCore;
import com.adobe.marketing.mobile.StringUtils;

import net.velnebex.passport.android.common.MujiApplication;
import net.velnebex.passport.android.fi.R;

public class AdobeConfigCallback implements AdobeCallback<Object> {
    public AdobeConfigCallback(MujiApplication application) {}

	@Override
	public void call(Object value) {
		// Configure with AppID
		String APPID = MujiApplication.appContext.getString(R.string.launch_environment_id);

		Core core = MobileCore.a;
		// When MobileCore.a is null, or the StringUtils.a check on the ID is true, only a message
		// is passed to Log.a or Log.d and no event is sent.
		if (core == null) {
			Log.a("MobileCore", "Failed to set Adobe App ID (%s)", "Context must be set before calling SDK methods");
		} else if (StringUtils.a(APPID)) {
			Log.d("Configuration", "Unable to configure with null or empty AppID");
		} else {
			EventData data = new EventData();
			data.n("config.appId", APPID);
			Event.Builder builder = new Event.Builder("Configure with AppID", EventType.g, EventSource.f);
			// The same Event.Builder sequence appears in IdentityTracker: call b(), attach the
			// data through a.g, then build with a().
			builder.b();
			builder.a.g = data;
			Event event = builder.a();
			core.b.f(event);
		}
	}
}
