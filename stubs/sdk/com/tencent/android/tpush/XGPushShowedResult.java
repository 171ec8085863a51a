// Stand-in for the Tencent XG push SDK's XGPushShowedResult: only used as a callback parameter type.
package com.tencent.android.tpush;

public class XGPushShowedResult {
}
