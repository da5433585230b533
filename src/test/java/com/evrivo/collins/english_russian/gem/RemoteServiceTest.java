/*
 * Creates the remote service directly and checks its AIDL interfaces without going through a real
 * bind. bind() passes an Intent whose action is the package name plus an interface name, and the
 * binder returned is wrapped with the matching Stub. Through IEvrivoService the test reads the
 * ids, gets text in both formats, and finds, writes and measures sound. Through IRemoteService it
 * registers a callback that must report a translateCache result.
 */
package com.evrivo.collins.english_russian.gem;

import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.paragon.Iservice.IEvrivoService;
import com.paragon.Iservice.IRemoteService;
import com.paragon.Iservice.IRemoteServiceCallback;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RemoteServiceTest extends AppTest {
    private IBinder bind(RemoteEvriVoService service, String name) {
        // The action is the package name plus "." plus the interface name, and onBind picks the
        // binder from that action.
        return service.onBind(new Intent(app.getPackageName() + "." + name));
    }

    @Test
    public void aidlServiceTranslatesPlaysAndCaches() throws Exception {
        RemoteEvriVoService service = Robolectric.buildService(RemoteEvriVoService.class).create().get();
        IEvrivoService s = IEvrivoService.Stub.asInterface(bind(service, "IEvrivoService"));
        assertEquals(1001, s.getDictId());
        assertEquals(1002, s.getPairDictId());
        assertFalse(s.isDictRegistred());

        Uri cat = Start.createWordUri("dict", 1001, 5);
        // true asks for the HTML article and false for plain text; both must contain the
        // translation.
        String web = s.getText(cat, true), plain = s.getText(cat, false);
        assertTrue(web, web.contains("<") && web.contains("кошка, кот"));
        assertTrue(plain, plain.contains("кошка, кот") && !plain.contains("<"));
        // A fragment naming a word absent from the base gives an empty string rather than null.
        assertEquals("", s.getText(cat.buildUpon().fragment("zebra").build(), false));

        int sound = s.getSoundIndex(cat.buildUpon().fragment("cat").build());
        assertTrue(sound >= 0);
        // "boy" has no sound, so the index is -1.
        assertEquals(-1, s.getSoundIndex(cat.buildUpon().fragment("boy").build()));
        File f = File.createTempFile("sound", ".wav", app.getCacheDir());
        assertTrue(s.getSound(f.getPath(), sound, 1001));
        // More than 44 bytes, the size of a bare canonical WAV header, so some sample data was
        // written.
        assertTrue(f.length() > 44);
        assertTrue(s.getSoundFrequence(sound, 1001) > 0);

        CountDownLatch done = new CountDownLatch(1);
        IRemoteService.Stub.asInterface(bind(service, "IRemoteService")).registerCallback(new IRemoteServiceCallback.Stub() {
            public void onTranslateFinish(String text, boolean error) {
                if (!error)
                    done.countDown();
            }
        });
        // The result arrives only through the registered callback; the latch waits up to 20 s for
        // a call without an error.
        s.translateCache(Start.createWordUri("dict", 1001, 0));
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }
}
