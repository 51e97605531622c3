/*
 * Finds MAR services on the local network with Android's NsdManager (DNS-SD) and reports each
 * resolved host address and port through MarFinderCallback. discoverServices stops any discovery
 * this object already started, then registers a fresh DiscoveryListener. A found service whose
 * type matches exactly and whose name contains SERVICE_NAME is resolved with its own
 * ResolveListener, and a successful resolve hands the address to the callback. Below API 16 the
 * constructor leaves the fields null and both public methods do nothing.
 */
package com.bralalia.android.app;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.util.Log;

@TargetApi(16)
public class MarFinder {

    /**
     * Called once per successful resolve, so a unit that is found again is reported again.
     */
    public interface MarFinderCallback {
        void onMarFound(String ipAddress, int port);
    }

    private static final String SERVICE_TYPE = "_bralalia-http._tcp.";
    private static final String SERVICE_NAME = "BralaLia";
    private static final String TAG = "MarFinder";

    private NsdManager mNsdManager;
    private MarFinderCallback mMarFinderCallback;
    private NsdManager.DiscoveryListener mDiscoveryListener;

    /**
     * The callback may be null, in which case resolved services are only logged.
     */
    public MarFinder(Context context, MarFinderCallback callback) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mMarFinderCallback = callback;
            mNsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        }
    }

    private void initializeDiscoveryListener() {

        mDiscoveryListener = new NsdManager.DiscoveryListener() {

            @Override
            public void onDiscoveryStarted(String regType) {
                Log.d(TAG, "Service discovery started");
            }

            @Override
            public void onServiceFound(NsdServiceInfo service) {
                Log.d(TAG, "Service discovery success: " + service);

                // The type is compared exactly, trailing dot included, against SERVICE_TYPE.
                if (!service.getServiceType().equals(SERVICE_TYPE)) {
                    Log.d(TAG, "Unknown Service Type: " + service.getServiceType());
                } else if (service.getServiceName().contains(SERVICE_NAME)){
                    // Each found service gets a new resolve listener instead of sharing one.
                    mNsdManager.resolveService(service, createResolveListener());
                }
            }

            @Override
            public void onServiceLost(NsdServiceInfo service) {
                Log.d(TAG, "service lost: " + service);
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                Log.d(TAG, "Discovery stopped: " + serviceType);
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                Log.d(TAG, "Discovery failed: Error code:" + errorCode);
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                Log.d(TAG, "Discovery failed: Error code:" + errorCode);
            }
        };
    }

    private NsdManager.ResolveListener createResolveListener() {

        return new NsdManager.ResolveListener() {

            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Log.d(TAG, "Resolve failed: " + errorCode);
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {

                // Takes the host's textual IP form, which becomes the address later used to build
                // request URLs.
                String ipAddress = serviceInfo.getHost().getHostAddress();
                int port = serviceInfo.getPort();
                Log.d(TAG, "MAR = " + ipAddress + ":" + port);
                if(mMarFinderCallback != null) {
                    mMarFinderCallback.onMarFound(ipAddress, port);
                }
            }
        };
    }

    public void discoverServices() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Stopping first unregisters the previous listener, so repeated calls restart
            // discovery instead of stacking listeners.
            stopDiscovery();
            initializeDiscoveryListener();
            mNsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);
        }
    }

    public void stopDiscovery() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (mDiscoveryListener != null) {
                mNsdManager.stopServiceDiscovery(mDiscoveryListener);
                // Clearing the field makes further stopDiscovery calls do nothing until discovery
                // starts again.
                mDiscoveryListener = null;
            }
        }
    }
}
