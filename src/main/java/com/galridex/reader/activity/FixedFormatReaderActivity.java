package com.galridex.reader.activity;

/**
 * Reader of fixed-format books: same extras, table of contents, sample gate and pages
 * (FixedFormatReaderAdapter / BookViewFragment) as ReflowReaderActivity.
 */
public class FixedFormatReaderActivity extends ReflowReaderActivity {
}
