/*
 * Sets up process-wide state when the application starts: shared thread pools and a main-thread
 * handler, one HTTP client, Glide caches and a decode format sized by whether the device is low on
 * RAM, app fonts, a network callback, the periodic CheckJob, and a signing-certificate check whose
 * result goes to SignatureGuard. Static fields hold these so other code reaches them through App
 * without a reference; most are assigned only in onCreate, so they are null until it has run.
 * runOnWorker and runOnFastExecutor wrap a task, its activity and its error callback in
 * AsyncCallbackTask on one of the pools. onLowMemory and onTrimMemory release Glide and ApiClient
 * cache memory.
 */
package online.bravoza.app;

import app.core.AppMaintenanceTask;
import app.core.AsyncCallbackTask;
import app.core.NamedThreadFactory;
import app.core.HeaderInterceptor;
import app.core.IoThreadFactory;
import app.core.NetworkWatcher;
import app.core.AppLifecycleCallbacks;
import app.core.ErrorCallback;
import app.core.ThrowingCallable;
import app.core.ApiClient;
import app.core.KeyRotation;
import core.SignatureGuard;

import compat.ApiCompat;

import storage.LibraryStore;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.request.RequestOptions;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

public class App extends Application {
   public static final Handler mainHandler;
   public static final ExecutorService workerExecutor;
   public static final ExecutorService fastExecutor;
   /**
    * Pool sizes differ: six threads for workerExecutor and two each for fastExecutor and
    * slowExecutor, which is built inline rather than in the static block.
    */
   public static final ExecutorService slowExecutor = Executors.newFixedThreadPool(2, new NamedThreadFactory(1));
   public static OkHttpClient httpClient;
   public static App instance;
   public static Typeface regularFont;
   public static Typeface mediumFont;
   public static Typeface semiBoldFont;
   public static Typeface boldFont;
   public static Typeface extraBoldFont;

   public static Typeface displayFont;

   public static long launchTime;

   public static int screenMode;

   public static Network activeNetwork;
   public final AppMaintenanceTask bootstrap = new AppMaintenanceTask(this, 2);

   static {
      mainHandler = new Handler(Looper.getMainLooper());
      workerExecutor = Executors.newFixedThreadPool(6, new IoThreadFactory());
      fastExecutor = Executors.newFixedThreadPool(2, new NamedThreadFactory(0));
   }

   /**
    * Both helpers build the same AsyncCallbackTask and differ only in the pool and the last
    * argument, 1 here and 0 in runOnFastExecutor.
    */
   public static void runOnWorker(Activity activity, ThrowingCallable task, ErrorCallback callback) {
      workerExecutor.execute(new AsyncCallbackTask(task, activity, callback, 1));
   }

   public static void runOnFastExecutor(Activity activity, ThrowingCallable task, ErrorCallback callback) {
      fastExecutor.execute(new AsyncCallbackTask(task, activity, callback, 0));
   }

   // Builds the variable font at the given weight, falling back to the system faces.
   public static Typeface createWeightedTypeface(AssetManager manager, int weight) {
      try {
         ApiCompat.prepareFonts();
         // The weight goes straight into the variation string, so 600 gives "'wght' 600"; a null
         // build result falls back to Typeface.DEFAULT.
         Typeface typeface = ApiCompat.fontBuilder(manager).setFontVariationSettings("'wght' " + weight).build();
         return typeface == null ? Typeface.DEFAULT : typeface;
      } catch (Exception e) {
         // If building the font fails, weights of 600 and up get the system bold face, so 500 maps
         // to DEFAULT and 700 to DEFAULT_BOLD.
         return weight >= 600 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
      }
   }

