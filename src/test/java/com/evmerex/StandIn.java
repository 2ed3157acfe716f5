/*
 * Base for the app's tests. Before each test it starts the web-service stub, points the app's
 * service URL at it and logs out. The static helpers drive screens as a user would: they wait,
 * type, click, pick rows and dialog items, and follow intents from screen to screen. Waiting
 * always goes through waitUntil, which runs the main looper's posts while the app's worker threads
 * talk to the stub. Intents started for a result are tracked by identity, so nextScreen skips them
 * and returnResult can hand each result back to its caller.
 */
package com.evmerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evmerex.common.CollectionList;
import com.evmerex.common.CommonFunctions;
import com.evmerex.login.LoginActivity;
import com.evmerex.login.R;
import com.evmerex.stub.WebServiceStub;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.Map;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.acra.ACRA;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Base of the app's tests: the web-service stand-in on loopback, and the steps a user takes. */
public abstract class StandIn
{
	protected WebServiceStub stub;

	@Before
	public void startStandIn() throws Exception
	{
		// Crash reports stay on this machine.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("acra.disable", true).commit();
		// The app's service calls go to the stub from here on.
		stub = new WebServiceStub().start();
		CommonFunctions.wsURL = stub.url();
		CollectionList.DoLogout(RuntimeEnvironment.getApplication(), true);
		// The calendar's view is kept for the whole run of the app; each test starts anew.
		CommonFunctions.calendarView = 1;
	}

	@After
	public void stopStandIn() throws Exception
	{
		stub.stop();
		// The next test's application starts the crash reporter anew.
		Field application = ACRA.class.getDeclaredField("mApplication");
		application.setAccessible(true);
		application.set(null, null);
	}

	/** Lets the app's worker threads finish and its posts run, until the condition holds. */
	public static void waitUntil(BooleanSupplier condition)
	{
		// The wait gives up after 10 seconds by failing with timed out.
		long end = System.currentTimeMillis() + 10000;
		while (true)
		{
			// Main-looper posts run before each check, so even a condition that holds at once
			// still idles the looper one time.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try
			{
				// Sleeping briefly lets the worker threads move on before the next check.
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				throw new IllegalStateException(e);
			}
		}
	}

