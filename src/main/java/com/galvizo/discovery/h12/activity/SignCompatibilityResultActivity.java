/*
 * Shows the compatibility result for the sign number in extra_sign, defaulting to 1 when the extra
 * is absent. populateResult places the logo for fixed index 8 beside the chosen sign's logo. It
 * also fills the suggestion text and the download button with that sign's name. The button opens
 * that sign's app through MenuBuilderHelper and logs a go_to_store click, and onResume logs a
 * screen view.
 */
package com.galvizo.discovery.h12.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvizo.discovery.scorpio.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import base.ThemedActivityBase;
import message.MessagePresenter;
import menu.MenuBuilderHelper;

public class SignCompatibilityResultActivity
		extends ThemedActivityBase
{
	private FirebaseAnalytics analytics;
	
	public Context current;
	
	private void populateResult()
	{
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.title_sign_compatibility_choice));
		
		// Final so the button listener can capture it; the choice screen sends values 1 to 12.
		final int compatibleWith = getIntent().getIntExtra("extra_sign", 1);
		
		((ImageView)findViewById(R.id.logoSign1)).setImageDrawable(getResources().getDrawable(MenuBuilderHelper.getSignLogo(8)));
		((ImageView)findViewById(R.id.logoSign2)).setImageDrawable(getResources().getDrawable(MenuBuilderHelper.getSignLogo(compatibleWith)));
		
		((TextView)findViewById(R.id.textSuggestApp)).setText(String.format(getResources().getString(R.string.sign_compatibility_more_info), MenuBuilderHelper.getSignName(this, compatibleWith)));
		
		// The suggestion text and the button label are both format strings whose placeholder takes
		// the sign name.
		Button downloadBtn = findViewById(R.id.buttonDownloadApp);
		downloadBtn.setText(String.format(getResources().getString(R.string.sign_compatibility_more_info_button), MenuBuilderHelper.getSignName(this, compatibleWith)));
		downloadBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Uses current instead of this activity directly. It is set in onCreate before this
				// listener can run.
				MenuBuilderHelper.openSignApp(SignCompatibilityResultActivity.this.current, compatibleWith);
				
				Bundle event = new Bundle();
				event.putString("app_screen", "compatibility_result");
				event.putString("app_action", "go_to_store");
				
				SignCompatibilityResultActivity.this.analytics.logEvent("btn_click", event);
			}
		});
	}
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		current = this;
		// The layout must be set before populateResult looks up the views, and analytics before
		// the button can log.
		setContentView(R.layout.screen_compatibility_result);
		
		MessagePresenter.init(this);
		
		this.analytics = FirebaseAnalytics.getInstance(this);
		
		populateResult();
	}
	
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Built by MenuBuilderHelper with current as context, the same way as on the choice
		// screen.
		MenuBuilderHelper.buildMenu(menu, current, this, false);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		// A failing onBackPressed is logged and the click still counts as handled.
		if (id == android.R.id.home) {
			try {
				onBackPressed();
			} catch (IllegalStateException e) {
				FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
				crashlytics.log("IllegalStateException when clicking on Home button on Sign compatibility result Page");
				crashlytics.recordException(e);
				
				return true;
			}
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	public void onResume()
	{
		super.onResume();
		
		// Logged on each resume, including every return to this screen.
		Bundle event = new Bundle();
		event.putString(FirebaseAnalytics.Param.SCREEN_NAME, "compatibility_result");
		this.analytics.logEvent("screen_view", event);
	}
}
