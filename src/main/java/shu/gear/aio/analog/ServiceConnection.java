package shu.gear.aio.analog;

import com.samsung.android.sdk.accessory.SASocket;

import common.core.util.AppLog;

import java.io.IOException;
import java.util.List;

/**
 * The type ServiceConnection.
 */
public class ServiceConnection extends SASocket {
    /**
     * The Instance.
     */
    static ServiceConnection Instance;
    /**
     * This holds the channel of the last received message, and replies are sent back on it. It
     * stays 0 until data arrives.
     */
    private int mChannelId;
    private OnReceiveDataListener mOnReceiveDataListener = null;
    private OnDisconnectListener mOnDisconnectListener = null;

    /**
     * Instantiates a new Service connection.
     */
    public ServiceConnection() {
        super(ServiceConnection.class.getName());

        AppLog.log("ServiceConnection()");
    }


    /**
     * The listener is told first. Then this connection is closed, and the shared Instance is
     * cleared when it is this connection, so later onReceive calls return early.
     */
    private void dispose() {
        AppLog.log("Connection.dispose()");
        if (mOnDisconnectListener != null) {
            mOnDisconnectListener.onDisconnect();
        }

        close();
        if (Instance == this) {
            Instance = null;
        }
    }

    /**
     * Called when the data transfer has some errors.
     */
    @Override
    public void onError(int channelId, String errorMessage, int error) {
        AppLog.error("Connection.onError: channel = " + channelId + ", error = " + AppLog.codeToString(error) + ", message = '" +
                errorMessage + "'");
    }

    /**
     * Called when the data is received at the socket.
     *
     * @param channelId the channel id
     * @param data      the data
     */
    @Override
    public void onReceive(int channelId, byte[] data) {
        AppLog.log("Connection.onReceive: channel = " + channelId);

        // Data is dropped while no connection is stored, for example after dispose().
        if (Instance == null) {
            return;
        }

        if (mOnReceiveDataListener != null) {
            // The channel is remembered here so that sendMessage and sendMessages answer on it.
            mChannelId = channelId;
            mOnReceiveDataListener.onReceiveData(channelId, data);
        }
    }

    @Override
    protected void onServiceConnectionLost(int reason) {
        AppLog.log("Connection.onServiceConnectionLost: reason = " + AppLog.codeToString(reason));

        dispose();
    }

    /**
     * Send a message.
     */
    void sendMessage(String message) {
        AppLog.log("Connection.sendMessage: " + message);
        try {
            // getBytes() uses the platform default charset. The receiving side decodes with new
            // String(data) the same way.
            byte[] data = message.getBytes();
            // While disconnected, the message is dropped without an error.
            if (this.isConnected()) {
                this.send(mChannelId, data);
            }
        } catch (IOException e) {
            AppLog.logException("Instance.send(...) Exception", e);
            e.printStackTrace();
        }
    }

    /**
     * Send messages.
     */
    void sendMessages(List<String> messages) {
        AppLog.log("Connection.sendMessages(...)");
        try {
            // The first IOException ends the loop, so the remaining messages are not sent.
            for (String message : messages) {
                AppLog.log("Instance.send: " + message);
                byte[] data = message.getBytes();
                if (this.isConnected()) {
                    this.send(mChannelId, data);
                }
            }
        } catch (IOException e) {
            AppLog.logException("Instance.send(...) Exception", e);
            e.printStackTrace();
        }
    }

    /**
     * Sets a listener for the message sent in this socket
     *
     * @param listener the listener
     */
    void setOnReceiveDataListener(ServiceConnection.OnReceiveDataListener listener) {
        mOnReceiveDataListener = listener;
    }

    /**
     * Sets on disconnect listener.
     *
     * @param listener the listener
     */
    void setOnDisconnectListener(ServiceConnection.OnDisconnectListener listener) {
        mOnDisconnectListener = listener;
    }

    /**
     * On receive listener data. Interface of onReceiveListener
     */
    public interface OnReceiveDataListener {
        /**
         * On receive data.
         *
         * @param channelId the channel id
         * @param data      the data
         */
        void onReceiveData(int channelId, byte[] data);
    }

    /**
     * On disconnect listener. Interface of onDisconnectListener
     */
    public interface OnDisconnectListener {
        /**
         * On disconnect.
         */
        void onDisconnect();
    }
}
