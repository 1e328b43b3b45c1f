/*
 * Stand-in for Qt's runtime activity, which loads the app's native Qt side. No registry serves
 * it; this plain Activity holds only what MainActivity calls of it.
 */
package org.qtproject.qt.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity
{
}
