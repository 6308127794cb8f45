/*
 * Stand-in for Fabric's Kit (Fabric / Crashlytics / Answers, a crash reporting and analytics
 * service that no registry serves): a plain kit that Fabric keeps.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
