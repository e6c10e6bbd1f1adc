/*
 * Base activity that removes the window title bar; subclasses must call super.onCreate before
 * setContentView.
 */
package com.dorvonia.xwh.haoxue.common;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

public class BaseActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before any content view is set, which is why it
		// sits right after super.onCreate and before any subclass layout code.
		requestWindowFeature(Window.FEATURE_NO_TITLE); //去掉标题栏
	}
}
