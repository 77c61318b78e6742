/*
 * Starts ListCategoryDialogActivity directly with an intent carrying a category list and a checked
 * index, then checks that clicking a row returns that row's position as the result.
 */
package com.android.apktouch;

import android.app.Activity;
import android.content.Intent;
import android.liqu.market.model.Category;
import android.widget.ListView;
import android.widget.TextView;

import com.android.apktouch.ui.activity.ListCategoryDialogActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Screens that nothing in the app opens, started by intent. */
public class IntentScreensTest extends MarketTest {

    /**
     * Builds a category with only its name set, which is all the rows need in this test.
     */
    private static Category category(String name) {
        Category c = new Category();
        c.mName = name;
        return c;
    }

    @Test
    public void categoryDialogReturnsTheChosenCategory() throws Exception {
        ArrayList<Category> categories = new ArrayList<Category>();
        categories.add(category("Newest"));
        categories.add(category("Hottest"));
        Intent intent = new Intent(mApp, ListCategoryDialogActivity.class)
                .putExtra("extra_data", categories).putExtra("checked_item", 0);
        ListCategoryDialogActivity activity = Robolectric.buildActivity(ListCategoryDialogActivity.class, intent)
                .setup().get();
        ListView list = (ListView) activity.findViewById(R.id.list);
        // Row 1 must show the second category added, so the list keeps the extra's order.
        TextView row = (TextView) list.getChildAt(1).findViewById(R.id.text);
        assertEquals("Hottest", row.getText().toString());
        // Clicks position 1 with id 1; the returned checked_item must be the clicked position, not
        // the starting 0.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra("checked_item", -1));
    }
}
