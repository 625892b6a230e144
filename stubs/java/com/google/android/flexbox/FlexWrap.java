package com.google.android.flexbox;

/**
 * Stand-in for Flexbox's FlexWrap (com.google.android:flexbox; its support-library build is not
 * served, see FlexboxLayoutManager): whether items wrap onto further lines.
 */
public interface FlexWrap {
    int NOWRAP = 0;
    int WRAP = 1;
}
