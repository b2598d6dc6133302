/*
 * The kit's shared thread pools: GENERAL_EXECUTOR runs auctions and notifications, and
 * SCHEDULED_EXECUTOR runs the bid requests of one auction side by side and the periodic event
 * log dispatch.
 */
package com.facebook.biddingkit.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class MultiAsyncTaskExecutor {

  private static final int SCHEDULED_POOL_SIZE = 8;

  public static final ExecutorService GENERAL_EXECUTOR = Executors.newCachedThreadPool();

  public static final ScheduledExecutorService SCHEDULED_EXECUTOR =
      Executors.newScheduledThreadPool(SCHEDULED_POOL_SIZE);
}
