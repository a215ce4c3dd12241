/*
 * Sends two events to BasicService and checks the update flow through FenlaroHandler. A
 * main-looper handler captures what the flow shows. The confirm event's variables must fill a
 * FenlaroState with a readable size, a title and an info URL with a locale appended. The
 * downloaded event, sent to the same service, must set the downloaded flag, clear the waiting
 * flag, point the state at its file, and start an accept intent to BasicService.
 */
package com.fenlaro.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.fenlaro.state.FenlaroState;
import com.redbend.app.Event;
import com.redbend.client.BasicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class FenlaroFlowTest {

    /**
     * The client hands the download-confirm event, with its variables, to its handler, which fills
     * the flow's state and shows it; the downloaded event then has the app accept the package.
     */
    @Test
    public void confirmThenDownloadedEventsMoveTheFlowOn() {
        Application app = RuntimeEnvironment.getApplication();
        List<Message> shown = new ArrayList<>();
        // Each message is copied, because the platform recycles a Message after handling it, which
        // would clear its what and obj.
        FenlaroHandler.setMessageHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                shown.add(Message.obtain(message));
            }
        });
        // 1536 bytes divided by 1024 is the 1.5 KB expected below. The title expected is the first
        // line of the components text.
        Event confirm = new Event("DMA_MSG_FENLARO_DL_CONFIRM_UI")
                .addVar("DMA_VAR_DP_SIZE", 1536)
                .addVar("DMA_VAR_DP_INFO_URL", "https://dm.example/info?id=7".getBytes())
                .addVar("DMA_VAR_DP_COMPONENTS", "Watch firmware\n\nResources\n".getBytes());
        ServiceController<BasicService> client = Robolectric.buildService(BasicService.class, confirm.toIntent()).create();
        client.startCommand(0, 1);

        // After confirm, the flow waits for the user, and the first shown message has what 2 and
        // carries the state.
        assertTrue(FenlaroHandler.waiting);
        assertEquals(2, shown.get(0).what);
        FenlaroState state = (FenlaroState) shown.get(0).obj;
        assertEquals("1.5 KB", state.size);
        assertEquals("Watch firmware", state.title);
        assertEquals("https://dm.example/info?id=7&Type=HTML&Locale=" + Locale.getDefault().getLanguage() + "_"
                + Locale.getDefault().getCountry(), state.infoUrl);

        // The same service controller gets the downloaded event with a new start id, so it works
        // on the state that confirm filled.
        client.withIntent(new Event("DMA_MSG_FENLARO_DOWNLOADED").toIntent()).startCommand(0, 2);
        assertTrue(FenlaroHandler.downloaded);
        assertFalse(FenlaroHandler.waiting);
        assertEquals(new File(app.getFilesDir(), "__FUMO"), state.file);
        Intent accept = null;
        // Keeps the last started service aimed at BasicService. If none matches, accept stays null
        // and getAction throws.
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            if (BasicService.class.getName().equals(started.getComponent().getClassName())) {
                accept = started;
            }
        }
        assertEquals("DMA_MSG_FENLARO_ACCEPT", accept.getAction());
    }
}
