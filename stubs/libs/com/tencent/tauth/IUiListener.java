// Stand-in for com.tencent.tauth.IUiListener of the Tencent QQ Open SDK (not served by Maven):
// the result callback of a QQ/QZone share, as the app calls it.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
