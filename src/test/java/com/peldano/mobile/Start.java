package com.peldano.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app: Robolectric stands in for Android and its WebView engine, starts MainActivity
 * as Android does, and this prints what the screen then shows. Run: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  /**
   * Has no assertions; it only prints the starting screen for a person to read.
   */
  @Test public void start() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // android.R.id.content holds the activity's own views and leaves out the window decor.
    print(activity.findViewById(android.R.id.content));
  }

  private static void print(View view) {
    if (view instanceof WebView) System.out.println("WebView loads: " + shadowOf((WebView) view).getLastLoadedUrl());
    else if (view instanceof Button) System.out.println("Button " + ((Button) view).getText() + (view.isShown() ? "" : " (hidden)"));
    else if (view instanceof TextView && view.isShown()) System.out.println("Text: " + ((TextView) view).getText());
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
  }
}
