// Stand-in for com.tencent.tauth.UiError of the Tencent QQ Open SDK (not served by Maven):
// the error a QQ/QZone share reports.
package com.tencent.tauth;

/**
 * Keeps only errorMessage; the Tencent SDK's UiError also carries errorCode and errorDetail.
 */
public class UiError {
    public String errorMessage;

    public UiError(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
