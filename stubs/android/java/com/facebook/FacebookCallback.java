// Stand-in for the Facebook SDK's FacebookCallback, which can't run here: the real SDK needs
// Facebook's services and app on the device.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
