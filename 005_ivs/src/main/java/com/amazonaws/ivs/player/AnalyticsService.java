/*
 * Sends analytics event batches that were scheduled as jobs, each job's extras carrying a "url"
 * and an "events" string. onStartJob starts a thread that runs send. send builds a form-encoded
 * POST whose "data" field is the Base64 of the events and executes it through a shared static
 * HttpClient. The response and error callbacks both finish the job without asking for a
 * reschedule. The static client starts as a do-nothing placeholder, so prepare must run before a
 * job for any request to go out.
 */
package com.amazonaws.ivs.player;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.os.BaseBundle;
import android.text.TextUtils;
import android.util.Base64;

import com.amazonaws.ivs.broadcast.net.HttpClient;
import com.amazonaws.ivs.broadcast.net.HttpClientFactory;
import com.amazonaws.ivs.broadcast.net.Method;
import com.amazonaws.ivs.broadcast.net.Request;
import com.amazonaws.ivs.broadcast.net.Response;
import com.amazonaws.ivs.broadcast.net.ResponseCallback;

import java.nio.ByteBuffer;

public class AnalyticsService extends JobService {
    private static HttpClient httpClient = new NoopHttpClient();

    /**
     * Replaces the placeholder client with a real one created for the given context.
     */
    static void prepare(Context context) {
        // Only the placeholder, or null, is replaced, so repeated prepare calls keep the first
        // real client.
        if (httpClient == null || httpClient instanceof NoopHttpClient) {
            httpClient = HttpClientFactory.create(context);
        }
    }

    private Request formatRequest(String url, String payload) {
        Request httpRequest = new Request(url, Method.POST);
        httpRequest.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

        // Send the payload Base64-encoded as the "data" form field
        byte[] encoded = Base64.encode(payload.getBytes(), Base64.DEFAULT);
        byte[] contentKey = "data=".getBytes();
        // The buffer is sized exactly to the "data=" prefix plus the encoded bytes, e.g. 5 + 12 =
        // 17 for a 12-byte encoding.
        ByteBuffer requestContent = ByteBuffer.allocateDirect(contentKey.length + encoded.length);
        requestContent.put(contentKey).put(encoded);
        // put leaves the position at the end, so rewind moves it back to zero so that the client
        // reads the content from the start.
        requestContent.rewind();
        httpRequest.setContent(requestContent);

        return httpRequest;
    }

    private void send(final JobParameters params) {
        BaseBundle extras = params.getExtras();
        String url = extras.getString("url");
        String events = extras.getString("events");
        // If either extra is missing or empty, nothing is sent and the job ends at once.
        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(events)) {
            Logging.d("Analytics: Sending " + events);
            httpClient.execute(formatRequest(url, events), new ResponseCallback() {
                @Override
                public void onResponse(Response response) {
                    // Let the system know we've finished processing, without rescheduling
                    jobFinished(params, false);
                }

                @Override
                public void onError(Exception exception) {
                    Logging.w("Analytics: Error sending HTTP request", exception);
                    jobFinished(params, false);
                }
            });
        } else {
            jobFinished(params, false);
        }
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        new Thread("SendAnalytics") {
            @Override
            public void run() {
                send(params);
            }
        }.start();
        // Returning true tells the system the work goes on in another thread and the job stays
        // active until jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Don't reschedule this job
        return false;
    }

    /**
     * Placeholder client whose execute never calls back.
     */
    private static class NoopHttpClient implements HttpClient {
        @Override
        public void execute(Request request, ResponseCallback callback) {
            // Do nothing
        }

        @Override
        public void release() {
            // Do nothing
        }
    }
}
