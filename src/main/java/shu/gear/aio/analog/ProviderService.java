/*
 * Accessory SDK provider agent for the watch connection. The constructor loads and refreshes
 * preferences, creates a ClientDataProcessor and initializes the SDK. An accepted connection
 * request stores the peer's profile version and accessory product id. A successful connection
 * response publishes the socket as ServiceConnection.Instance and sets its listeners, so received
 * bytes reach processData. Connection result 1280 waits a second and retries, and error code 2049
 * re-initializes the SDK.
 */
package shu.gear.aio.analog;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SA;
import com.samsung.android.sdk.accessory.SAAgentV2;
import com.samsung.android.sdk.accessory.SAAuthenticationToken;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;

import common.core.util.AppLog;
import common.core.util.PrefStore;

/**
 * Accessory provider agent: accepts connections from the watch and hands the received data to the
 * data processor.
 */
public class ProviderService extends SAAgentV2 {
    /**
     * Socket class passed to the SDK, which creates the connection objects from it.
     */
    private static final Class<ServiceConnection> SASOCKET_CLASS = ServiceConnection.class;
    private DataProcessor mDataProcessor;
    /**
     * Bound to the looper of the thread that built the service; toasts are posted through it.
     */
    private Handler mHandler = new Handler();
    private Context context;
    /**
     * Opened in the constructor and closed once the first accepted peer is saved; reopened
     * whenever it is null.
     */
    private PrefStore prefStore;


    /**
     * Passes data received on the connection to the data processor.
     */
    private ServiceConnection.OnReceiveDataListener onReceiveDataListener = (channelId, data) -> onReceiveData(channelId, data);

    /**
     * Logs the disconnection.
     */
    private ServiceConnection.OnDisconnectListener onDisconnectListener = () -> AppLog.log("Connection.onDisconnect()");

    /**
     * Instantiates a new Provider service.
     *
     * @param context the context
     */
    public ProviderService(Context context) {
        super("aioAnalog", context, SASOCKET_CLASS);
        AppLog.log("ProviderService()");
        this.context = context;
        prefStore = PrefStore.obtain(context);
        prefStore.load();
        prefStore.refresh();
        // The processor gets the same context, so its billing check runs once per service
        // creation.
        mDataProcessor = new ClientDataProcessor(context);
        initAccessory();
    }

    private void initAccessory() {
        AppLog.log("Provider.initAccessory()");
        SA accessory = new SA();
        try {
            // Failures are logged and recorded but not rethrown, so the agent is still
            // constructed.
            accessory.initialize(context);
        } catch (SsdkUnsupportedException e) {
            // try to handle SsdkUnsupportedException
            AppLog.log("Provider.initAccessory() ERROR: " + e.getMessage());
            AppLog.recordException(e);
            // Its return value is ignored; the call only logs the type of failure.
            processUnsupportedException(e);
        } catch (Exception e1) {
            AppLog.log("Provider.initAccessory() ERROR1: " + e1.getMessage());
            AppLog.recordException(e1);
        }
    }

    private void onReceiveData(int id, byte[] data) {
        // The channel id is dropped; the socket keeps the channel it last received on for replies.
        mDataProcessor.processData(data);
    }

    private void displayToast(CharSequence sequence) {
        Toast.makeText(context, sequence, Toast.LENGTH_SHORT).show();
    }

