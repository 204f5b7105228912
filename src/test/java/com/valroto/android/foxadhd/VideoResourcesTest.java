package com.valroto.android.foxadhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.FrameLayout;

import java.io.InputStream;
import java.security.KeyStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The video area's resources as the code reads them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VideoResourcesTest {

    @Test
    public void controlsLayoutHoldsEveryViewTheControllerWires() {
        Context context = RuntimeEnvironment.getApplication();
        WidgetVideoControllerCustomView controller = new WidgetVideoControllerCustomView(context);
        controller.setAnchorView(new FrameLayout(context));
        controller.setVolumeControlVisibility(false);
        assertEquals(View.GONE, controller.findViewById(R.id.volume).getVisibility());
    }

    @Test
    public void adobePassKeyStoreOpensWithItsPasswordAndHoldsASigningKey() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = res.openRawResource(R.raw.adobepass)) {
            store.load(in, res.getString(R.string.credential_store_passwd).toCharArray());
        }
        String alias = store.aliases().nextElement();
        assertTrue(store.isKeyEntry(alias));
        assertNotNull(store.getCertificate(alias));
    }
}
