/*
 * Preference row that adds a version widget layout and, each time it is bound, fills the build
 * number text from a format string resource.
 */
package com.jalsalix.fb.settings;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.jalsalix.fb.R;

public class CustomAboutScreen extends Preference {
  private static final String TAG = CustomAboutScreen.class.getSimpleName();
  private TextView buildNumberView;

  public CustomAboutScreen(Context context, AttributeSet set) {
    super(context, set);
    this.setWidgetLayoutResource(R.layout.preference_version);
  }

  @Override
  protected void onBindView(View view) {
    super.onBindView(view);

    buildNumberView = (TextView) view.findViewById(R.id.build_number);

    if (buildNumberView != null) {
      // The view is looked up again on every bind, and the text is set only when the widget layout
      // provides that view; the format gets the constant 77 as its single argument.
      buildNumberView.setText(String.format(getContext().getString(R.string.prefs_troubleshooting_version_build), 77));
    }
  }
}
