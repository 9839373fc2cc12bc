package com.jalsalix.fb;

/**
 * The attribute sets that the custom views read, by index, in the order declared in attrs.xml.
 */
public class AttrStyleables {

    public static final class PickleViewStyleable {
        public static final int[] PickleView = R.styleable.PickleView;
        public static final int[] ActivitySegmentView = R.styleable.ActivitySegmentView;
        public static final int[] RollingNumbersView = R.styleable.RollingNumbersView;
        public static final int[] TypefaceTextView = R.styleable.TypefaceTextView;
        public static final int[] SeriesView = R.styleable.SeriesView;
        public static final int[] FadingViewPager = R.styleable.FadingViewPager;
        public static final int[] FriendsProviderView = R.styleable.FriendsProviderView;
    }
}
