package com.brirotro.edu.announcements;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.AnnouncementDetailActivity;
import com.brirotro.edu.activity.AnnouncementStatusViewActivity;
import com.brirotro.skipsschool.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Staff see how many of each group have read an announcement, and who. */
@RunWith(RobolectricTestRunner.class)
public class AnnouncementStatusTest {

    @Before
    public void setUp() throws Exception {
        TestServer.start();
    }

    @Test
    public void adminSeesTheCountsAndWhichParentsHaveReadIt() throws Exception {
        TestServer.signIn("gvhs.admin", "Admin@2024");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AnnouncementDetailActivity.class)
                .putExtra("announcementID", "1");
        AnnouncementDetailActivity detail = Robolectric.buildActivity(AnnouncementDetailActivity.class, intent).setup().get();
        TextView parents = detail.findViewById(R.id.tvCountParent);
        TestServer.await(() -> parents.getText().length() > 0);
        // sent to every pupil and parent: Meera has read it, none of the three pupils
        assertEquals("1/1", parents.getText().toString());
        assertEquals("0/3", ((TextView) detail.findViewById(R.id.tvCountStudent)).getText().toString());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.containerCountStatus).getVisibility());

        parents.performClick();
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(AnnouncementStatusViewActivity.class.getName(), next.getComponent().getClassName());
        AnnouncementStatusViewActivity status = Robolectric.buildActivity(AnnouncementStatusViewActivity.class, next).setup().get();
        assertEquals(0, ((ViewPager) status.findViewById(R.id.viewpager)).getCurrentItem());
        TestServer.await(() -> status.findViewById(R.id.mListView) != null
                && ((ListView) status.findViewById(R.id.mListView)).getCount() == 1);
        ListView list = status.findViewById(R.id.mListView);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Meera Sharma", ((TextView) row.findViewById(R.id.parent_name)).getText().toString());
    }
}
