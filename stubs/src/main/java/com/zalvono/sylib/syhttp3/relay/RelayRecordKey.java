/*
 * Stand-in for the maker's outside HTTP library (sylib syhttp3), which no registry serves. Only what
 * this project's callers use (plus what RelayService and RelayUtil need).
 */
package com.zalvono.sylib.syhttp3.relay;

import androidx.annotation.Nullable;

import java.util.Locale;
import java.util.Objects;

/** Names a relay record: the QuickConnect ID (server id) it was resolved for, compared without case. */
public class RelayRecordKey {

    @Nullable
    private final String serverId;

    public RelayRecordKey(@Nullable String serverId) {
        this.serverId = serverId;
    }

    @Nullable
    public String getServerId() {
        return serverId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RelayRecordKey)) {
            return false;
        }
        return Objects.equals(normalized(), ((RelayRecordKey) o).normalized());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(normalized());
    }

    private String normalized() {
        return serverId == null ? null : serverId.toLowerCase(Locale.ROOT);
    }

    @Override
    public String toString() {
        return "RelayRecordKey{" + serverId + "}";
    }
}
