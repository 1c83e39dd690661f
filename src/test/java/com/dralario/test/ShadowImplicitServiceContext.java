/*
 * Makes Robolectric's ContextImpl check service intents against the application's declared target
 * SDK, not against the SDK the test runs on.
 */
package com.dralario.test;

import android.content.Intent;
import android.os.Build;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/** Plays Android below 21: implicit service intents are legal for the app's target SDK 8. */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ShadowImplicitServiceContext extends ShadowContextImpl {
	@Implementation
	@Override
	protected void validateServiceIntent(Intent service) {
		// Only targets of Lollipop or newer reach the inherited check; for any lower target the
		// method returns at once, so no intent is refused here.
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
			super.validateServiceIntent(service);
		}
	}
}
