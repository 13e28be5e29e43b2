package at.rallevex.android.kontomanager;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app in its host, Robolectric, as Android does: the App application and the
 * manifest's launcher activity through create, start and resume. Prints the log, where Google
 * Analytics in dry run shows each hit, and then the visible views of the screen.
 * Run by: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        WebKontomanagerActivity activity = Launch.activity().get();
        Launch.hit("ec=AppStart", Launch.GLOBAL_TRACKER);

        System.out.println("Started " + activity.getClass().getName() + ", its screen:");
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = indent + view.getClass().getSimpleName();
        if (view.getId() != View.NO_ID) {
            line += " @" + view.getResources().getResourceEntryName(view.getId());
        }
        if (view instanceof WebView) {
            line += " loaded " + shadowOf((WebView) view).getLastLoadedUrl();
        } else if (view instanceof TextView) {
            line += " \"" + ((TextView) view).getText() + "\"";
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
