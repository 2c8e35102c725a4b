/*
 * Manages one Bluetooth serial link for an activity: connect opens a device picker,
 * processActivityResult takes the chosen address and starts ConnectThread, which opens an RFCOMM
 * socket and reports a result code through ConnectionHandler. On success handleMessage starts
 * ReadThread, whose lines arrive through ReadThreadHandler and go to every registered
 * IBluetoothSerialStream listener. Both handlers deliver on the thread that built the wizard, so
 * listeners, the progress dialog and toasts are driven from there. ConnectThread sets outStream
 * and inStream, which write, emptyOutStream and disconnect then use. The host activity must
 * forward its activity results to processActivityResult.
 */
package com.belrerix.blucar;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

class BluetoothConnectionWizard {
    private Handler mHandler;               // Handler for the thread trying to connect
    private BluetoothAdapter mBluetoothAdapter;
    private Handler mReadThreadHandler;

    private ProgressDialog myProgressDialog;

    private Context baseContext;
    private Activity baseActivity;

    private Toast failToast;
    private Toast noBTtoast;
    private Toast socketToast;
    private Toast noRFCOMtoast;
    private Toast noStreamToast;

    /**
     * Service UUID that ConnectThread passes to createRfcommSocketToServiceRecord.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Set by ConnectThread only after socket.connect succeeds; while it is null, write and
     * emptyOutStream do nothing and disconnect skips closing.
     */
    private OutputStream outStream = null;
    private InputStream inStream = null;
    /**
     * Name from the device picker's result, or the unknownName text when the extras are missing.
     */
    private String deviceName = null;

    /**
     * True only after ConnectThread reports NO_ERRORS; every error result and a disconnect whose
     * closes succeed set it back to false.
     */
    private boolean connectStat = false;

    /**
     * Notified in registration order; nothing removes a listener, and one added twice is notified
     * twice.
     */
    private List<IBluetoothSerialStream> listeners = new ArrayList<>();

