package com.evrivo.collins.english_russian.gem;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {
    @Test
    public void startShowsListAndTitle() {
        Start start = launch();
        assertEquals("English-Russian Sample", ((TextView) start.findViewById(R.id.TitleWindow)).getText().toString());
        ListView list = start.getListView();
        assertEquals("apple", ((WordItem) list.getItemAtPosition(0)).getWord());
        assertNotNull(start.findViewById(R.id.windowInput));
    }

    @Test
    public void noBaseFilesOpensLoadBase() {
        new File(app.getFilesDir(), SamplePacker.DICTIONARY + ".prc").delete();
        Start start = Robolectric.buildActivity(Start.class).setup().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(LoadBase.class.getName(), next.getComponent().getClassName());
    }
}
