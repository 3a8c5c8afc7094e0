/*
 * Checks two things of MainActivity alone: the first screen once the config has loaded, and how
 * long the error banner stays up.
 */
package ru.priberel.otcommerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.nonamedev.otcommerce.R;
import ru.priberel.otcommerce.config.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

    @Test
    public void startShowsDoYouHaveAnAccount() {
        start();
        waitFor(() -> shown(R.id.no_accounts));
        assertEquals(View.GONE, activity.findViewById(R.id.loginForm).getVisibility());
    }

    @Test
    public void errorBannerHidesAfterErrorDisplayMs() {
        // An unknown app key raises a banner whose timing can be measured.
        AppConfig.demoSuffix = "_no_such_app";
        start();
        waitFor(() -> error() != null);
        // One second short of errorDisplayMs the banner still shows, and one more second hides it;
        // the looper clock has not moved since the banner appeared.
        idleFor(MainActivity.errorDisplayMs - 1000);
        assertEquals("Unknown app key: _no_such_app", error());
        idleFor(1000);
        assertNull(error());
    }
}