    BluetoothConnectionWizard(final Context context, final Activity activity) {
        baseContext = context;
        baseActivity = activity;

        // Built once and reused, so repeated failures show the same toast objects.
        failToast = Toast.makeText(baseActivity, R.string.failedToConnect, Toast.LENGTH_SHORT);
        noBTtoast = Toast.makeText(baseActivity, R.string.noBTstring, Toast.LENGTH_SHORT);
        socketToast = Toast.makeText(baseActivity, R.string.noSocketString, Toast.LENGTH_SHORT);
        noRFCOMtoast = Toast.makeText(baseActivity, R.string.noRFcomString, Toast.LENGTH_SHORT);
        noStreamToast = Toast.makeText(baseActivity, R.string.noIOstream, Toast.LENGTH_SHORT);

        myProgressDialog = new ProgressDialog(activity);

        // The no-argument Handler constructor binds to the current thread's Looper, so the wizard
        // must be built on a thread that has one, and callbacks come back on that thread.
        mHandler = new ConnectionHandler(this);
        mReadThreadHandler = new ReadThreadHandler(this);

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter the device has no Bluetooth, so the hosting activity is closed.
        if (mBluetoothAdapter == null) {
            Toast.makeText(context, R.string.no_bt_device, Toast.LENGTH_LONG).show();
            ((Activity) baseContext).finish();
        } else {
            // The user's answer returns through processActivityResult under REQUEST_ENABLE_BT,
            // where a refusal closes the activity.
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                baseActivity.startActivityForResult(enableBtIntent, IntentCodes.REQUEST_ENABLE_BT.ordinal());
            }
        }
    }

    /**
     * Handles only the two request codes this class starts; any other code is ignored.
     */
    void processActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == IntentCodes.REQUEST_CONNECT_DEVICE.ordinal()) {
            if (resultCode == Activity.RESULT_OK) {
                // Indeterminate dialog that handleMessage dismisses when ConnectThread reports,
                // whatever the outcome.
                myProgressDialog = ProgressDialog.show(baseActivity, baseActivity.getResources().getString(R.string.pleaseWait),
                        baseActivity.getResources().getString(R.string.makingConnectionString), true);

                String address = null;
                // A null Intent or missing extras raise NullPointerException, which is caught so a
                // fallback text is used instead of crashing.
                try {
                    // noinspection ConstantConditions
                    address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                } catch (NullPointerException e) {
                    address = baseContext.getString(R.string.unknownName);
                }

                try {
                    // noinspection ConstantConditions
                    this.deviceName = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_NAME);
                } catch (NullPointerException e) {
                    this.deviceName = baseContext.getString(R.string.unknownName);
                }
                // Socket connect blocks, so it runs off the calling thread.
                new ConnectThread(address).start();
            } else {
                Toast.makeText(baseContext, R.string.macFailed, Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == IntentCodes.REQUEST_ENABLE_BT.ordinal()) {
            if (resultCode != Activity.RESULT_OK) {
                Toast.makeText(baseContext, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
                baseActivity.finish();
            }
        }
    }

    /**
     * Holds the wizard weakly so queued messages don't keep it alive; a message arriving after the
     * wizard is collected is dropped.
     */
    private static class ConnectionHandler extends Handler {
        private final WeakReference<BluetoothConnectionWizard> mWizard;

        ConnectionHandler(BluetoothConnectionWizard btConnWizard) {
            mWizard = new WeakReference<>(btConnWizard);
        }

        @Override
        public void handleMessage(Message msg) {
            BluetoothConnectionWizard wizard = mWizard.get();
            if (wizard != null) {
                wizard.handleMessage(msg);
            }
        }
    }

    /**
     * msg.obj holds ConnectThread's summed error code. Only single codes match a case; a sum such
     * as 16, when both getOutputStream and getInputStream fail, falls to default and shows the
     * generic failure toast.
     */
    private void handleMessage(Message msg) {
        // Dismissed first, since every result, success or failure, ends the wait.
        if (myProgressDialog.isShowing()) {
            myProgressDialog.dismiss();
        }

        int msgInt = (Integer) msg.obj;

        switch (msgInt) {
            case ConnectThread.NO_BT_DEVICE:
                noBTtoast.show();
                connectStat = false;
                updateConnectionIndicatorState(false);
                break;
            case ConnectThread.NO_RFCOMM:
                noRFCOMtoast.show();
                connectStat = false;
                updateConnectionIndicatorState(false);
                break;
            case ConnectThread.ERROR_SOCKET:
                socketToast.show();
                connectStat = false;
                updateConnectionIndicatorState(false);
                break;
            case ConnectThread.NO_STREAM:
                noStreamToast.show();
                connectStat = false;
                updateConnectionIndicatorState(false);
                break;
            case ConnectThread.NO_ERRORS:
                connectStat = true;
                updateConnectionIndicatorState(true);
                // Reading starts only on success, once ConnectThread has set inStream.
                new ReadThread(inStream).start();
                break;
            default:
                failToast.show();
                connectStat = false;
                updateConnectionIndicatorState(false);
                break;
        }
    }

    /**
     * Same weak holding as ConnectionHandler, for lines from ReadThread.
     */
    private static class ReadThreadHandler extends Handler {
        private final WeakReference<BluetoothConnectionWizard> mWizard;

        ReadThreadHandler(BluetoothConnectionWizard btConnWizard) {
            mWizard = new WeakReference<>(btConnWizard);
        }

        @Override
        public void handleMessage(Message msg) {
            BluetoothConnectionWizard wizard = mWizard.get();
            if (wizard != null) {
                wizard.handleReadThreadMessage(msg);
            }
        }
    }

    /**
     * msg.obj is one line from ReadThread, already stripped of its line terminator, or null when
     * the read loop has ended and the link is gone.
     */
    private void handleReadThreadMessage(Message msg) {
        String receivedString = (String) msg.obj;
        if (receivedString == null) {
            // A null line means ReadThread has ended, so the link is torn down and listeners are
            // told it is disconnected.
            disconnect();
            return;
        }

        updateListenersWithReceivedData(receivedString);
    }

    /**
     * Posts each line to the main-thread handler, so listeners never run on this thread. It ends
     * at end of stream, or when disconnect closes the stream, and then posts a null line.
     */
    private class ReadThread extends Thread {
        private InputStream inputStream;

        ReadThread(InputStream inputStream) {
            this.inputStream = inputStream;
        }

        @Override
        public void run() {
            // Decodes with the platform default charset; readLine splits on \n, \r or \r\n and
            // blocks until a full line or end of stream.
            BufferedReader bReader = new BufferedReader(new InputStreamReader(inputStream));
            String readLine;
            try {
                while ((readLine = bReader.readLine()) != null) {
                    // One message per line, so lines reach listeners in arrival order on the
                    // handler's thread.
                    Message changeDataTextCommand = Message.obtain();

                    changeDataTextCommand.obj = readLine;

                    mReadThreadHandler.sendMessage(changeDataTextCommand);
                }
            } catch (IOException e) {
                // if the stream has ended this exception will be thrown on a close
            }
            mReadThreadHandler.sendMessage(Message.obtain());
        }
    }

    /**
     * Before a connection this does nothing, and write errors are swallowed, so callers get no
     * sign of failure.
     */
    void write(byte[] data) {
        if (outStream != null) {
            try {
                outStream.write(data);
            } catch (IOException ignored) {
            }
        }
    }

    void writeString(String data) {
        // Encodes with the platform default charset.
        write(data.getBytes());
    }

    /**
     * MainActivity calls this before disconnect in onDestroy so buffered bytes are pushed out
     * first.
     */
    void emptyOutStream() {
        if (outStream != null) {
            try {
                outStream.flush();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Only opens the picker; the connection starts when its result reaches processActivityResult.
     */
    void connect() {
        Intent serverIntent = new Intent(baseActivity, DeviceListActivity.class);
        baseActivity.startActivityForResult(serverIntent, IntentCodes.REQUEST_CONNECT_DEVICE.ordinal());
    }

    /**
     * Closing the input stream ends ReadThread's read loop, after which its null message calls
     * this method once more. If a close throws, connectStat and the indicator keep their previous
     * state.
     */
    void disconnect() {
        if (outStream != null) {
            try {
                outStream.close();
                inStream.close();
                connectStat = false;
                updateConnectionIndicatorState(false);
            } catch (IOException ignored) {
            }
        }
    }

    boolean getConnectionState() {
        return connectStat;
    }

    void addListener(IBluetoothSerialStream listener) {
        listeners.add(listener);
    }

    /**
     * Called from handleMessage and disconnect, so listeners hear both connection results and
     * teardown.
     */
    private void updateConnectionIndicatorState(boolean connected) {
        for (IBluetoothSerialStream listener : listeners) {
            listener.updateConnectionIndicatorState(connected);
        }
    }

    private void updateListenersWithReceivedData(String newData) {
        for (IBluetoothSerialStream listener : listeners) {
            listener.newStreamDataReceived(newData);
        }
    }

    String getConnectedDeviceName() {
        return deviceName;
    }

    /**
     * Runs getRemoteDevice, socket creation, connect and stream lookup in that order, each only if
     * the step before it succeeded, then posts errorCode to mHandler once.
     */
    private class ConnectThread extends Thread {
        // Error codes are added up into errorCode and reported to mHandler
        static final int NO_ERRORS = 0;
        /**
         * Each code is its own bit value, so the sum shows which steps failed.
         */
        static final int NO_BT_DEVICE = 1;
        static final int NO_RFCOMM = 2;
        static final int ERROR_SOCKET = 4;
        static final int NO_STREAM = 8;

        private String address;
        private int errorCode;

        ConnectThread(String address) {
            this.address = address;
            this.errorCode = NO_ERRORS;
        }

        @Override
        public void run() {
            try {
                // getRemoteDevice throws IllegalArgumentException for a malformed address, which
                // is reported as NO_BT_DEVICE.
                BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                BluetoothSocket socket = null;
                try {
                    socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    // An ongoing discovery scan slows connection attempts, so it is stopped before
                    // connect.
                    mBluetoothAdapter.cancelDiscovery();
                    try {
                        socket.connect();
                        try {
                            outStream = socket.getOutputStream();
                        } catch (IOException e) {
                            errorCode += NO_STREAM;
                        }
                        try {
                            inStream = socket.getInputStream();
                        } catch (IOException e) {
                            errorCode += NO_STREAM;
                        }
                    } catch (IOException e) {
                        errorCode += ERROR_SOCKET;
                        // A failed connect closes the socket so it isn't left open; errors from
                        // close are ignored.
                        try {
                            socket.close();
                        } catch (IOException e2) {
                        }
                    }
                } catch (IOException e) {
                    errorCode += NO_RFCOMM;
                }
            } catch (IllegalArgumentException e) {
                errorCode += NO_BT_DEVICE;
            }

            Message sendErrorCode = Message.obtain();
            // Boxed as an Integer, which handleMessage unboxes from obj.
            sendErrorCode.obj = errorCode;
            mHandler.sendMessage(sendErrorCode);
        }
    }

}
