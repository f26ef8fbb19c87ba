/*
 * A small AsyncTask-like base class driven by a caller-supplied Handler. execute posts
 * onPreExecute to the handler, runs doInBackground on a new thread, then posts onPostExecute, or
 * onCancelled if cancelled, with the result back to the handler. Progress published from the
 * worker is delivered through the same handler. Cancelling only sets a flag and does not stop
 * doInBackground, which has to poll isCancelled itself.
 */
package com.telnolin.android.internal.utils;

import android.os.Handler;

public abstract class IkarusAsyncTask<Params, Progress, Result>
{

    private final Handler handler;
    /**
     * Read and written only through the synchronized cancel and isCancelled, so the worker and
     * handler threads see the latest value.
     */
    private boolean isCancelled = false;

    public IkarusAsyncTask(final Handler newHandler)
    {
        assert(newHandler != null);
        handler = newHandler;
    }

    public final synchronized void cancel()
    {
        isCancelled = true;
    }

    protected final synchronized boolean isCancelled()
    {
        return isCancelled;
    }

    protected final void publishProgress(final Progress... values)
    {
        handler.post(new Runnable()
        {

            public void run()
            {
                // The flag is checked when the posted runnable runs, not when progress is
                // published, so updates still queued at cancel time are dropped.
                if(!isCancelled())
                {
                    onProgressUpdate(values);
                }
            }
        });
    }

    protected void onCancelled(final Result result)
    {
        // override if desired
    }

    protected void onPreExecute()
    {
        // override if desired
    }

    protected void onProgressUpdate(final Progress... values)
    {
        // override if desired
    }

    protected void onPostExecute(final Result result)
    {
        // override if desired
    }

    protected abstract Result doInBackground(Params... params);

    public final void execute(final Params... params)
    {
        // onPreExecute is only queued here; the worker thread starts right after, so
        // doInBackground is not ordered after onPreExecute.
        handler.post(new Runnable()
        {
            public void run()
            {
                onPreExecute();
            }
        });
        // doInBackground runs on its own thread; the result is posted back to the handler
        new Thread()
        {
            @Override
            public void run()
            {
                final Result result = doInBackground(params);
                handler.post(new Runnable()
                {
                    public void run()
                    {
                        // Cancellation is decided at delivery: a cancel after doInBackground
                        // returns but before this runs still routes the result to onCancelled.
                        if(!isCancelled())
                        {
                            onPostExecute(result);
                        }
                        else
                        {
                            onCancelled(result);
                        }
                    }
                });
            }
        }.start();
    }
}
