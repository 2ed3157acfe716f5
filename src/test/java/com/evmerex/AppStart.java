/*
 * Runs the app as the launcher would, against the loopback web-service stub that StandIn starts.
 * When a login system property in the form name:password is given, it also logs in, picks the
 * first business and the first calendar, and opens the calendar screen. It then prints the title
 * and visible text of whatever screen is in front and saves a rendering of it as a PNG.
 */
package com.evmerex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import com.evmerex.login.CalendarListActivity;
import com.evmerex.login.R;

import java.io.FileOutputStream;

import org.junit.Test;
import pl.alsavia.vetch.ancal.AnCal;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): the web-service stand-in on loopback, then the app as the launcher
 * starts it; prints what the screen shows and writes it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends StandIn
{
	@Test
	public void start() throws Exception
	{
		// The launcher's intent names the start screen, so the screen class is read from its
		// component.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity screen = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		System.out.println("Web service stand-in: " + stub.url());
		String login = System.getProperty("login", "");
		// Without a colon in the property, only the launch screen is shown.
		if (login.contains(":"))
		{
			// Logs in (the first business, when the user has several) and opens the first calendar.
			CalendarListActivity calendars = open(CalendarListActivity.class,
					loggedIn(login.split(":")[0], login.split(":")[1], 0));
			ListView list = (ListView) calendars.findViewById(R.id.lstCalendar);
			// The calendar list fills only after its fetch finishes, so the test waits for an
			// adapter before clicking.
			waitUntil(() -> list.getAdapter() != null);
			shadowOf(list).populateItems();
			shadowOf(list).performItemClick(0);
			screen = open(AnCal.class, nextScreen(calendars));
			// The sleep gives the load thread time to finish. The always-true wait then idles the
			// main looper once, running what that thread posted.
			Thread.sleep(500);
			waitUntil(() -> true);
		}
		View window = screen.getWindow().getDecorView();
		System.out.println("Screen " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\":");
		System.out.print(screenText(window));
		// The bitmap takes the decor view's laid-out size; native graphics mode makes the drawing
		// real pixels.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		// The target directory must exist, or opening the file throws.
		try (FileOutputStream out = new FileOutputStream("target/screen.png"))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: target/screen.png");
	}
}
