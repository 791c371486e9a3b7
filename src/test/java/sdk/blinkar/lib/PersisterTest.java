/*
 * Tests Persister, which saves registered observables to a named file in the data folder. A list
 * with its element class and a BasicInfo are added, loaded, observed, changed and written with
 * update. A second Persister with the same name and key, registered in the same order, must then
 * read both values back. The stored text must not contain either value in plain form, and a file
 * that is not whole JSON must leave a BasicInfo untouched.
 */
package sdk.blinkar.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sdk.blinkar.models.BasicInfo;

@RunWith(RobolectricTestRunner.class)
public class PersisterTest {

    @Test
    public void savesEncryptedAndLoadsBackInANewPersister() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Persister persister = new Persister(context, "store", "secret");
        Persister.PersisterObservableArray list = new Persister.PersisterObservableArray();
        BasicInfo info = new BasicInfo();
        // String.class tells the persister how to read the list's elements back.
        persister.add(list, String.class);
        persister.add(info);
        // The order used here is: register, load, start observing, then change the values and call
        // update.
        persister.load();
        persister.startObserving();
        list.add("alpha");
        info.setDeviceId("device-1");
        persister.update();

        // A new persister, registered in the same order, reads the file back once written.
        Persister.PersisterObservableArray loadedList = new Persister.PersisterObservableArray();
        BasicInfo loadedInfo = new BasicInfo();
        Persister reader = new Persister(context, "store", "secret");
        reader.add(loadedList, String.class);
        reader.add(loadedInfo);
        // Up to 500 rounds: each idles the main looper, waits 10 ms and loads again, stopping once
        // the device id has arrived.
        for (int i = 0; i < 500 && !"device-1".equals(loadedInfo.getDeviceId()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            reader.load();
        }
        assertEquals(Collections.singletonList("alpha"), loadedList);
        assertEquals("device-1", loadedInfo.getDeviceId());

        String stored = UtilFiles.readFromFile(context, "store", LorbenorUtils.getDataFolder(context).getAbsolutePath());
        // Neither plain value appears, so the saved form is not the readable JSON of the objects.
        assertFalse(stored.contains("alpha") || stored.contains("device-1"));
    }

    @Test
    public void fileThatIsNotJsonLeavesTheObservablesAsTheyAre() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A JSON array cut off after its first key, written under the name broken.
        UtilFiles.writeFile(context, "[{\"deviceId\":", "broken", LorbenorUtils.getDataFolder(context).getAbsolutePath(), true);
        BasicInfo info = new BasicInfo();
        // Built without a key, unlike the persisters in the first test.
        Persister persister = new Persister(context, "broken");
        persister.add(info);
        persister.load();
        // Loading the broken file leaves deviceId at its default, null.
        assertNull(info.getDeviceId());
    }
}
