/*
 * Opens the fota menu and checks that it lists two rows. The first row starts fotaquyndl with the
 * extra "com.lenovo.fota" set to "start from query", and the second row starts fotaautoupdate.
 */
package com.lenovo.fota;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void rowsOpenTheUpdateScreenAndTheAutoUpdateSetting() {
        fota menu = Robolectric.setupActivity(fota.class);
        ListView rows = menu.findViewById(android.R.id.list);
        assertEquals(2, rows.getCount());

        // getNextStartedActivity removes the intent it returns, so the check after the second
        // click sees only what that row started.
        shadowOf(rows).performItemClick(0);
        Intent query = shadowOf(menu).getNextStartedActivity();
        assertEquals(fotaquyndl.class.getName(), query.getComponent().getClassName());
        assertEquals("start from query", query.getStringExtra("com.lenovo.fota"));

        shadowOf(rows).performItemClick(1);
        assertEquals(fotaautoupdate.class.getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }
}
