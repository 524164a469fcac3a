/*
 * Reaches the registration screen the way a user does, through the login screen's register link,
 * and drives its form. fill writes the five text fields. proceed clicks every Button inside the
 * details container, so the form is submitted without knowing the button's id. The paid case hands
 * over to PaymentsTest.payAndSeeFailure and then reads the prospects, orders and accounts the
 * server stored. The validation case checks the toast for each incomplete form.
 */
package com.brirotro.edu.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import backend.BackendServer;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.LoginActivity;
import com.brirotro.edu.activity.MunimjiRegistrationActivity;
import com.brirotro.skipsschool.R;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Self-registration from the login screen: the server stores the prospect and makes the fee's
 * order; the gateway stand-in answers unpaid, so no account and no credentials come of it. The
 * form's checks stop incomplete input.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private BackendServer server;
    /**
     * A new screen is built in setUp for every test, from the intent the login screen started.
     */
    private MunimjiRegistrationActivity screen;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)).setup().get();
        login.findViewById(R.id.tvRegister).performClick();
        screen = Robolectric.buildActivity(MunimjiRegistrationActivity.class, HomeTests.next(login)).setup().get();
    }

    private void fill(String first, String middle, String last, String email, String phone) {
        ((EditText) screen.findViewById(R.id.etFirstname)).setText(first);
        ((EditText) screen.findViewById(R.id.etMiddlename)).setText(middle);
        ((EditText) screen.findViewById(R.id.etLastname)).setText(last);
        ((EditText) screen.findViewById(R.id.etStudentEmail)).setText(email);
        ((EditText) screen.findViewById(R.id.etStudentPhone)).setText(phone);
    }

    private void proceed() {
        // Clicking every Button child avoids depending on the proceed button's id; if the
        // container held more than one Button, each would be clicked.
        ViewGroup form = screen.findViewById(R.id.containerRegistrationDetails);
        for (int i = 0; i < form.getChildCount(); i++) {
            if (form.getChildAt(i) instanceof Button) {
                form.getChildAt(i).performClick();
            }
        }
    }

    @Test
    public void registrationFeeStaysUnpaidSoNoCredentials() throws Exception {
        fill("Neha", "Anil", "Patil", "neha.patil@mail.example", "9820000401");
        ((RadioButton) screen.findViewById(R.id.rbFemale)).setChecked(true);
        proceed();
        PaymentsTest.payAndSeeFailure("999.0");
        TestServer.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("The payment did not go through."));

        JsonObject prospect = server.store.list("prospects").get(0).getAsJsonObject();
        assertEquals("Neha", prospect.get("student_fname").getAsString());
        assertEquals("female", prospect.get("student_gender").getAsString());
        // The prospect is stored with its details, but its status stays unpaid after the failed
        // payment.
        assertEquals("unpaid", prospect.get("status").getAsString());
        JsonObject order = server.store.list("payment_orders").get(0).getAsJsonObject();
        assertEquals("registration", order.get("purpose").getAsString());
        assertEquals("failed", order.get("status").getAsString());
        // Seven accounts means the store holds no account created for the prospect.
        assertEquals(7, server.store.list("accounts").size());
        // The credentials section stays hidden and the details form stays visible, so the user is
        // back at the form.
        assertEquals(View.GONE, screen.findViewById(R.id.containerCredentials).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.containerRegistrationDetails).getVisibility());
    }

    @Test
    public void incompleteFormIsStoppedBeforeAnyCall() {
        // Each row holds the first, middle and last names, the email, the phone and the expected
        // toast. Each row differs from a complete form in one field, for example an email with no
        // @ part. The last row has every text field valid but no gender chosen.
        String[][] cases = {
                {"", "Anil", "Patil", "neha.patil@mail.example", "9820000401", "Please enter your First Name!"},
                {"Neha", "", "Patil", "neha.patil@mail.example", "9820000401", "Please enter your Middle Name!"},
                {"Neha", "Anil", "", "neha.patil@mail.example", "9820000401", "Please enter your Last Name!"},
                {"Neha", "Anil", "Patil", "", "9820000401", "Please enter your E-mail address!"},
                {"Neha", "Anil", "Patil", "neha.patil", "9820000401", "Please enter valid E-mail address!"},
                {"Neha", "Anil", "Patil", "neha.patil@mail.example", "", "Please enter your Phone Number!"},
                {"Neha", "Anil", "Patil", "neha.patil@mail.example", "9820000401", "Did you forgot to select Gender?"},
        };
        // fill overwrites all five fields each time, so nothing carries over from the previous
        // row.
        for (String[] c : cases) {
            fill(c[0], c[1], c[2], c[3], c[4]);
            proceed();
            assertEquals(c[5], ShadowToast.getTextOfLatestToast());
        }
        // No stored prospect shows that each failing check stopped the form before any server
        // call.
        assertTrue(server.store.list("prospects").size() == 0);
    }
}
