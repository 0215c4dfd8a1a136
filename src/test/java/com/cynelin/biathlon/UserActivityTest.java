/*
 * Drives UserActivity under Robolectric: athletes are added through its two name fields, shown in
 * the list, selected as the current user, or hidden by the row's delete button. The second test
 * fills the database first and checks that a row hidden by delete does not spoil rows recycled
 * while scrolling. The add helper clicks the add button and idles the main looper so the list
 * shows the result before the assertions.
 */
package com.cynelin.biathlon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cynelin.biathlon.data.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserActivityTest {

    /**
     * Fills both name fields, clicks add and then idles, because the list refresh runs through the
     * main looper.
     */
    private static void add(UserActivity activity, String firstname, String lastname) {
        ((EditText) activity.findViewById(R.id.user_firstname_add)).setText(firstname);
        ((EditText) activity.findViewById(R.id.user_lastname_add)).setText(lastname);
        activity.findViewById(R.id.buttonAddUser).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * row is a child index among the visible rows, not an adapter position; after scrolling the
     * two differ.
     */
    private static String name(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.user_name)).getText().toString();
    }

    @Test
    public void athletesAreAddedListedSelectedAndHidden() throws Exception {
        UserActivity activity = Robolectric.setupActivity(UserActivity.class);
        ListView list = activity.findViewById(R.id.listViewUsers);

        // A one-letter first name is refused with the incomplete toast, and nothing reaches the
        // list.
        add(activity, "A", "Zeller");
        assertEquals(activity.getString(R.string.user_uncomplete), ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getCount());

        add(activity, "Anna", "Zeller");
        // The trailing space in "Ameise " is trimmed, as the shown name and the selected user's
        // last name both show.
        add(activity, "Bert", "Ameise ");
        // After a successful add the first-name field is cleared.
        assertEquals("", ((EditText) activity.findViewById(R.id.user_firstname_add)).getText().toString());
        assertEquals(2, list.getCount());
        // Rows are ordered by last name, so Ameise comes before Zeller although it was added
        // second.
        assertEquals("Ameise Bert", name(list, 0));
        assertEquals("Zeller Anna", name(list, 1));

        // the delete button hides the row's content and leaves the database as it is
        ViewGroup row = (ViewGroup) list.getChildAt(1);
        row.findViewById(R.id.BtnDeleteUser).performClick();
        // The row's children are removed on screen while the database still holds both athletes.
        assertEquals(0, row.getChildCount());
        assertEquals(2, new DatabaseHelper(activity).getUsers().size());

        // Selecting sets the application's current user, returns RESULT_OK with the user as the
        // "user" extra and finishes the activity.
        list.getChildAt(0).findViewById(R.id.BtnSelectUser).performClick();
        User current = ((BiathlonApplication) RuntimeEnvironment.getApplication()).getCurrentUser();
        assertEquals("Bert", current.getFirstname());
        assertEquals("Ameise", current.getLastname());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        User returned = (User) shadowOf(activity).getResultIntent().getSerializableExtra("user");
        assertEquals(current.getId(), returned.getId());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theListScrollsAfterADelete() throws Exception {
        // Letters 'a' to 't' give 20 athletes, Zellera to Zellert.
        for (char last = 'a'; last < 'u'; last++) {
            Recordings.athlete(RuntimeEnvironment.getApplication(), "Anna", "Zeller" + last);
        }
        UserActivity activity = Robolectric.setupActivity(UserActivity.class);
        ListView list = activity.findViewById(R.id.listViewUsers);
        // Hides the first visible row, whose view is later reused for another athlete.
        list.getChildAt(0).findViewById(R.id.BtnDeleteUser).performClick();
        // rows that leave the screen are handed back to the adapter on the next scroll
        list.setSelection(10);
        shadowOf(Looper.getMainLooper()).idle();
        list.setSelection(19);
        shadowOf(Looper.getMainLooper()).idle();
        // The last row at the end of the list must show the 20th athlete, Zellert, even if its
        // view was the hidden one.
        assertEquals("Zellert Anna", name(list, list.getChildCount() - 1));
    }
}
