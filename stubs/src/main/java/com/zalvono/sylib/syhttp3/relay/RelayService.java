/*
 * Stand-in for the maker's outside HTTP library (sylib syhttp3), which no registry serves. Only what
 * this project's callers use.
 */
package com.zalvono.sylib.syhttp3.relay;

import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.JobIntentService;

import com.zalvono.sylib.syhttp3.relay.utils.RelayUtil;

import java.io.IOException;

/**
 * On {@link #ACTION_UPDATE_RELAY} resolves every known QuickConnect ID again through the relay and
 * reports each old and new record to {@link #onConnectivityChanged} (the new one null when the
 * relay cannot resolve it).
 */
public abstract class RelayService extends JobIntentService {

    public static final String ACTION_UPDATE_RELAY = "com.zalvono.sylib.syhttp3.UPDATE_RELAY";

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        if (!ACTION_UPDATE_RELAY.equals(intent.getAction())) {
            return;
        }
        for (RelayRecordKey key : RelayUtil.getRecordKeys()) {
            RelayRecord oldRecord = RelayUtil.getRecord(key);
            boolean isHttps = oldRecord != null && oldRecord.getRealURL() != null
                    && "https".equals(oldRecord.getRealURL().getProtocol());
            RelayRecord newRecord = null;
            try {
                newRecord = RelayUtil.resolve(key, isHttps);
                RelayUtil.putRecord(key, newRecord);
            } catch (IOException e) {
                Log.w("RelayService", "cannot resolve " + key, e);
            }
            onConnectivityChanged(key, oldRecord, newRecord);
        }
    }

    /** Called after a QuickConnect ID was resolved again; the records may name different URLs. */
    protected abstract void onConnectivityChanged(@NonNull RelayRecordKey relayRecordKey,
                                                  @Nullable RelayRecord oldRecord,
                                                  @Nullable RelayRecord newRecord);
}
