/*
 * Runs the periodic background check that App schedules and turns its server payload into
 * notifications. onStartJob hands the work to a TaskRunner thread and returns true, so the job
 * stays open after the method returns; onStopJob returning true asks the system to reschedule an
 * interrupted run. notifyFromPayload shows at most one announcement and one update notification,
 * storing the announcement id and version code so each is shown once. showNotification builds a
 * notification that opens MainActivity, and before that ensureNotificationChannel makes sure the
 * channel exists on API 26 and later.
 */
package online.bravoza.app;

import compat.ApiCompat;
import app.task.TaskRunner;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import com.bumptech.glide.e_2;

import org.json.JSONObject;

public class CheckJob extends JobService {
   public static final int version;

   static {
      version = 0;
   }

   public static void ensureNotificationChannel(Context context) {
      if (Build.VERSION.SDK_INT >= 26) {
         NotificationManager manager = context.getSystemService(NotificationManager.class);
         // A channel is created only when findChannel returns null, so the repeated calls from App
         // and from each notification don't recreate it.
         if (manager != null && ApiCompat.findChannel(manager) == null) {
            manager.createNotificationChannel(ApiCompat.createChannel());
         }

      }
   }

   public static void showNotification(Context context, int id, String title, String text, String link) {
      ensureNotificationChannel(context);
      // 335544320 is FLAG_ACTIVITY_NEW_TASK with FLAG_ACTIVITY_CLEAR_TOP; the link becomes the
      // intent data only when it is non-empty.
      Intent intent = (new Intent(context, MainActivity.class)).setFlags(335544320);
      if (link != null && !link.isEmpty()) {
         intent.setData(Uri.parse(link));
      }

      // The notification id doubles as the request code, so announcements (1) and updates (2) keep
      // separate PendingIntents; the flags are FLAG_IMMUTABLE and FLAG_UPDATE_CURRENT.
      PendingIntent pendingIntent = android.app.PendingIntent.getActivity(context, id, intent, 67108864 | 134217728);
      Notification.Builder builder;
      if (Build.VERSION.SDK_INT >= 26) {
         builder = ApiCompat.notificationBuilder(context);
      } else {
         builder = new Notification.Builder(context);
      }

      builder.setSmallIcon(2131165297)
         .setColor(-608196)
         .setContentTitle(title)
         .setContentText(text)
         .setStyle(new Notification.BigTextStyle().bigText(text))
         .setAutoCancel(true)
         .setContentIntent(pendingIntent);
      NotificationManager manager = (NotificationManager)context.getSystemService("notification");
      if (manager != null) {
         try {
            // A SecurityException from posting is swallowed so the check does not crash when
            // notifications are refused.
            manager.notify(id, builder.build());
         } catch (SecurityException ignored) {
         }

      }
   }

   public static void notifyFromPayload(Context context, JSONObject payload) {
      SharedPreferences prefs = e_2.t(context);
      JSONObject announcement = payload.optJSONObject("announcement");
      if (announcement != null && announcement.optBoolean("notify")) {
         String announcementId = announcement.optString("id");
         // optString returns "" for a missing id, which equals the preference default, so an
         // announcement without an id is not shown while nothing is stored.
         if (!announcementId.equals(prefs.getString("notified_ann", ""))) {
            String title = announcement.optString("title");
            if (title.isEmpty()) {
               title = "BravoZa";
            }

            String message = announcement.optString("message");
            String link = announcement.optString("link");
            String target;
            // A link starting with "/" is prefixed with e_2.w(context) when that is non-empty, so
            // "/movie/5" becomes that string followed by "/movie/5"; other links pass through
            // unchanged.
            if (link != null
               && link.startsWith("/")
               && !e_2.w(context).isEmpty()) {
               target = e_2.w(context).concat(link);
            } else {
               target = link;
            }

            showNotification(context, 1, title, message, target);
            prefs.edit().putString("notified_ann", announcement.optString("id")).apply();
         }
      }

      JSONObject update = payload.optJSONObject("update");
      if (update != null) {
         int versionCode = update.optInt("versionCode");
         // A missing versionCode reads as 0 and is ignored; only codes above 18 that differ from
         // the last notified one are shown, and empty notes fall back to default text.
         if (versionCode > 18 && versionCode != prefs.getInt("notified_update", 0)) {
            String notes = update.optString("notes");
            showNotification(context, 2, "Update available: BravoZa " + update.optString("versionName"), notes.isEmpty() ? "Tap to update the app." : notes, null);
            prefs.edit().putInt("notified_update", versionCode).apply();
         }
      }
   }

   @Override
   public final boolean onStartJob(JobParameters parameters) {
      (new Thread(new TaskRunner(this, parameters, 8))).start();
      return true;
   }

   @Override
   public final boolean onStopJob(JobParameters parameters) {
      return true;
   }
}
