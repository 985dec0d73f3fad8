/*
 * Callback reporting only whether a custom code request succeeded.
 */
package oracle.cloud.mobile.customcode;

public interface SimpleCustomCodeClientCallBack {
    void requestCompleted(CustomCodeRequestStatus status);
}
