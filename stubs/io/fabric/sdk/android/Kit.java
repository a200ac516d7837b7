// Stand-in for a Fabric kit (io.fabric.sdk.android): the crash-reporting service is not used here.
package io.fabric.sdk.android;

/**
 * Not generic and with no abstract methods, unlike Fabric's Kit<Result>, whose subclasses must
 * supply getIdentifier, getVersion and doInBackground.
 */
public abstract class Kit {
}
