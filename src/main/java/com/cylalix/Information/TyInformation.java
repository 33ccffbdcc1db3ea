/*
 * Supplies the fixed owner and version text through two static getters.
 */
package com.cylalix.Information;

public class TyInformation {
    public static final String GetOwner() {
        return "示例软件集团";
    }

    public static final String GetVersion() {
        return "产品本版：V1.0  产品编号：00010000";
    }
}
