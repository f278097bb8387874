/*
 * Exercises the visitor screens from one invitation's creation to its deletion. The management
 * list starts the add screen, whose submit is refused first for a missing name and then for an end
 * day before the start day, before it succeeds and finishes. The list is reloaded by pausing and
 * resuming its activity, and a row click reopens the same add screen for editing. The row's delete
 * view then asks for confirmation. The inherited helpers own, click, type, await and awaitToast
 * carry the steps.
 */
package com.lorlevan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;

import com.lorlevan.app.R;
import com.lorlevan.utils.VisitorInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** J33: an owner invites a visitor, changes the invitation and deletes it. */
public class VisitorTest extends CommunityTestBase {

    /**
     * Opens the date dialog from the given button and sets the day in month 0, which DatePicker
     * counts as January. It then presses OK and idles the main looper so that the dialog's
     * callback has run before the caller goes on.
     */
    private static void pickDay(AddVisitorActivity a, int button, int day) {
        click(a, button);
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(2030, 0, day);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static VisitorInfo first(ListView list) {
        return (VisitorInfo) list.getAdapter().getItem(0);
    }

    @Test
    public void inviteEditAndDelete() {
        own("house-gc-1-1-101");
        ActivityController<VisitorManageActivity> c = Robolectric.buildActivity(VisitorManageActivity.class).setup();
        ListView list = c.get().findViewById(R.id.keymanageList);

        click(c.get(), R.id.add_visitor);
        Intent add = shadowOf(c.get()).getNextStartedActivity();
        AddVisitorActivity a = Robolectric.buildActivity(AddVisitorActivity.class, add).setup().get();
        Spinner units = a.findViewById(R.id.visitor_unit_spinner);
        // The unit spinner must hold exactly one entry before the form is filled; that entry
        // becomes the invitation's unit, checked below.
        await(() -> units.getAdapter().getCount() == 1);
        type(a, R.id.visitor_phone_edit, "13812345678");
        click(a, R.id.visitor_submit);
        // A phone number alone is not enough: submit answers with the name-missing toast.
        awaitToast(R.string.cn_ad_input_name);
        type(a, R.id.visitor_name_edit, "Mr Wu");
        pickDay(a, R.id.visitor_time_button_start, 12);
        // The end day is 10 and the start day is 12, so the next submit is refused as an invalid
        // time range.
        pickDay(a, R.id.visitor_time_button_end, 10);
        click(a, R.id.visitor_submit);
        awaitToast(R.string.cn_ad_time_notvalid);
        pickDay(a, R.id.visitor_time_button_end, 14);
        click(a, R.id.visitor_submit);
        awaitToast(R.string.cn_ad_add_success);
        // A successful add closes the add screen.
        assertTrue(a.isFinishing());

        // The list reloads only when its activity resumes, so it is paused and resumed after each
        // change.
        c.pause().resume();
        await(() -> list.getAdapter().getCount() == 1);
        // The start shows the picked day 12 with a midnight time, since the dialogs set only the
        // date.
        assertEquals("2030-01-12 00:00", first(list).startDateStr);
        assertEquals("unit-gc-1-1", first(list).unitId);

        // A row click starts the add screen again with the chosen invitation, now as an editor.
        list.performItemClick(null, 0, 0);
        AddVisitorActivity edit = Robolectric.buildActivity(AddVisitorActivity.class, shadowOf(c.get()).getNextStartedActivity()).setup().get();
        type(edit, R.id.visitor_name_edit, "Mrs Wu");
        click(edit, R.id.visitor_submit);
        awaitToast(R.string.cn_ad_add_success);
        c.pause().resume();
        await(() -> "Mrs Wu".equals(first(list).name));
        // Saving an edit replaces the entry rather than adding one: the list still holds one row.
        assertEquals(1, list.getAdapter().getCount());

        // The row's view is built from the adapter and its inner view is clicked, which raises a
        // confirmation dialog; its positive button deletes the row.
        list.getAdapter().getView(0, null, list).findViewById(R.id.listitemVisitor).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> list.getAdapter().getCount() == 0);
    }
}
