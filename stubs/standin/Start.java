/*
 * The start, standing in for Android's launcher: runs the stand-ins, opens the activity that the manifest gives
 * MAIN/LAUNCHER under Robolectric (the app's host here) and prints what its screen shows. Not a test.
 */
package standin;

import agc.GCall.R;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		GoogleServer.start("demo@example.com:demo:Personal,Work");
		FeedbackServer.start();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("agc.GCall");
		String name = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0).activityInfo.name;
		Activity screen = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launch).setup().get();
		System.out.println("== " + screen.getTitle() + " ==");
		ListView options = screen.findViewById(R.id.optionsList);
		for (int i = 0; i < options.getChildCount(); i++)
			System.out.println(((TextView) ((ViewGroup) options.getChildAt(i)).getChildAt(1)).getText());
	}
}
