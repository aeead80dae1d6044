package com.samsung.android.sdk.accessory;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Samsung Accessory SDK's peer agent (not served here): the watch. It connects to
 * the agent that the app registers, as the accessory framework does, sends messages, keeps the ones
 * it receives and can drop the link.
 */
public class SAPeerAgent {
    private final String profileVersion;
    private final Accessory accessory;
    private final List<String> received = new ArrayList<>();
    private SASocket socket;

    /**
     * In the SDK the framework hands peer agents to the app; here the caller builds them from a
     * product id and profile version.
     */
    public SAPeerAgent(String productId, String profileVersion) {
        this.accessory = new Accessory(productId);
        this.profileVersion = profileVersion;
    }

    public String getProfileVersion() {
        return profileVersion;
    }

    public Accessory getAccessory() {
        return accessory;
    }

    /**
     * The watch connects: reads the app's registration (the manifest's meta-data
     * "AccessoryServicesLocation" names its XML), creates the provider agent it names with the
     * application context and asks it for the connection.
     */
    public SAAgentV2 connect(Context context) throws Exception {
        ApplicationInfo info = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        String location = info.metaData.getString("AccessoryServicesLocation");
        String name = location.substring(location.lastIndexOf('/') + 1).replace(".xml", "");
        XmlResourceParser parser = context.getResources()
                .getXml(context.getResources().getIdentifier(name, "xml", context.getPackageName()));
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if ("serviceProfile".equals(parser.getName()) && "provider".equals(parser.getAttributeValue(null, "role"))) {
                SAAgentV2 agent = (SAAgentV2) Class.forName(parser.getAttributeValue(null, "serviceImpl"))
                        .getConstructor(Context.class).newInstance(context.getApplicationContext());
                agent.onServiceConnectionRequested(this);
                return agent;
            }
        }
        throw new IllegalStateException("No provider service registered in " + location);
    }

    public void send(int channelId, String message) {
        socket.onReceive(channelId, message.getBytes());
    }

    public List<String> getReceived() {
        return received;
    }

    public void disconnect(int reason) {
        socket.lose(reason);
    }

    void join(SASocket socket) {
        this.socket = socket;
    }

    void receive(byte[] data) {
        received.add(new String(data));
    }

    public static class Accessory {
        private final String productId;

        Accessory(String productId) {
            this.productId = productId;
        }

        public String getProductId() {
            return productId;
        }
    }
}
