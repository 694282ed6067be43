package net.ixtano.hibalance.cn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;

import java.time.Duration;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import net.ixtano.hibalance.cn.dao.BalanceDaoHelper;
import net.ixtano.hibalance.cn.dao.ItemDto;
import net.ixtano.hibalance.cn.dao.TagDto;

/** Drives the app's screens the way a user does: clicks, the intents the app sends, its dialogs. */
public class Screens {

	private static final Map<Activity, ActivityController<?>> controllers = new WeakHashMap<Activity, ActivityController<?>>();

	public static <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		controllers.put(controller.get(), controller);
		return controller.get();
	}

	/** Comes back to a started screen, as when the screen it opened closes. */
	public static <T extends Activity> T resume(T activity) {
		controllers.get(activity).pause().resume();
		idle();
		return activity;
	}

	/** Starts the activity that from just asked for, with the intent it sent. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !expected.getName().equals(intent.getComponent().getClassName()))
			throw new AssertionError("expected " + expected.getSimpleName() + " to be started, got " + intent);
		return start(expected, intent);
	}

	/** Saves a record the way the app's screens do (no tag is tag id 0), moving the account's balance. */
	public static long record(BalanceDaoHelper dao, String name, double fee, int type, String tag, long account,
			long time) {
		ItemDto dto = new ItemDto();
		dto.setName(name);
		dto.setFee(fee);
		dto.setType(type);
		dto.setStatus(1);
		dto.setTime(time);
		dto.setTag(tag == null ? new TagDto(0, null) : dao.queryTagNameDtoMapping().get(tag));
		dto.setAccount(dao.findAccount(account));
		return dao.saveItem(dto, false);
	}

	public static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/** Presses a dialog button; the dialog hands the click on through the main looper. */
	public static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle();
	}

	/** Chooses the entry with this text in a spinner. */
	public static void select(Spinner spinner, String text) {
		for (int i = 0; i < spinner.getCount(); i++) {
			if (text.equals(spinner.getItemAtPosition(i))) {
				spinner.setSelection(i);
				idle();
				return;
			}
		}
		throw new AssertionError(text + " is not in the spinner");
	}

	/** Waits, running the main looper, until work on another thread has led to the condition. */
	public static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		if (!condition.getAsBoolean())
			throw new AssertionError("timed out");
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> row(ListView list, int position) {
		return (Map<String, Object>) list.getAdapter().getItem(position);
	}

	/** The context menu item with this id, chosen on the list row at position. */
	public static MenuItem contextItem(int id, final ListView list, final int position) {
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(list, position, position);
			}
		};
	}
}
