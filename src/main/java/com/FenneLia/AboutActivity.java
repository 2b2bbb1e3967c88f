package com.FenneLia;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Shows the about text; its back button closes the screen.
 */
public class AboutActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		findViewById(R.id.aboutBackButton).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});
	}
}
