package oracle.cloud.mobile.utils;

/**
 * Class that handles results for asynchronous requests
 */
public abstract class McsCallback {
    /**
     * 
     * Callback function that receives a McsError or McsResult object.
     *
     * @param error McsError object.
     * @param result McsResult object.
     */
    public void onResult(McsError error, McsResult result) {

    }
}
