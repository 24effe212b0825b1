/*
 * Gson target for the user check answer. isAuth reads false when absent, and toString prints null
 * when data itself is missing.
 */
package com.caldaza.model;

/**
 * Answer of /plf/users/check: {"data": {"isAuth": true|false}}.
 */
public class ForceLogoutResponse {
    private Data data;

    public Data getData() {
        return data;
    }

    @Override
    public String toString() {
        return "ForceLogoutResponse{isAuth=" + (data == null ? null : data.isAuth) + "}";
    }

    public static class Data {
        private boolean isAuth;

        public boolean isIsAuth() {
            return isAuth;
        }
    }
}
