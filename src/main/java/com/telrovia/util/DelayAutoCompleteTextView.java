package com.telrovia.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Debounces filtering: each keystroke restarts a timer, and only text left unchanged for
 * autoCompleteDelay ms is filtered.
 */
public class DelayAutoCompleteTextView extends android.support.v7.widget.AppCompatAutoCompleteTextView {

	/**
	 * Milliseconds of idle typing before filtering runs. The value is read at each keystroke.
	 */
	private int autoCompleteDelay = 750;
	private ProgressBar loadingIndicator;

	public DelayAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onFilterComplete(int count) {
		// After the query completes, hide the loading indicator
		if (loadingIndicator != null) {
			loadingIndicator.setVisibility(View.GONE);
		}
		// Process the query just as normal
		super.onFilterComplete(count);
	}

	@Override
	protected void performFiltering(CharSequence aText, int keyCode) {
		// After the key event occurs, show the loading indicator
		if (loadingIndicator != null) {
			loadingIndicator.setVisibility(View.VISIBLE);
		}
		// Dropping the pending message first means only the latest text is filtered. Typing "a",
		// "ab", "abc" within 750 ms filters only "abc".
		delayHandler.removeMessages(100);
		delayHandler.sendMessageDelayed(delayHandler.obtainMessage(100, aText), autoCompleteDelay);
	}

	public void setAutoCompleteDelay(int milliseconds) {
		autoCompleteDelay = milliseconds;
	}

	public void setLoadingIndicator(ProgressBar progressBar) {
		loadingIndicator = progressBar;
	}

	/*
	 * Runs the delayed filtering once no newer text has arrived
	 */
	private final Handler delayHandler = new Handler() {
		@Override
		public void handleMessage(Message aMessage) {
			// obtainMessage(what, obj) leaves arg1 at 0, so the key code passed on is 0.
			DelayAutoCompleteTextView.super.performFiltering((CharSequence) aMessage.obj,
				aMessage.arg1);
		}
	};
}
