/*
 * Request codes, sent as their ordinal, for the activities this app starts.
 */
package com.belrerix.blucar;

enum IntentCodes{
    REQUEST_CONNECT_DEVICE,
    REQUEST_ENABLE_BT,
    SETTINGS_COMPLETE
}
