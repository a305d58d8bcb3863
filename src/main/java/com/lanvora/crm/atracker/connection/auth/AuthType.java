package com.lanvora.crm.atracker.connection.auth;

public enum AuthType {
    UNDEFINED,
    AD,
    Passport,
    SPLA,
    WLID,
    @Deprecated Office365,
    NTLM,
    ADFS,
    OAUTH2;

    public String getCrmAuthenticationType() {
        // UNDEFINED gives "-1", AD gives "0" and OAUTH2 gives "7"; reordering or inserting
        // constants changes these values.
        return String.valueOf(this.ordinal() - 1); // CRM authentication type values are one below the ordinal
    }

    public boolean isCrm2013() {
        return this == Office365 || this == NTLM || this == ADFS || this == Passport;
    }
}
