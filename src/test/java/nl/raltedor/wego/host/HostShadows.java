/*
 * Robolectric shadows that make tabbed activities behave as they do on a device. The four empty
 * shadows have no @Implementation methods, so the real framework code of those classes runs
 * instead of Robolectric's default shadows. LegacyContextImpl turns off the check on service
 * intents. TabActivityManager replaces LocalActivityManager's activity handling: it keeps one
 * controller per tab id and tracks the current tab. Starting a tab pauses the one being left,
 * creates a tab only on its first visit and resumes it on later visits.
 */
package nl.raltedor.wego.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host shadows that let TabActivity run as on a device: the real TabHost, TabSpec, TabActivity and ActivityGroup
 * run, and LocalActivityManager starts each tab's activity in Robolectric with the tab activity as its parent.
 */
public class HostShadows {

	/**
	 * An empty shadow adds no behaviour of its own, so TabHost's real methods run.
	 */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivity {
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ShadowActivity {
	}

	/** The app targets an SDK below 21, where a service may be started by an implicit intent. */
	@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
	public static class LegacyContextImpl extends ShadowContextImpl {

		/**
		 * The override is empty, so no intent is rejected here and an implicit intent can start a
		 * service.
		 */
		@Override
		protected void validateServiceIntent(Intent intent) {
		}
	}

	/** Starts each tab's activity once; as on a device, the tab that is left is paused and resumed when shown again. */
	@Implements(LocalActivityManager.class)
	public static class TabActivityManager {

		/**
		 * This is the LocalActivityManager being shadowed; its mParent field gives the activity
		 * that owns the tabs.
		 */
		@RealObject
		private LocalActivityManager manager;
		/**
		 * The map from tab id to the controller built for it lives as long as the manager, so a
		 * tab's activity is created at most once.
		 */
		private final Map<String, ActivityController<? extends Activity>> tabs = new HashMap<String, ActivityController<? extends Activity>>();
		private ActivityController<? extends Activity> current;

		@Implementation
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			ActivityController<? extends Activity> tab = tabs.get(id);
			// Asking again for the tab already shown does not pause it.
			if (current != null && current != tab) {
				current.pause();
			}
			if (tab == null) {
				// The parent is read from the real manager's private field, because tab activities
				// must report the tab activity as their parent.
				Activity parent = ReflectionHelpers.getField(manager, "mParent");
				Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
						.asSubclass(Activity.class);
				tab = Robolectric.buildActivity(cls, intent);
				// The parent is set right after create, before the tab goes through start,
				// post-create, resume and visible.
				shadowOf(tab.create().get()).setParent(parent);
				tab.start().postCreate(null).resume().visible();
				tabs.put(id, tab);
			} else if (tab != current) {
				// A tab that was visited before is resumed and not created again.
				tab.resume();
			}
			current = tab;
			return tab.get().getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			// Before any tab has been started this returns null.
			return current == null ? null : current.get();
		}

		@Implementation
		protected Activity getActivity(String id) {
			// This returns null for an id that has never been started, and never creates a tab.
			return tabs.containsKey(id) ? tabs.get(id).get() : null;
		}
	}
}
