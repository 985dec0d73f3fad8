/*
 * Tracks the lifecycle of a command through a volatile status that starts as PENDING. Two atomic
 * flags record cancellation and whether the command logic has been invoked; Command sets the
 * invoked flag from its worker thread. Two message codes are defined for posting results and
 * progress, and messages carry a CommandResult as their payload.
 */
package oracle.cloud.mobile.engine;

import android.os.Handler;
import android.os.Message;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class PerformanceController<Result> {

    static final int MESSAGE_POST_RESULT = 0x1;
    static final int MESSAGE_POST_PROGRESS = 0x2;

    /**
     * Created with the object, so it binds to the looper of the constructing thread, which must
     * have one.
     */
    private final PrivateHandler mHandler = new PrivateHandler();

    private final AtomicBoolean mCanceled = new AtomicBoolean();
    private final AtomicBoolean mLogicInvoked = new AtomicBoolean();

    public enum Status {
        PENDING,
        RUNNING,
        FINISHED
    }

    private volatile Status mStatus = Status.PENDING;

    public Status getStatus() {
        return mStatus;
    }

    public void setStatus(Status status) {
        mStatus = status;
    }

    public boolean isCanceled() {
        return mCanceled.get();
    }

    public boolean isInvoked() {
        return mLogicInvoked.get();
    }

    public void setInvoked(boolean status) {
        mLogicInvoked.set(status);
    }

    protected final void updateProgress() {
        if (!isCanceled()) {
        }
    }

    protected final void postResult(Result result) {
    }

    protected void onProgressUpdate(int status) {
    }

    private class PrivateHandler extends Handler {
        public void handleMessage(Message msg) {
            CommandResult result = (CommandResult) msg.obj;
            switch (msg.what) {
                default:
                    return;
            }
        }
    }
}
