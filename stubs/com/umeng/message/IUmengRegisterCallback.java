// Stand-in for Umeng push's register callback (the Umeng push SDK is not served on any registry reachable here).
package com.umeng.message;

public interface IUmengRegisterCallback {
    void onSuccess(String deviceToken);

    void onFailure(String s, String s1);
}
