package com.telnolin.android.privacycontrol;

/**
 * Listens to privacy control updates. The updater only registers and removes listeners; it calls
 * none of their members.
 */
public interface IkarusPrivacyControlUpdaterListener {
}
