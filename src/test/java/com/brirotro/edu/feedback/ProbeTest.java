package com.brirotro.edu.feedback;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.SuperActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProbeTest {
    static void dump(View v, String ind) {
        String s = ind + v.getClass().getSimpleName() + " " + (v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "") + " vis=" + v.getVisibility();
        if (v instanceof TextView) s += " '" + ((TextView) v).getText() + "'";
        System.out.println(s);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
    }

    @Test
    public void probe() throws Exception {
        TestServer.start();
        TestServer.signIn(System.getProperty("probe.user", "gvhs.admin"), System.getProperty("probe.pass", "Admin@2024"));
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SuperActivity.class).putExtra("menu_name", Integer.getInteger("probe.menu", 17));
        SuperActivity a = Robolectric.buildActivity(SuperActivity.class, i).setup().get();
        Thread.sleep(1500);
        TestServer.await(() -> true);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        dump(a.findViewById(android.R.id.content), "");
    }
}
