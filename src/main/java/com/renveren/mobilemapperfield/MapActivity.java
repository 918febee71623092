package com.renveren.mobilemapperfield;

import android.app.Activity;

/**
 * The map screen, opened by a tap on the recording notification.
 */
public class MapActivity extends Activity {
}
