package com.lorlevan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.lorlevan.api.GetKeyResponse;
import com.lorlevan.app.R;
import com.lorlevan.db.LSTO;
import com.lorlevan.utils.GlobalParameter;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

/** The key lists: my locks, hidden access keys. */
public class LockKeysTest extends LockTestBase {

    @Test
    public void hiddenKeyIsShownAgain() {
        GetKeyResponse.KeyInfo gate = new GetKeyResponse.KeyInfo();
        gate.mLockUUID = "C8:FD:19:4A:10:03";
        gate.mKeyTitle = "Garden Court main gate";
        gate.mCommunityTitle = "Garden Court";
        gate.mAuthStatus = 1;
        GlobalParameter.dbmgr.refreshStdKeyTable(GlobalParameter.UserId, Arrays.asList(gate));
        LSTO.GetInstance().setUserKeysHide(gate.mLockUUID);

        KeyHideActivity a = Robolectric.setupActivity(KeyHideActivity.class);
        ListView list = a.findViewById(R.id.accessListView);
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        idle(100);
        press(dialog(), OK);
        assertEquals(0, list.getAdapter().getCount());
        assertNull(LSTO.GetInstance().getUserKeysHide(gate.mLockUUID));
    }
}
