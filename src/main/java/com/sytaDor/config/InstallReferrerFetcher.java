/*
 * Collects the advertising ID and the install referrer in parallel as soon as it is constructed,
 * then saves both to AppPreferences and fires the callback. The advertising ID is read on a
 * background thread and posted to the main thread. The referrer comes from the Install Referrer
 * service listener. PendingReferrer holds whichever value arrives first and delivers once both are
 * non-null, so the order of arrival does not matter.
 */
package com.sytaDor.config;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.sytaDor.Utils;
import com.sytaDor.AppPreferences;

public class InstallReferrerFetcher {
    private Context context;
    private AppPreferences prefs;
    private Handler handler = new Handler(Looper.getMainLooper());
    private InstallReferrerClient client;

    private PendingReferrer pending;
    private ReferrerCallback callback;
    private InstallReferrerStateListener listener = new InstallReferrerStateListener() {
        @Override
        public void onInstallReferrerSetupFinished(int responseCode) {
            // Falls back to an empty string on any error, so setReferrer always receives a non-null
            // value and delivery can finish.
            String referrer = "";
            try {
                ReferrerDetails details = client.getInstallReferrer();
                if (details != null) {
                    String v = details.getInstallReferrer();
                    if (v != null) {
                        referrer = v;
                    }
                }
            } catch (Throwable e) {
            }
            // The connection is closed once the single referrer read is done.
            client.endConnection();
            pending.setReferrer(referrer);
        }

        @Override
        public void onInstallReferrerServiceDisconnected() {
        }
    };

    public InstallReferrerFetcher(Context context, AppPreferences prefs, ReferrerCallback callback) {
        this.context = context;
        this.callback = callback;
        this.prefs = prefs;
        this.pending = new PendingReferrer(this);

        fetchAdvertisingId();
        connectReferrerClient();
    }

    private void fetchAdvertisingId() {
        try {
            // getAdvertisingIdInfo must not run on the main thread, so the lookup gets its own
            // thread.
            Thread advertisingFetchThread = new Thread() {
                @Override
                public void run() {
                    String adId = getAdvertisingId();
                    // A failed lookup becomes an empty string, because PendingReferrer treats null
                    // as not yet arrived and would never deliver.
                    if (adId == null) {
                        adId = "";
                    }
                    postAdvertisingId(adId);
                }
            };
            advertisingFetchThread.start();
        } catch (Exception e) {/*ignore*/}
    }

    private void connectReferrerClient() {
        this.client = InstallReferrerClient.newBuilder(context).build();
        this.client.startConnection(listener);
    }

    private String getAdvertisingId() {
        try {
            return AdvertisingIdClient.getAdvertisingIdInfo(this.context).getId();
        } catch (Exception e) {
        }
        return null;
    }

    private void deliverAdvertisingId(String adId) {
        pending.setAdvertisingId(adId);
    }

    private void postAdvertisingId(String adId) {
        // Posting to the main-looper handler hands the ID to PendingReferrer on the main thread.
        handler.post(() -> deliverAdvertisingId(adId));
    }

    private void saveAndNotify(String advertisingId, String referrer) {
        // The referrer is stored Base64-encoded through Utils, and the advertising ID is stored as
        // it is.
        prefs.setReferrer(Utils.encodeBase64(referrer));
        prefs.setGaid(advertisingId);
        if (callback != null) {
            callback.onComplete();
        }
    }


    /**
     * Join point for the two asynchronous results: each setter stores its value and tries
     * delivery, which happens only when neither field is null. Example: the ID arrives first, and
     * tryDeliver stops at the null referrer. The referrer's setter then finds both values set and
     * calls saveAndNotify.
     */
    static class PendingReferrer {
        private InstallReferrerFetcher owner;
        private String advertisingId;
        private String referrer;

        PendingReferrer(InstallReferrerFetcher owner) {
            this.owner = owner;
        }

        void setAdvertisingId(String advertisingId) {
            this.advertisingId = advertisingId;
            tryDeliver();
        }

        void setReferrer(String referrer) {
            this.referrer = referrer;
            tryDeliver();
        }

        void tryDeliver() {
            String advertisingId = this.advertisingId;
            if (advertisingId == null) {
                return;
            }
            String referrer = this.referrer;
            if (referrer == null) {
                return;
            }
            owner.saveAndNotify(advertisingId, referrer);
        }
    }

    public interface ReferrerCallback {
        void onComplete();
    }
}
