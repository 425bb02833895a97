/*
 * Shows the about screen, with two image buttons that launch outgoing intents built from string
 * resources: an email compose to a feedback address and a browser view of a website. It also turns
 * on the action bar's up affordance and treats that home item like the back key.
 */
package com.garlevia.filewrangler;

import android.app.ActionBar;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

public class AboutActivity extends FragmentActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        ImageButton feedBack = (ImageButton) findViewById(R.id.feedback_button);
        feedBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFeedBack();
            }
        });

        ImageButton websiteButton = (ImageButton) findViewById(R.id.website_button);
        websiteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLaunchWebsite();
            }
        });
        // getActionBar returns null when the theme has no action bar, so the up option is set only
        // when one exists.
        ActionBar aBar = getActionBar();
        if (aBar != null) {
            // The second argument is a mask, so only the home-as-up bit changes and other display
            // options keep their values.
            aBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP,
                                  ActionBar.DISPLAY_HOME_AS_UP);

        }
    }

    /**
     * Support for sending emails.
     */
    private void onFeedBack() {

        String email = getString(R.string.amon_email);
        // ACTION_SENDTO with a mailto URI offers the intent only to apps that compose messages to
        // that address.
        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
        startActivity(i);
    }

    /**
     * Launch a view intent for our website.
     */
    public void onLaunchWebsite() {

        String site = getString(R.string.amon_website);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(site));
        startActivity(i);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        else {
            // Returning false for other items leaves them to other menu handlers.
            retVal = false;
        }

        return retVal;
    }
}
