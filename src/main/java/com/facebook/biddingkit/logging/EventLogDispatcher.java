/*
 * Sends the saved events to the logging URL every interval, in batches, and deletes a batch once
 * the server has answered 200.
 */
package com.facebook.biddingkit.logging;

import com.facebook.biddingkit.http.client.HttpResponse;
import com.facebook.biddingkit.http.util.HttpStatusCode;
import com.facebook.biddingkit.http.util.RequestSender;
import com.facebook.biddingkit.utils.MultiAsyncTaskExecutor;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

class EventLogDispatcher {

  private static final String TAG = "EventLogDispatcher";
  private static final int BATCH_SIZE = 50;
  private static final int TIMEOUT_MS = 10000;

  /**
   * The first run comes one interval after this call, and each later run one interval after the
   * previous run ends. The interval must be above zero, or scheduleWithFixedDelay throws.
   */
  static void startDispatcher(final LoggingConfig config) {
    MultiAsyncTaskExecutor.SCHEDULED_EXECUTOR.scheduleWithFixedDelay(new Runnable() {
      @Override
      public void run() {
        // An exception would end the schedule, so it is only logged.
        try {
          dispatch(config.getUrl());
        } catch (Exception e) {
          BkLog.e(TAG, "Failed to dispatch events", e);
        }
      }
    }, config.getIntervalMs(), config.getIntervalMs(), TimeUnit.MILLISECONDS);
  }

  /**
   * Sends at most BATCH_SIZE of the oldest events per run, so a backlog of 120 takes three runs:
   * 50, 50, then 20.
   */
  private static void dispatch(String url) throws Exception {
    Map<Long, String> events = EventLogDatabaseAdapter.readEvents(BATCH_SIZE);
    if (events.isEmpty()) {
      return;
    }
    JSONArray data = new JSONArray();
    // Ends as the highest id in the batch, because readEvents returns ids in ascending order.
    long lastId = 0;
    for (Map.Entry<Long, String> event : events.entrySet()) {
      data.put(new JSONObject(event.getValue()));
      lastId = event.getKey();
    }
    // The environment goes once per batch, not once per event, and is an empty object until
    // BiddingStaticEnvironmentData.initialize runs.
    JSONObject payload = new JSONObject()
        .put("environment", BiddingStaticEnvironmentData.getData())
        .put("events", data);
    // A null response or any status but 200 keeps the batch, so the next run sends the same events
    // again.
    HttpResponse response = RequestSender.post(url, TIMEOUT_MS, payload.toString());
    if (response != null
        && HttpStatusCode.getValue(response.getStatus()) == HttpStatusCode.SUCCESS) {
      EventLogDatabaseAdapter.deleteEventsUpTo(lastId);
      BkLog.d(TAG, "Sent " + events.size() + " events");
    }
  }
}
