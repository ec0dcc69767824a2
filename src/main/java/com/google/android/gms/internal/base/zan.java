/*
 * Builds activity PendingIntents by handing the caller's arguments unchanged to
 * PendingIntent.getActivity.
 */
package com.google.android.gms.internal.base;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public final class zan {
  private static volatile boolean initialized = false;

  /** Same value as PendingIntent.FLAG_MUTABLE. */
  public static final int zaa = 1 << 25;

  /**
   * Flags pass through as given; OR in zaa to get a mutable PendingIntent.
   */
  public static PendingIntent zaa(
      Context context, int requestCode, Intent intent, int flags) {
    return PendingIntent.getActivity(context, requestCode, intent, flags);
  }
}
