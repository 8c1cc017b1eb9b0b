/*
 * Static pass-through helpers that build a NotificationChannel and run the runtime permission
 * check and request for three activity types, each overload forwarding straight to that activity's
 * own checkSelfPermission or requestPermissions. Callers such as MainActivity check the platform
 * version themselves before calling; the class holds no state.
 */
package com.lanlevik.esgps;

import android.app.NotificationChannel;

public final class ApiCompat {
  public static NotificationChannel createNotificationChannel(String id, CharSequence name,
      int importance) {
    return new NotificationChannel(id, name, importance);
  }
  public static int checkPermission(MainActivity activity, String permission) {
      return activity.checkSelfPermission(permission);
  }
  public static void requestPermissions(MainActivity activity, String[] permissions, int requestCode) {
      activity.requestPermissions(permissions, requestCode);
  }
  public static int checkPermission(MartixActivity activity, String permission) {
      return activity.checkSelfPermission(permission);
  }
  public static void requestPermissions(MartixActivity activity, String[] permissions, int requestCode) {
      activity.requestPermissions(permissions, requestCode);
  }
  public static int checkPermission(WakeUpActivity activity, String permission) {
      return activity.checkSelfPermission(permission);
  }
  public static void requestPermissions(WakeUpActivity activity, String[] permissions, int requestCode) {
      activity.requestPermissions(permissions, requestCode);
  }
  /**
   * The private constructor keeps the class from being instantiated, since every member is static.
   */
  private ApiCompat() {}
}
