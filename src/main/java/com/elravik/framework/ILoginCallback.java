/*
 * Passed to GoogleWrapper.userLogin; each method receives a code and a message.
 */
package com.elravik.framework;

/**
 * The outcome of a user login.
 */
public interface ILoginCallback {
    public void onSuccessed(int code, String msg);
    public void onFailed(int code, String msg);
}
