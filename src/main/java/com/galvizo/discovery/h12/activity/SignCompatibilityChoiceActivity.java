/*
 * Lets the user pick one of twelve sign cards for a compatibility check. setupCards wires each
 * card to openResult with its number, 1 to 12. openResult logs a compat_with_sign_N click, then
 * starts SignCompatibilityResultActivity with that number in extra_sign and a push-left
 * transition. onCreate must set the content view and analytics before setupCards, since the card
 * listeners and onResume use both. The options menu is built by MenuBuilderHelper with the current
 * field as its context, and each resume logs a screen_view event.
 */
package com.galvizo.discovery.h12.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.galvizo.discovery.scorpio.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import base.ThemedActivityBase;
import message.MessagePresenter;
import menu.MenuBuilderHelper;

public class SignCompatibilityChoiceActivity
        extends ThemedActivityBase {
    /**
     * Assigned in onCreate; openResult and onResume both log through it.
     */
    private FirebaseAnalytics analytics;
    /**
     * Holds this instance. buildMenu receives it as its context.
     */
    public Context current;
    
    /**
     * The number passes through unchanged: card 3 gives extra_sign 3 and the action
     * compat_with_sign_3.
     */
    private void openResult(int selectedZodiac) {
        Intent intent = new Intent(getApplicationContext(),
                SignCompatibilityResultActivity.class);
        intent.putExtra("extra_sign", selectedZodiac);
        
        Bundle event = new Bundle();
        event.putString("app_screen", "compatibility_choice");
        event.putString("app_action", "compat_with_sign_" + selectedZodiac);
        this.analytics.logEvent("btn_click", event);
        
        startActivity(intent);
        // Called right after startActivity so the animation applies to that launch.
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }
    
    private void setupCards() {
        // Enables the up arrow, which arrives in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.title_sign_compatibility_choice));
        
        // Each card id maps to one sign number; changing a number here changes which sign the
        // result screen shows for that card.
        findViewById(R.id.cardSign1).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SignCompatibilityChoiceActivity.this.openResult(1);
            }
        });
        findViewById(R.id.cardSign2).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SignCompatibilityChoiceActivity.this.openResult(2);
            }
        });
        findViewById(R.id.cardSign3).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SignCompatibilityChoiceActivity.this.openResult(3);
            }
        });
        findViewById(R.id.cardSign4).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SignCompatibilityChoiceActivity.this.openResult(4);
            }
        });
        findViewById(R.id.cardSign5).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SignCompatibilityChoiceActivity.this.openResult(5);
            }
        });
        findViewById(R.id.cardSign6).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SignCompatibilityChoiceActivity.this.openResult(6);
            }
        });
        findViewById(R.id.cardSign7).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SignCompatibilityChoiceActivity.this.openResult(7);
            }
        });
        findViewById(R.id.cardSign8).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SignCompatibilityChoiceActivity.this.openResult(8);
            }
        });
        findViewById(R.id.cardSign9).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SignCompatibilityChoiceActivity.this.openResult(9);
            }
        });
        findViewById(R.id.cardSign10).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SignCompatibilityChoiceActivity.this.openResult(10);
            }
        });
        findViewById(R.id.cardSign11).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SignCompatibilityChoiceActivity.this.openResult(11);
            }
        });
        findViewById(R.id.cardSign12).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SignCompatibilityChoiceActivity.this.openResult(12);
            }
        });
    }
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        current = this;
        // The layout must be set before setupCards looks up the card views.
        setContentView(R.layout.screen_compatibility_sign_choice);
        
        MessagePresenter.init(this);
        
        this.analytics = FirebaseAnalytics.getInstance(this);
        
        setupCards();
    }
    
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuBuilderHelper.buildMenu(menu, current, this, false);
        return super.onCreateOptionsMenu(menu);
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // android.R.id.home is the action bar's up button.
        if (id == android.R.id.home) {
            // An IllegalStateException from onBackPressed is recorded to Crashlytics instead of
            // crashing, and the item counts as handled either way.
            try {
                onBackPressed();
            } catch (IllegalStateException e) {
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                crashlytics.log("IllegalStateException when clicking on Home button on Sign compatibility choice Page");
                crashlytics.recordException(e);
                
                return true;
            }
            return true;
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    public void onResume() {
        super.onResume();
        
        // Logged on every resume, so returning from the result screen counts as another view.
        Bundle event = new Bundle();
        event.putString(FirebaseAnalytics.Param.SCREEN_NAME, "compatibility_choice");
        this.analytics.logEvent("screen_view", event);
    }
}
