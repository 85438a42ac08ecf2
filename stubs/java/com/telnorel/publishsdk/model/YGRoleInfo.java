package com.telnorel.publishsdk.model;

/** Stand-in for the publisher framework's role model (outside code). */
public class YGRoleInfo {
    public long balance;
    public int roleLevel;
    public int roleVipLevel;
    public String partyName;
    public String roleName;
    public String roleId;
    public String zoneId;
    public String zoneName;

    public long getBalance() {
        return balance;
    }

    public int getRoleLevel() {
        return roleLevel;
    }

    public int getRoleVipLevel() {
        return roleVipLevel;
    }

    public String getPartyName() {
        return partyName;
    }

    public String getRoleName() {
        return roleName;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getZoneId() {
        return zoneId;
    }

    public String getZoneName() {
        return zoneName;
    }
}
