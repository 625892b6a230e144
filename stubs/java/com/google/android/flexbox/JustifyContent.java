package com.google.android.flexbox;

/**
 * Stand-in for Flexbox's JustifyContent (com.google.android:flexbox; its support-library build is
 * not served, see FlexboxLayoutManager): where a line's items go along it.
 */
public interface JustifyContent {
    int FLEX_START = 0;
}
