// Plain stand-in for Facebook Login's FacebookCallback, written for this project.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
