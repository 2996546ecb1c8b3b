package com.dalnono.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import com.dalnono.android.opengl.NavigationView;
import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Before public void setUp() { Device.start(); }

    @Test public void starts() {
        ActivityController<DjangoActivity> c = Robolectric.buildActivity(DjangoActivity.class).setup();
        DjangoActivity a = c.get();
        NavigationView nv = a.findViewById(R.id.navigationView1);
        System.out.println("size " + nv.getWidth() + "x" + nv.getHeight());
        assertTrue(Device.runUntil(() -> DjangoApplication.sharedApplication().getMovies().size() == 3, 10000));
        Device.surface(nv);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
