/*
 * Starts crash reporting when the process starts and supplies static helpers that screens call
 * after setContentView to paint their root layout and set list dividers. The helpers ignore the
 * context except to resolve the divider colour.
 */
package com.syviza.gamefree;

import android.app.Application;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;
import android.widget.RelativeLayout;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * The application: sets up crash reports to Main.ACRA_URL, and gives every screen the app's
 * background.
 */
@ReportsCrashes(formUri = Main.ACRA_URL)
public class App extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// Runs in Application.onCreate, before any activity is created, so crashes from every
		// screen go to the form URI in the annotation.
		ACRA.init(this);
	}

	/** The blue gradient, the theme that Settings shows checked. */
	public static void getTheme(Context context, RelativeLayout baselayout) {
		baselayout.setBackgroundResource(R.drawable.back_gradient_blue);
	}

	public static void getListTheme(Context context, RelativeLayout baselayout) {
		baselayout.setBackgroundResource(R.drawable.back_gradient_white);
	}

	public static void getListDivider(Context context, ListView list) {
		// Resolves the gray colour from resources on each call and wraps it in a flat
		// ColorDrawable.
		list.setDivider(new ColorDrawable(context.getResources().getColor(R.color.gray)));
	}
}
