/*
 * Stand-in for the maker's outside web-API library (sylib syapi), which no registry serves. Only what
 * this project's callers use.
 */
package com.zalvono.sylib.syapi.webapi.vos.response;

import com.google.gson.annotations.SerializedName;

/** The sign-in answer's parts. */
public class LoginResponseVo {

    /** The session a sign-in gives: its id, the trusted-device id and the portal-port flag. */
    public static class SidVo {
        @SerializedName("sid")
        private String sid;
        @SerializedName("did")
        private String did;
        @SerializedName("is_portal_port")
        private boolean isPortalPort;

        public SidVo() {
        }

        public SidVo(String sid, String did, boolean isPortalPort) {
            this.sid = sid;
            this.did = did;
            this.isPortalPort = isPortalPort;
        }

        public String getSid() {
            return sid;
        }

        public String getDid() {
            return did;
        }

        public boolean isPortalPort() {
            return isPortalPort;
        }
    }
}
