/*
 * Retrofit callback base that re-sends a call after a socket timeout, with up to three extra
 * attempts, and records whether a retry is under way. Subclasses must supply onResponse, and after
 * a failure they can read isRetrying to tell whether a new attempt is still pending.
 */
package api;

import android.app.ProgressDialog;

import com.brirotro.skipsschool.R;

import retrofit2.Call;
import retrofit2.Callback;

import java.net.SocketTimeoutException;

public abstract class ApiCallback<T> implements Callback<T> {

    /**
     * Counts retries across every clone, because each clone is enqueued with this same callback.
     * It is never reset, so once three timeouts have been retried, a later timeout on this
     * instance is not retried.
     */
    private int retryCount = 0;
    private boolean retrying = false;
    private ProgressDialog progressDialog;

    public ApiCallback(ProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        // Retry timed out calls up to three times
        if (t instanceof SocketTimeoutException) {
            // The post-increment compares the old count: 0, 1 and 2 pass, so a fourth timeout sees
            // 3, fails the test and sets retrying to false.
            if (retryCount++ < 3) {
                // A Retrofit call that has already run cannot be enqueued again, so a clone is
                // sent instead.
                call.clone().enqueue(this);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.setMessage(progressDialog.getContext().getString(R.string.please_long_wait));
                }
                retrying = true;
            } else {
                retrying = false;
            }
        } else {
            retrying = false;
        }
    }

    protected boolean isRetrying() {
        return retrying;
    }
}
