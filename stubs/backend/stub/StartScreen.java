/*
 * Launches StartActivity under Robolectric, idles the main looper, then prints each content-tree
 * TextView whose own visibility is VISIBLE.
 */
package stub;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvirix.android.login.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Run by StartApp, not by the test suite: launches StartActivity as the launcher would and prints
 * the texts its first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {

    @Test
    public void show() {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println("The start screen shows:");
        print(activity.findViewById(android.R.id.content));
    }

    private static void print(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