	/** Waits until no screen shows its progress dialog: what it loads has come. */
	public static void loadedAll()
	{
		// Only the newest dialog is examined; an older progress dialog still showing does not
		// count.
		waitUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog
				&& ShadowDialog.getLatestDialog().isShowing()));
	}

	/** Waits for the screen to start its next screen, and gives that intent. */
	public static Intent nextScreen(Activity activity)
	{
		// A one-element array, because the lambda cannot assign a local variable.
		Intent[] next = new Intent[1];
		// Screens opened for a result are in the same list; they are passed over.
		waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null
				&& !openedForResult.contains(next[0]));
		return next[0];
	}

	/** Opens the screen an intent names, as the system would. */
	public static <T extends Activity> T open(Class<T> screen, Intent intent)
	{
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Opens a screen and leaves it while its load waits on the service, then comes back to it. */
	public <T extends Activity> T leftWhileLoading(Class<T> screen, Intent intent)
	{
		ActivityController<T> controller;
		// The screen is built, paused and stopped while this thread holds the stub's monitor, so
		// any code that synchronizes on the stub waits until the screen is stopped.
		synchronized (stub)
		{
			controller = Robolectric.buildActivity(screen, intent).setup();
			controller.pause().stop();
		}
		// The lock is released before coming back, so the waiting load finishes while the screen
		// resumes.
		return controller.restart().start().resume().get();
	}

	/** Waits for a dialog and gives its message; the dialog is closed. */
	public static String dialogMessage()
	{
		return dialogMessage(true);
	}

	/** Waits for a dialog and gives its message; the dialog stays when asked. */
	public static String dialogMessage(boolean close)
	{
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		// The message is read after dismissing; the dialog object keeps it.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (close)
			dialog.dismiss();
		return shadowOf(dialog).getMessage().toString();
	}

	public static void type(Activity activity, int id, String text)
	{
		((EditText) activity.findViewById(id)).setText(text);
	}

	public static void click(Activity activity, int id)
	{
		// performClick returns false when no click listener is set, so clicking a view without one
		// fails the test.
		assertTrue(activity.findViewById(id).performClick());
	}

	/** The login screen with the user's name and password typed and Login clicked. */
	public static LoginActivity login(String username, String password)
	{
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.txtUsername, username);
		type(login, R.id.txtPassword, password);
		click(login, R.id.btnLogin);
		return login;
	}

	/** Logs in as the user, picks the business at that row when asked, and gives the next screen. */
	public static Intent loggedIn(String username, String password, int business)
	{
		LoginActivity login = login(username, password);
		// peek leaves the intent in place for nextScreen. Either the next screen starts at once,
		// or a business list appears when the user has several.
		waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null || login.findViewById(R.id.lstBusiness) != null);
		// A negative business row never picks one, even when the list is shown.
		if (business >= 0 && login.findViewById(R.id.lstBusiness) != null)
		{
			ListView list = (ListView) login.findViewById(R.id.lstBusiness);
			shadowOf(list).populateItems();
			shadowOf(list).performItemClick(business);
		}
		return nextScreen(login);
	}

	/** Taps the row of a list that shows the text, once the list is filled. */
	public static void tapRow(ListView list, String text)
	{
		waitUntil(() -> list.getAdapter() != null);
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getChildCount(); i++)
			if (screenText(list.getChildAt(i)).startsWith(text + "\n"))
			{
				shadowOf(list).performItemClick(i);
				return;
			}
		throw new AssertionError(text + " not in " + screenText(list));
	}

	/** Forgets the screens started so far (the app records them all in one list). */
	public static void forgetStarted(Activity activity)
	{
		// For-result intents are drained first, then the plain ones.
		while (shadowOf(activity).getNextStartedActivityForResult() != null)
			;
		while (shadowOf(activity).getNextStartedActivity() != null)
			;
	}

	/** The intent each screen opened for a result was started with. */
	private static final Map<Activity, Intent> startedWith = new HashMap<>();
	/**
	 * Keyed by identity, so only the very intent instances opened here are recognised; the set is
	 * static and kept across tests.
	 */
	private static final Set<Intent> openedForResult = Collections.newSetFromMap(new IdentityHashMap<>());

	/** Opens the screen a screen started for a result, as the system would. */
	public static <T extends Activity> T openForResult(Activity caller, Class<T> screen)
	{
		Intent intent;
		do
			intent = shadowOf(caller).getNextStartedActivityForResult().intent;
		while (!screen.getName().equals(intent.getComponent().getClassName()));
		T opened = open(screen, intent);
		// Remembered so returnResult can give the caller back the intent it started with.
		startedWith.put(opened, intent);
		openedForResult.add(intent);
		return opened;
	}

	/** Hands the result a screen finished with back to the screen that started it. */
	public static void returnResult(Activity caller, Activity screen)
	{
		assertTrue(screen.isFinishing());
		// The entry is removed, so each opened screen can return its result only once.
		shadowOf(caller).receiveResult(startedWith.remove(screen), shadowOf(screen).getResultCode(),
				shadowOf(screen).getResultIntent());
	}

	/** Picks the item with the text in the newest dialog that offers it. */
	public static void chooseInDialog(String text)
	{
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Searched newest first; dialogs without a list are passed over.
		for (int d = shown.size() - 1; d >= 0; d--)
		{
			if (!(shown.get(d) instanceof AlertDialog) || ((AlertDialog) shown.get(d)).getListView() == null)
				continue;
			AlertDialog dialog = (AlertDialog) shown.get(d);
			for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++)
				if (dialog.getListView().getAdapter().getItem(i).toString().equals(text))
				{
					shadowOf(dialog).clickOnItem(i);
					return;
				}
		}
		throw new AssertionError(text + " not offered");
	}

	/** Picks the item of the screen's menu with the title. */
	public static void menu(Activity screen, String title)
	{
		// The menu is built through the screen's own callbacks, so only items its current state
		// shows can be picked.
		RoboMenu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(title))
			{
				screen.onOptionsItemSelected(menu.getItem(i));
				return;
			}
		throw new AssertionError(title + " not in the menu");
	}

	/** The views of a kind on a screen, in the order they are laid out. */
	public static <T extends View> List<T> views(View view, Class<T> kind)
	{
		// Depth-first: a view comes before its children, and the children come in child order.
		List<T> found = new ArrayList<>();
		if (kind.isInstance(view))
			found.add(kind.cast(view));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				found.addAll(views(((ViewGroup) view).getChildAt(i), kind));
		return found;
	}

	/** All the text a screen shows, view by view. */
	public static String screenText(View view)
	{
		StringBuilder text = new StringBuilder();
		// Only the view's own visibility is checked, so a visible TextView inside a hidden parent
		// is still listed. Buttons and edit fields, as TextViews, are listed too.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
			text.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				text.append(screenText(((ViewGroup) view).getChildAt(i)));
		return text.toString();
	}
}
