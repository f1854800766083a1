// Stand-in for Umeng push's message (the Umeng push SDK is not served on any registry reachable here).
package com.umeng.message.entity;

public class UMessage {
    public String url = "";
}
