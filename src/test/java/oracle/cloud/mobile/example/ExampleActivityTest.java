/*
 * Launches ExampleActivity with the test user's name and password as intent extras. It then idles
 * the main looper until the first child of the content view shows the signed-in text, and checks
 * the full two-line text.
 */
package oracle.cloud.mobile.example;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import oracle.cloud.mobile.BackendTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Runs the example against the backend stand-in and reads what it shows. */
public class ExampleActivityTest extends BackendTestCase {

    @Test
    public void showsTheUserAndTheWelcomeText() {
        Intent intent = new Intent(context, ExampleActivity.class)
                .putExtra(ExampleActivity.EXTRA_USERNAME, USER).putExtra(ExampleActivity.EXTRA_PASSWORD, PASSWORD);
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
        TextView shown = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        long deadline = System.currentTimeMillis() + 30000;
        // Loops until the text starts with "Signed in" or 30 seconds pass. Idling lets main-thread
        // callbacks update the view. If the deadline passes, the assert below fails with whatever
        // text is shown.
        while (!shown.getText().toString().startsWith("Signed in") && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Printing the shown text helps diagnose a failure after the deadline.
        System.out.println("The example shows: " + shown.getText());
        assertEquals("Signed in as Alice Liddell\nHello from the backend", shown.getText().toString());
    }
}
