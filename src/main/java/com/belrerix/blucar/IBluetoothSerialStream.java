/*
 * Callbacks BluetoothConnectionWizard sends its listeners: link state and each received line.
 */
package com.belrerix.blucar;

interface  IBluetoothSerialStream {
    void updateConnectionIndicatorState(boolean isConnected);
    void newStreamDataReceived(String newData);
}
