/*
 * Stand-in for the Crashlytics kit (Fabric / Crashlytics / Answers, a crash reporting service that
 * no registry serves): plain, it reports nothing.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
