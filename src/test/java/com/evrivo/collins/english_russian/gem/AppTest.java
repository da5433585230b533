package com.evrivo.collins.english_russian.gem;

import android.app.Application;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/** The host's part for the tests: the sample bases in the files directory, storage type 2. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;

    @Before
    public void packSample() throws Exception {
        // This runs before each test, so every test starts from freshly packed bases.
        app = RuntimeEnvironment.getApplication();
        // The system property "dict" can point at other sources. The default path is relative to
        // the working directory.
        install(app, System.getProperty("dict", "stubs/sample"));
    }

    /** Packs the sample sources into the files directory and selects that storage, as a user would. */
    static void install(Application app, String sources) throws Exception {
        SamplePacker.packAll(new File(sources), app.getFilesDir());
        SharedPreferences.Editor e = Start.getPreferences(app).edit();
        // commit writes synchronously, so the storage choice is in place before an activity reads
        // it.
        e.putInt("StorageBase", HardcodedConstants.USE_INTERNAL_STORAGE).putInt("StorageSound", HardcodedConstants.USE_INTERNAL_STORAGE).putInt("StorageMorph", HardcodedConstants.USE_INTERNAL_STORAGE).commit();
    }

    protected Start launch() {
        ActivityController<Start> c = Robolectric.buildActivity(Start.class).setup();
        // Runs the work the activity posted during setup, before the test looks at it.
        ShadowLooper.idleMainLooper();
        return c.get();
    }
}
