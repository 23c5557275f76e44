package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for Google Play's in-app billing service interface (version 3), in Java form with the
 * calls the app makes. Only a service in this process (StoreService) stands behind it.
 */
public interface IInAppBillingService extends IInterface {
    public static abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Only a binder in this process is found; a remote binder gives null here, where the
         * AIDL-generated Stub wraps it in a proxy.
         */
        public static IInAppBillingService asInterface(IBinder obj) {
            return obj == null ? null : (IInAppBillingService) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) throws RemoteException;

    public Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) throws RemoteException;

    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;
}