   @Override
   public final void onCreate() {
      boolean trusted = false;
      super.onCreate();
      instance = this;
      // The saved rotation is read from the "rot" preferences under "r"; the default "{}" parses
      // to an object without "m", so nothing is applied. Malformed JSON is swallowed, and ready is
      // set either way, so this load runs once per process.
      if (!KeyRotation.ready) {
         try {
            JSONObject rotation = new JSONObject(
               this.getSharedPreferences("rot", 0).getString("r", "{}")
            );
            if (rotation.has("m")) {
               KeyRotation.applyKeys(rotation);
            }
         } catch (Exception ignored) {
         }

         KeyRotation.ready = true;
      }

      OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
      TimeUnit unit = TimeUnit.SECONDS;
      // A 10-second connect timeout and a 20-second read timeout.
      clientBuilder.connectTimeout(10L, unit);
      clientBuilder.readTimeout(20L, unit);
      clientBuilder.retryOnConnectionFailure(true);
      HeaderInterceptor interceptor = new HeaderInterceptor(0);
      clientBuilder.addInterceptor(interceptor);
      httpClient = clientBuilder.build();
      // This one flag drives three choices below: memory cache 1.5 or 2.5 screens, bitmap pool 1
      // or 2 screens, and RGB_565 or ARGB_8888 decoding.
      boolean lowRam = ((ActivityManager)this.getSystemService("activity")).isLowRamDevice();
      GlideBuilder glideBuilder = new GlideBuilder();
      // The "posters" disk cache is capped at 150 MiB, that is 157,286,400 bytes.
      glideBuilder.setDiskCache(new InternalCacheDiskCacheFactory(this, "posters", 150L * 1024L * 1024L));
      MemorySizeCalculator.Builder budgetBuilder = new MemorySizeCalculator.Builder(this);
      float memoryScreens;
      if (lowRam) {
         memoryScreens = 1.5F;
      } else {
         memoryScreens = 2.5F;
      }

      budgetBuilder.setMemoryCacheScreens(memoryScreens);
      float poolScreens;
      if (lowRam) {
         poolScreens = 1.0F;
      } else {
         poolScreens = 2.0F;
      }

      budgetBuilder.setBitmapPoolScreens(poolScreens);
      glideBuilder.setMemorySizeCalculator(budgetBuilder);
      DecodeFormat format;
      if (lowRam) {
         format = DecodeFormat.PREFER_RGB_565;
      } else {
         format = DecodeFormat.PREFER_ARGB_8888;
      }

      // format() sets the choice for both the bitmap and the GIF decoder, so both decoder paths
      // use the low-RAM choice.
      RequestOptions options = new RequestOptions().format(format);
      glideBuilder.setDefaultRequestOptions(options);
      glideBuilder.setLogLevel(Log.ERROR);
      // Initialization with this builder (tearing down any earlier instance) must come before the
      // registry replacement below, which reads from the resulting instance.
      synchronized (Glide.class) {
         Glide.tearDown();
         Glide.init(this, glideBuilder);
      }

      // Image fetches are routed through the httpClient built above, so they share its timeouts,
      // retry setting and header interceptor.
      Glide.get(this).getRegistry().replace(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(httpClient));
      AssetManager assets = this.getAssets();

      try {
         displayFont = Typeface.createFromAsset(assets, "fonts/BebasNeue.ttf");
      } catch (Exception e) {
         displayFont = Typeface.DEFAULT_BOLD;
      }

      Typeface manrope;
      // On API 26 and later one variable font is built at five weights; earlier, a single static
      // file is used, with regular and medium sharing it and the three heavier fields sharing one
      // synthetic bold face (style 1 is Typeface.BOLD).
      if (Build.VERSION.SDK_INT >= 26) {
         regularFont = createWeightedTypeface(assets, 400);
         mediumFont = createWeightedTypeface(assets, 500);
         semiBoldFont = createWeightedTypeface(assets, 600);
         boldFont = createWeightedTypeface(assets, 700);
         extraBoldFont = createWeightedTypeface(assets, 800);
      } else {
         try {
            manrope = Typeface.createFromAsset(assets, "fonts/Manrope.ttf");
         } catch (Exception e) {
            manrope = Typeface.DEFAULT;
         }

         mediumFont = manrope;
         regularFont = manrope;
         Typeface bold = Typeface.create(manrope, 1);
         extraBoldFont = bold;
         boldFont = bold;
         semiBoldFont = bold;
      }

      try {
         ((ConnectivityManager)this.getSystemService("connectivity")).registerDefaultNetworkCallback(new NetworkWatcher(this, 0));
      } catch (Exception ignored) {
      }

      workerExecutor.execute(new AppMaintenanceTask(this, 3));
      this.registerActivityLifecycleCallbacks(new AppLifecycleCallbacks(this));
      LibraryStore.prefs = this.getSharedPreferences("lib", 0);
      int jobVersion = CheckJob.version;
      // Schedule the periodic check job unless an identical one is already pending.
      JobScheduler scheduler = (JobScheduler)this.getSystemService("jobscheduler");
      if (scheduler != null) {
         // The loop stops without scheduling as soon as a pending job has id 7001 and a 21,600,000
         // ms (6-hour) interval; when the iterator runs out first, the job is scheduled once. A
         // pending 7001 with another interval is therefore scheduled again under the same id,
         // which replaces it.
         Iterator<JobInfo> iterator = scheduler.getAllPendingJobs().iterator();
         JobInfo info;
         do {
            if (!iterator.hasNext()) {
               // Network type 1 is NETWORK_TYPE_ANY, and setPersisted keeps the job across
               // reboots.
               scheduler.schedule(new JobInfo.Builder(7001, new ComponentName(this, CheckJob.class))
                  .setRequiredNetworkType(1).setPersisted(true).setPeriodic(21600000L).build());
               break;
            }

            info = iterator.next();
         } while (info.getId() != 7001 || info.getIntervalMillis() != 21600000L);
      }

      // The channel is created at startup so notifications posted by CheckJob have one on API 26
      // and later.
      CheckJob.ensureNotificationChannel(this);
      boolean guardEnabled = SignatureGuard.enabled;
      // Look for the release certificate among the signing certificates; if none matches, the app is flagged.
      verify: {
         try {
            Signature[] signatures;
            if (Build.VERSION.SDK_INT >= 28) {
               // 134217728 is GET_SIGNING_CERTIFICATES, used from API 28; older releases use 64,
               // GET_SIGNATURES.
               PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 134217728);
               if (packageInfo.signingInfo == null) {
                  signatures = null;
               } else {
                  signatures = packageInfo.signingInfo.getApkContentsSigners();
               }
            } else {
               signatures = this.getPackageManager().getPackageInfo(this.getPackageName(), 64).signatures;
            }

            if (signatures != null && signatures.length != 0) {
               int length = signatures.length;
               int index = 0;
               while (true) {
                  if (index >= length) {
                     break verify;
                  }

                  Signature signature = signatures[index];
                  // Each certificate is hashed with SHA-256 and written as two lowercase hex
                  // digits per byte, 64 characters in all, and then compared with the constant.
                  byte[] digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
                  StringBuilder hex = new StringBuilder();
                  int digestLength = digest.length;
                  for (int position = 0; position < digestLength; position++) {
                     hex.append(String.format("%02x", Byte.valueOf(digest[position])));
                  }

                  if ("376a7409ee0a08efb6f7ad39181ed9f9506985d2e5751565bb4849d47d2aa971"
                        .equals(hex.toString())) {
                     // A match leaves only the inner loop and reaches the flag assignment after
                     // the try; running past the last certificate instead breaks out of verify, so
                     // the flag stays false.
                     break;
                  }

                  index++;
               }
            }
         } catch (Throwable ignored) {
         }

         trusted = true;
      }

      // tampered is set to the opposite of the local flag before SignatureGuard.load and apply
      // run.
      SignatureGuard.tampered = !trusted;
      SignatureGuard.apply(SignatureGuard.load(this));
      // The maintenance task runs on the main thread 20,000 ms (20 seconds) after onCreate.
      mainHandler.postDelayed(new AppMaintenanceTask(this, 4), 20000L);
   }

   @Override
   public final void onLowMemory() {
      super.onLowMemory();
      Glide glide = Glide.get(this);
      // clearMemory empties the memory cache, the bitmap pool and the byte pool;
      // ApiClient.trimCache(true) matches the deeper trim that onTrimMemory uses at level 40 or
      // higher.
      glide.clearMemory();

      ApiClient.trimCache(true);
   }

   @Override
   public final void onTrimMemory(int level) {
      super.onTrimMemory(level);
      Glide.get(this).trimMemory(level);
      // Level 10 is TRIM_MEMORY_RUNNING_LOW and 40 is TRIM_MEMORY_BACKGROUND: level 15 gives
      // trimCache(false), 40 and above give trimCache(true), and level 5 trims only Glide.
      if (level >= 10) {
         ApiClient.trimCache(level >= 40);
      }
   }
}
