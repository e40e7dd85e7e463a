/*
 * Declares the app's Application subclass, which adds no behaviour of its own.
 */
package com.galbera.fingerprint;

import android.app.Application;

public class MyApplication extends Application {
}
