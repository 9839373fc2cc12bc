/*
 * Checkbox preference that swaps in its own row layout at construction; binding adds nothing
 * beyond the standard checkbox behaviour.
 */
package com.jalsalix.fb.settings;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;

import com.jalsalix.fb.R;

public class CustomCheckBoxPreference extends CheckBoxPreference {

  public CustomCheckBoxPreference(Context context, AttributeSet set) {
    super(context, set);
    setLayoutResource(R.layout.preference_checkbox);
  }

  @Override
  protected void onBindView(View view) {
    super.onBindView(view);
  }

}
