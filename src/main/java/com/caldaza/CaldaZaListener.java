/*
 * Defines the callbacks through which the SDK reports login, payment, login-form close, errors and
 * logout to the game; every payment detail arrives as a String.
 */
package com.caldaza;

/**
 * Callbacks the game registers with CaldaZaSDK.setCaldaZaListener.
 */
public interface CaldaZaListener {
    void onLoginSuccessful(String id, String accountId, String accessToken);

    void onPaySuccessful(String userId, String orderId, String orderProduct, String orderInfo, String orderTime, String platformPrice, String gamePrice, String state, String gameRoleId, String gameAreaId, String isSandbox);

    void onLoginFormClose();

    void onError(int errorCode, String message);

    void onLogoutSucessful(String userid);
}