    /**
     * Logs why the Accessory SDK is unavailable.
     *
     * @param e the exception thrown on initialization
     * @return false when an update is only recommended, true otherwise
     */
    private boolean processUnsupportedException(SsdkUnsupportedException e) {
        AppLog.error("Provider.processUnsupportedException(...)");
        int errType = e.getType();
        if (errType == SsdkUnsupportedException.VENDOR_NOT_SUPPORTED
                || errType == SsdkUnsupportedException.DEVICE_NOT_SUPPORTED) {
            // Your application should work smoothly without Accessory SDK.
        } else if (errType == SsdkUnsupportedException.LIBRARY_NOT_INSTALLED) {
            AppLog.error("You need to install Samsung Accessory SDK to use this application.");
        } else if (errType == SsdkUnsupportedException.LIBRARY_UPDATE_IS_REQUIRED) {
            AppLog.error("You need to update Samsung Accessory SDK to use this application.");
        } else if (errType == SsdkUnsupportedException.LIBRARY_UPDATE_IS_RECOMMENDED) {
            AppLog.error("We recommend that you update your Samsung Accessory SDK before using this application.");
            // Only a recommended update returns false.
            return false;
        }
        // Unsupported vendor or device, missing or outdated library, and any other type all return
        // true.
        return true;
    }

    private void displayToastResource(int resourceId) {
        Toast.makeText(context, resourceId, Toast.LENGTH_SHORT).show();
    }

    private void showToast(CharSequence text) {
        // Posting lets callers on any thread show a toast on the handler's thread.
        mHandler.post(() -> displayToast(text));
    }

    @Override
    protected void onAuthenticationResponse(SAPeerAgent peerAgent, SAAuthenticationToken authToken, int error) {
        AppLog.log("Provider.onAuthenticationResponse: error = " + AppLog.codeToString(error));
    }

    @Override
    protected void onError(SAPeerAgent peerAgent, String errorMessage, int errorCode) {
        AppLog.error("Provider.onError: error = " + AppLog.codeToString(errorCode) + ", message = '" + errorMessage +
                "'");
        super.onError(peerAgent, errorMessage, errorCode);
        // Error code 2049 triggers a fresh SDK initialization after the superclass has handled the
        // error.
        if (errorCode == 2049) {
            initAccessory();
        }
    }

    @Override
    protected void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result) {
        AppLog.log("Provider.onFindPeerAgentsResponse: result = " + AppLog.codeToString(result));

        // Result 0 with a peer list requests a connection to every peer found; other results are
        // only logged.
        if ((result == 0) && (peerAgents != null)) {
            for (SAPeerAgent peerAgent : peerAgents) {
                requestServiceConnection(peerAgent);
            }
        }
    }

    @Override
    protected void onServiceConnectionRequested(SAPeerAgent peerAgent) {
        AppLog.log("Provider.onServiceConnectionRequested: PeerAgent - " + (peerAgent == null ? "null" :
                "connection accepted"));

        if (peerAgent != null) {
            // The request is accepted first; then the peer details are saved and committed, and
            // the store is closed, so each later request reopens it.
            acceptServiceConnectionRequest(peerAgent);
            if (prefStore == null) {
                prefStore = PrefStore.obtain(context);
            }
            prefStore.savePeer(peerAgent.getProfileVersion(), peerAgent.getAccessory().getProductId());
            prefStore.commit();
            prefStore.close();
            prefStore = null;
        }
    }

    @Override
    protected void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result) {
        AppLog.log("Provider.onServiceConnectionResponse: result = " + AppLog.codeToString(result));
        if (result == 0) {
            if (socket != null) {
                // Replaces any earlier connection as the shared instance that ClientDataProcessor
                // replies through.
                ServiceConnection.Instance = (ServiceConnection) socket;
                ServiceConnection.Instance.setOnReceiveDataListener(onReceiveDataListener);
                ServiceConnection.Instance.setOnDisconnectListener(onDisconnectListener);
            }
        } else if (result == 1280) {
            // Wait a second and request the connection again.
            try {
                // wait needs this object's monitor; it blocks the callback thread for up to one
                // second.
                synchronized (this) {
                    wait(1000);
                }
            } catch (InterruptedException e) {
                AppLog.recordException(e);
                e.printStackTrace();
            }
            // Retried even after an interrupted wait; each further 1280 result repeats the wait
            // and retry.
            requestServiceConnection(peerAgent);
        }
    }

    private void showToast(int resourceId) {
        mHandler.post(() -> displayToastResource(resourceId));
    }
}
