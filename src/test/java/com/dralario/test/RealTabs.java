/*
 * Registers shadows that add no behaviour of their own, so Robolectric runs the framework's real
 * TabHost, TabSpec and TabActivity code instead of its fakes.
 */
package com.dralario.test;

import android.app.TabActivity;
import android.widget.TabHost;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/** Pass-through shadows so the real TabHost, TabSpec and TabActivity run instead of Robolectric's fakes. */
public class RealTabs {
	@Implements(TabHost.class)
	public static class ShadowRealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class ShadowRealTabSpec {
	}

	@Implements(TabActivity.class)
	public static class ShadowRealTabActivity extends ShadowActivityGroup {
	}
}
