/*
 * Tests EduDatabase's account table. Saving an account makes it the single signed-in account,
 * setUserLoggedIn moves the flag to another account, and deleting an account returns the id that
 * is signed in afterwards while one account stays signed in.
 */
package com.brirotro.edu.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brirotro.edu.beans.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * EduDatabase keeps exactly one signed-in account among the stored ones.
 */
@RunWith(RobolectricTestRunner.class)
public class EduDatabaseTest {

    /**
     * The token is 'token-' plus the id, so the token checked later shows which stored row came
     * back.
     */
    private static UserInfo user(String id, String name, String type) {
        return new UserInfo("token-" + id, id, name, type, "Daily", "7", "SCH", "Test School",
                "", false, "", false);
    }

    @Test
    public void keepsOneSignedInUserAndSwitches() {
        EduDatabase db = new EduDatabase(RuntimeEnvironment.getApplication());
        // A new database has no account, so getLoggedInUser returns null.
        assertNull(db.getLoggedInUser());

        db.saveUser(user("101", "asha", "parent"));
        assertEquals("101", db.getLoggedInUser().userId);

        // a second account becomes the active one, the first is signed out
        db.saveUser(user("202", "ravi", "faculty"));
        UserInfo active = db.getLoggedInUser();
        assertEquals("202", active.userId);
        assertEquals("token-202", active.token);
        assertEquals("ravi", active.displayName);
        assertEquals(2, db.getAllUsers().size());
        assertEquals(1, db.getLoggedOutUsers().size());
        assertEquals("101", db.getLoggedOutUsers().get(0).userId);

        // Switching back makes 101 active and leaves 202 as the only signed-out account.
        db.setUserLoggedIn("101");
        assertEquals("101", db.getLoggedInUser().userId);
        assertEquals("202", db.getLoggedOutUsers().get(0).userId);

        // removing the signed-in account leaves none flagged: the remaining one is activated
        assertEquals("202", db.deleteUserByMasterUid("101"));
        assertEquals("202", db.getLoggedInUser().userId);
        assertEquals(1, db.getAllUsers().size());
    }

    @Test
    public void removingASignedOutAccountLeavesOneSignedIn() {
        EduDatabase db = new EduDatabase(RuntimeEnvironment.getApplication());
        db.saveUser(user("101", "asha", "parent"));
        db.saveUser(user("202", "ravi", "faculty"));
        db.saveUser(user("303", "meena", "staff"));
        // Removing the middle of three accounts keeps the other two, exactly one of them signed
        // out.
        db.deleteUserByMasterUid("202");
        assertEquals(2, db.getAllUsers().size());
        assertEquals(1, db.getLoggedOutUsers().size());
    }
}
