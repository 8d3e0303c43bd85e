/*
 * Picks the starting segment of a download race, then returns to the UI thread to play it. Kind 0
 * blocks on session.lock until SpeedProber.chooseStartSegment yields an index, cancels every
 * request in session.listeners, and posts kind 1 through runOnUiThread. Kind 1 clears the
 * activity's raceStarting flag and starts playback only when this session is still the activity's
 * speedRace.
 */
package app.core;

import android.os.SystemClock;

import androidx.media3.datasource.cache.CacheWriter;
import androidx.media3.datasource.okhttp.OkHttpDataSource;

import online.bravoza.app.PlayerActivity;

public final class SessionStarter implements Runnable {
   public final int kind;
   public final PlayerActivity activity;
   public final SegmentedDownload session;

   public SessionStarter(PlayerActivity activity, SegmentedDownload session, int kind) {
      this.kind = kind;
      this.activity = activity;
      this.session = session;
   }

   @Override
   public final void run() {
      int defaultIndex = 0;
      switch (kind) {
         case 0: {
      PlayerActivity activity = this.activity;
      SegmentedDownload session = this.session;
      activity.getClass();
         OkHttpDataSource.Factory httpClient = SpeedProber.probeFactory;
            int startIndex;
                  synchronized (session.lock) {
                     // poll every 50 ms until a start segment can be chosen; stop when interrupted
                     for (startIndex = -1; startIndex < 0; ) {
               // Time since session.startedAt on the monotonic clock is passed in; a negative
               // result means no segment can be chosen yet.
               startIndex = SpeedProber.chooseStartSegment(session, SystemClock.elapsedRealtime() - session.startedAt);
               if (startIndex >= 0) continue;
                           try {
                              // wait releases session.lock, so another thread that takes the lock
                              // and notifies can wake this early.
                              session.lock.wait(50L);
                           } catch (InterruptedException e) {
                              break;
                           }
                        }
                  }
            // An interrupt leaves startIndex negative, so playback falls back to segment 0.
            session.activeIndex = startIndex >= 0 ? startIndex : defaultIndex;
                  synchronized (session.listeners) {
               // Every pending CacheWriter is cancelled while the listeners lock is held.
               for (Object listener : session.listeners) { ((CacheWriter) listener).cancel(); }
                  }
            activity.runOnUiThread(new SessionStarter(activity, session, 1));
      return;
}
         default: {
      PlayerActivity activity = this.activity;
      activity.raceStarting = false;
      SegmentedDownload current = activity.speedRace;
      // A newer race replaces raceState, so a stale starter only clears the flag.
      if (this.session == current) {
               activity.setupPlayer();
      }
      return;
}
      }
   }
}
