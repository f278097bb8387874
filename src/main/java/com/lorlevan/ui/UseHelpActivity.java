/*
 * Shows a help page in an embedded WebView and a progress dialog while the page loads. widgetInit
 * configures the WebView and hooks its progress callback to showWaitPd and cancelWaitPd, which
 * share one lazily created mProgressDialog. onResume loads the page each time the activity comes
 * to the foreground, or asks for a network connection when none is available.
 */
package com.lorlevan.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.lorlevan.app.R;
import com.lorlevan.utils.NetWork;

/**
 * Helping page class
 */
public class UseHelpActivity extends Activity {
	private LinearLayout mBack;
	private WebView mWebView;
	/**
	 * Created on first use by showWaitPd and reused afterwards; null means no page load has shown
	 * it yet.
	 */
	private ProgressDialog mProgressDialog;
	
	/**
	 * Initialize page control
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void widgetInit() {
		mBack = (LinearLayout)findViewById(R.id.helpfbBack);
		mWebView = (WebView)findViewById(R.id.helpfbQuestionList);
		
		mBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDefaultFontSize(14);
		mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				super.onReceivedSslError(view, handler, error);
			}
		});
		
		// Progress below 100 keeps the dialog up and reaching 100 dismisses it; isWaitPd stops
		// show() being called again on every intermediate tick, so ticks of 10, 40 and 70 show the
		// dialog only once.
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				if(newProgress < 100) {
					if(!isWaitPd()) {
						showWaitPd();
					}
				} else {
					cancelWaitPd();
				}
			}
			
		});
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_usehelp);
		widgetInit();
	}

	/**
	 * Loading URL
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so returning to this page reloads it; the help address can be
		// overridden with the lorlevan.help.url system property, otherwise the built-in default is
		// used.
		if(!NetWork.isNetworkAvailable(this)) {
			showSelectAddDialog();
		} else {
			mWebView.loadUrl(System.getProperty("lorlevan.help.url", "http://vendor.example/app/help/"));
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Prompt the user to turn on the network
	 */
	private void showSelectAddDialog() {
		AlertDialog.Builder mBuilder = new AlertDialog.Builder(this, R.style.dialog_whitebackgrd);
		mBuilder.setTitle(R.string.cn_network_open);
		// The only button just closes the dialog; the page is not loaded until a later resume
		// finds the network available.
		mBuilder.setNegativeButton(R.string.cn_ok, null);
		AlertDialog mDialog = mBuilder.create();
		mDialog.show();
	}

	/**
	 * Display waits for the dialog box
	 */
	private void showWaitPd() {
		if(mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this, R.style.dialog_whitebackgrd);
			// Touching outside the dialog does not close it.
			mProgressDialog.setCanceledOnTouchOutside(false);
		}
		mProgressDialog.show();
	}
	
	/**
	 * Cancel waiting for the dialog box
	 */
	private void cancelWaitPd() {
		if(mProgressDialog != null &&
				mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}
	
	/**
	 * Whether the judgment is waiting for the dialog box display
	 * @return The display of the return value true
	 */
	private boolean isWaitPd() { 
		return mProgressDialog != null && mProgressDialog.isShowing();
	}
}
