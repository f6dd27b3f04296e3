/*
 * Robolectric test of the compatibility flow from Home. The sign-compatibility button opens the
 * choice screen, and a sign card opens the result screen built from the started intent. The
 * result's download button then sends the user to the chosen sign's app in the store.
 */
package com.galvizo.discovery.h12.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvizo.discovery.scorpio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignCompatibilityActivityTest {

    /**
     * Gets the resource id that the ImageView's drawable was created from, through Robolectric's
     * shadow, so logos are compared by resource id.
     */
    private static int logo(SignCompatibilityResultActivity result, int id) {
        return shadowOf(((ImageView) result.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aSignCardLeadsToThatSignsAppInTheStore() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(View.VISIBLE, home.findViewById(R.id.buttonSignCompatibility).getVisibility());
        home.findViewById(R.id.buttonSignCompatibility).performClick();
        SignCompatibilityChoiceActivity choice = Robolectric.buildActivity(SignCompatibilityChoiceActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();

        choice.findViewById(R.id.cardSign5).performClick();
        SignCompatibilityResultActivity result = Robolectric.buildActivity(SignCompatibilityResultActivity.class,
                shadowOf(choice).getNextStartedActivity()).setup().get();

        // The first logo is sign_8 while the second follows the chosen card: card 5 gives sign_5
        // and the Leo suggestion.
        assertEquals(R.drawable.sign_8, logo(result, R.id.logoSign1));
        assertEquals(R.drawable.sign_5, logo(result, R.id.logoSign2));
        assertTrue(((TextView) result.findViewById(R.id.textSuggestApp)).getText().toString().contains("Leo"));
        TextView download = result.findViewById(R.id.buttonDownloadApp);
        assertEquals("Get the Leo app", download.getText().toString());

        download.performClick();
        Intent store = shadowOf(result).getNextStartedActivity();
        // The download button starts an ACTION_VIEW intent on the store details page of the Leo
        // app's package.
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.galvizo.discovery.leo", store.getDataString());
    }
}
