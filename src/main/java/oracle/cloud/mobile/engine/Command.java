/*
 * Abstract background command that pairs a callable worker with a future task. When the worker
 * runs, it marks the shared controller as invoked and lowers its thread to background priority.
 * When the future finishes, its result, or null after cancellation, goes to a private post step.
 * An interruption is only logged. An execution failure is rethrown unchecked with its cause.
 * Subclasses must implement commnadLogic.
 */
package oracle.cloud.mobile.engine;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import oracle.cloud.mobile.logger.Logger;

public abstract class Command<Data, Result> {
    PerformanceController mController;
    private final CommandRunnable<Data, Result> mWorker;
    private final FutureTask<Result> mFuture;

    private static final String TAG = Command.class.getSimpleName();


    public void onPreExecute() {
    }

    public abstract Result commnadLogic(Data... arg);

    public Command(PerformanceController controller) {

        mController = controller;
        mWorker = new CommandRunnable<Data, Result>() {
            @Override
            public Result call() throws Exception {
                mController.setInvoked(true);
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                return null;
            }
        };
        mFuture = new FutureTask<Result>(mWorker) {
            @Override
            protected void done() {
                try {
                    postResultIfNotInvoked(get());
                } catch (InterruptedException e) {
                    Logger.error(TAG, e.getMessage());
                } catch (ExecutionException e) {
                    throw new RuntimeException("An error occured while executing doInBackground()",
                            e.getCause());
                } catch (CancellationException e) {
                    postResultIfNotInvoked(null);
                }
            }
        };
    }

    public PerformanceController getController() {
        return mController;
    }

    private void postResultIfNotInvoked(Result result) {

    }

    /**
     * Worker base that also carries the command's argument array.
     */
    abstract static class CommandRunnable<Data, Result> implements Callable<Result> {
        Data[] mData;
    }
}
