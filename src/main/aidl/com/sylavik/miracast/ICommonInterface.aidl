package com.sylavik.miracast;

import com.sylavik.miracast.ICallBack;

// Binder a casting service returns from onBind; the player activity registers its callback here.
interface ICommonInterface {
    void registerCallback(ICallBack iCallBack);
}
