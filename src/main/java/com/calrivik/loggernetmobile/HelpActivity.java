package com.calrivik.loggernetmobile;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a help page from the app's assets. The "filename" extra names the page, for example
 * "index_android.html".
 */
public class HelpActivity extends Activity
{
	WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		webView = new WebView(this);
		// Links between the help pages open here rather than in another app.
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);

		String fileName = getIntent().getStringExtra("filename");
		webView.loadUrl("file:///android_asset/" + fileName);
	}

	/**
	 * Back first steps back through the pages followed from the first one.
	 */
	@Override
	public void onBackPressed()
	{
		if (webView.canGoBack())
		{
			webView.goBack();
		}
		else
		{
			super.onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (!super.onOptionsItemSelected(item))
		{
			switch (item.getItemId())
			{
				case android.R.id.home:
					// Up leaves the help screen whatever page is showing.
					finish();
					return true;
			}
		}

		return false;
	}
}
