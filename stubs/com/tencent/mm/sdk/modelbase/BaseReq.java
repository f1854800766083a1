// Stand-in for the WeChat SDK's request base (the SDK in this package is not served on any registry reachable here).
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
}
