package ru.priberel.otcommerce;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.nonamedev.otcommerce.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

    @Test
    public void startShowsDoYouHaveAnAccount() {
        start();
        waitFor(() -> shown(R.id.no_accounts));
        assertEquals(View.GONE, activity.findViewById(R.id.loginForm).getVisibility());
    }
}
