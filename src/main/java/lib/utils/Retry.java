/*
 * Runs a callable on a background thread up to a set number of times, sleeping between attempts.
 * The returned Task resolves true as soon as one attempt completes without throwing, and false if
 * every attempt throws.
 */
package lib.utils;

import bolts.Task;
import bolts.TaskCompletionSource;

import java.util.concurrent.Callable;

public class Retry
{
    public static Task<Boolean> start(Callable callable, int retries, int intervalMs)
    {
        TaskCompletionSource taskCompletionSource = new TaskCompletionSource();

        Task.callInBackground(new Callable()
        {
            @Override
            public Object call() throws Exception
            {
                // The loop counts down from retries, so retries of 3 allows at most three
                // attempts. Zero or a negative value allows none and resolves false.
                for (int i = retries; --i >= 0;)
                {
                    // After a success, the next pass stops here, so the first success ends the
                    // loop, but only after that attempt's sleep.
                    if (taskCompletionSource.getTask().isCompleted())
                        break;

                    try
                    {
                        callable.call();
                        taskCompletionSource.setResult(true);
                    }
                    catch (Exception ex)
                    {
                    }

                    // The sleep also follows the last attempt, which delays a false result by one
                    // interval.
                    Thread.sleep(intervalMs);
                }

                if (!taskCompletionSource.getTask().isCompleted())
                    taskCompletionSource.setResult(false);
               return null;
            }
        });

        return taskCompletionSource.getTask();
    }
}
