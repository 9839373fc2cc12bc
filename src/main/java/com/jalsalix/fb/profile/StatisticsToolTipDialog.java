package com.jalsalix.fb.profile;

import com.jalsalix.fb.R;

/**
 * Tells, once, that a tap on Today opens the statistics.
 */
public class StatisticsToolTipDialog extends InfoDialog {

    public StatisticsToolTipDialog() {
        super(R.layout.statistics_tooltip_dialog);
    }
}
