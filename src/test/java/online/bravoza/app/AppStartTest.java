/*
 * Checks the shared state App sets up when the Robolectric application starts: the static HTTP
 * client's timeouts, retry flag and single interceptor, Glide, the LibraryStore preferences, both
 * fonts and a periodic scheduled job.
 */
package online.bravoza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;

import org.robolectric.RuntimeEnvironment;

import com.bumptech.glide.Glide;

import core.SignatureGuard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import storage.LibraryStore;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startSetsUpClientGlideStoreFontsAndTheCheckJob() {
        App app = (App) RuntimeEnvironment.getApplication();
        assertTrue(App.instance == app);
        // Timeouts are in milliseconds, so 10 s to connect and 20 s to read.
        assertEquals(10000, App.httpClient.connectTimeoutMillis());
        assertEquals(20000, App.httpClient.readTimeoutMillis());
        assertTrue(App.httpClient.retryOnConnectionFailure());
        assertEquals(1, App.httpClient.interceptors().size());
        assertNotNull(Glide.get(app));
        assertNotNull(LibraryStore.prefs);
        assertNotNull(App.regularFont);
        assertNotNull(App.displayFont);
        // The job is looked up by its id through the scheduler service, and 21600000 ms is six
        // hours.
        JobInfo job = ((JobScheduler) app.getSystemService("jobscheduler")).getPendingJob(7001);
        assertEquals(21600000L, job.getIntervalMillis());
        // Robolectric's package has no signing certificates, which the check treats as trusted.
        assertFalse(SignatureGuard.tampered);
    }
}
