/*
 * Checks the two screens reachable from the login screen before signing in: the sign-up steps,
 * loaded as text, and the demo video list. Each row of that list starts a video player with the
 * chosen video's id. Each screen is reached by clicking a login button and opening the intent that
 * click started. The later tests cover leaving a screen while it loads and a service that answers
 * badly or not at all.
 */
package com.evmerex.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.evmerex.StandIn;
import com.evmerex.common.YoutubeVideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BeforeLoginTest extends StandIn
{
	/**
	 * Builds a fresh login screen, clicks the given button and returns the intent it started, so
	 * each call begins from a new login screen.
	 */
	private Intent fromLogin(int button)
	{
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, button);
		return nextScreen(login);
	}

	@Test
	public void signUpShowsTheSteps()
	{
		SingUpActivity signUp = open(SingUpActivity.class, fromLogin(R.id.btnSignup));
		TextView contents = (TextView) signUp.findViewById(R.id.tvContents);
		// The text arrives asynchronously from the service, so the test waits for it before
		// comparing.
		waitUntil(() -> contents.getText().length() > 0);
		assertEquals("Join in three steps\n1. Create your business account on the web site.\n"
				+ "2. Add your staff, services and calendars.\n3. Log in here with your user name and password.",
				contents.getText().toString());
	}

	@Test
	public void videoDemoListsAndPlaysTheVideos()
	{
		VideoList videos = open(VideoList.class, fromLogin(R.id.btnVideoDemo));
		// The video list reuses the lstChangeStatus id for its ListView.
		ListView list = (ListView) videos.findViewById(R.id.lstChangeStatus);
		waitUntil(() -> list.getAdapter() != null);
		shadowOf(list).populateItems();
		assertEquals("Booking an appointment\nChecking a customer out\n", screenText(list));

		// Tapping position 1 picks the second video; its id travels in the VIDEO_ID extra and also
		// ends the video's URI.
		shadowOf(list).performItemClick(1);
		Intent play = nextScreen(videos);
		assertEquals(YoutubeVideoActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("ck7Out00002", play.getStringExtra("VIDEO_ID"));
		VideoView video = (VideoView) open(YoutubeVideoActivity.class, play).findViewById(R.id.surface_view);
		assertTrue(shadowOf(video).getVideoURIString().endsWith("ck7Out00002"));
	}

	@Test
	public void leavingWhileLoadingShowsTheStepsAndVideosOnReturn()
	{
		// Screens opened through leftWhileLoading still fill in: the steps text gets set and the
		// list ends up with both videos.
		SingUpActivity signUp = leftWhileLoading(SingUpActivity.class, fromLogin(R.id.btnSignup));
		TextView contents = (TextView) signUp.findViewById(R.id.tvContents);
		waitUntil(() -> contents.getText().length() > 0);
		VideoList videos = leftWhileLoading(VideoList.class, fromLogin(R.id.btnVideoDemo));
		ListView list = (ListView) videos.findViewById(R.id.lstChangeStatus);
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
	}

	@Test
	public void unreadableOrUnreachableServiceOffersRetry()
	{
		String connectivity = RuntimeEnvironment.getApplication().getString(R.string.msg_connectivity);
		// A bare ampersand is not well-formed XML, so this reply fails to parse and gives the same
		// connectivity message as an unreachable service.
		stub.methods.put("GetRegisterSteps", request -> "<RegisterSteps>&</RegisterSteps>");
		open(SingUpActivity.class, fromLogin(R.id.btnSignup));
		assertEquals(connectivity, dialogMessage());
		// With the stub stopped, both screens show that message.
		stub.stop();
		open(SingUpActivity.class, fromLogin(R.id.btnSignup));
		assertEquals(connectivity, dialogMessage());
		open(VideoList.class, fromLogin(R.id.btnVideoDemo));
		assertEquals(connectivity, dialogMessage());
	}
}
