/*
 * Walks the company sign-up wizard from step 2 to step 4 under Robolectric, checking that each
 * step hands its input to the next step in the Intent extras. Step 3 refuses an empty or malformed
 * e-mail without starting anything, and forwards a valid one together with the company name and
 * full name. Step 4 is then given an e-mail that signInNewAdmin has just registered. Its "result"
 * extra comes back to step 3 through receiveResult and must appear as the e-mail field's error.
 */
package com.daldaren.android;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CreateCompanyActivity3Test extends StandInServerTestBase {

    @Test
    public void signUpStepRefusesABadEmailAndPassesTheUserOnToStep4() {
        // setup() takes the activity through create, start and resume, so its views exist. next is
        // then called directly with a null view instead of a click.
        CreateCompanyActivity2 step2 = Robolectric.buildActivity(CreateCompanyActivity2.class).setup().get();
        ((EditText) step2.findViewById(R.id.et_company_name)).setText("Acme");
        step2.next(null);
        // getNextStartedActivity removes the intent it returns, so a later call sees only
        // activities started after this one.
        Intent toStep3 = shadowOf(step2).getNextStartedActivity();
        CreateCompanyActivity3 step3 = Robolectric.buildActivity(CreateCompanyActivity3.class, toStep3).setup().get();
        EditText email = step3.findViewById(R.id.et_email);
        ((EditText) step3.findViewById(R.id.et_full_name)).setText("Ada Admin");

        // The first click has no e-mail at all. The second click has one without an @. Both must
        // set an error on the field.
        step3.findViewById(R.id.next).performClick();
        assertNotNull(email.getError());
        email.setText("ada.example");
        step3.findViewById(R.id.next).performClick();
        assertNotNull(email.getError());
        // Because the intents are taken off the queue as they are read, a null here proves that
        // neither refused click started step 4.
        assertNull(shadowOf(step3).getNextStartedActivity());

        email.setText("ada@acme.example");
        step3.findViewById(R.id.next).performClick();
        Intent toStep4 = shadowOf(step3).getNextStartedActivity();
        assertEquals(CreateCompanyActivity4.class.getName(), toStep4.getComponent().getClassName());
        assertEquals("Acme", toStep4.getStringExtra("company_name"));
        assertEquals("Ada Admin", toStep4.getStringExtra("full_name"));
        assertEquals("ada@acme.example", toStep4.getStringExtra("email"));

        // Step 4 sends back the server's refusal of an e-mail that is already taken.
        String taken = AppTestSupport.signInNewAdmin();
        // Step 3's own intent is reused for step 4, with its e-mail replaced by an address the
        // server already holds, so sign-up is refused.
        toStep4.putExtra("email", taken);
        CreateCompanyActivity4 step4 = Robolectric.buildActivity(CreateCompanyActivity4.class, toStep4).setup().get();
        ((EditText) step4.findViewById(R.id.et_password1)).setText("secret123");
        ((EditText) step4.findViewById(R.id.et_password2)).setText("secret123");
        step4.next(null);
        // Step 4 finishes only after the server's answer is handled, so the test polls for that
        // instead of asserting straight away.
        AppTestSupport.waitFor(step4::isFinishing);
        // The refusal still ends step 4 with RESULT_OK. The message travels in the "result" extra.
        assertEquals(Activity.RESULT_OK, shadowOf(step4).getResultCode());
        String refusal = shadowOf(step4).getResultIntent().getStringExtra("result");
        // The result is handed to step 3 against the same request intent, as if step 4 had
        // returned on its own.
        shadowOf(step3).receiveResult(toStep4, Activity.RESULT_OK, shadowOf(step4).getResultIntent());
        assertEquals(refusal, email.getError().toString());
    }
}
