/*
 * Tests Marker's actions and parameter templates. setUp starts a session and gives marker pm1 a
 * title, a parent URL, a 4x4 red tx texture and a 2x2 blue layer.png beside it. The listener is a
 * dynamic proxy that records every callback name and keeps the bitmap passed to onBitmapChange.
 * perform runs one action through performAction with an ONLINE license, ends the statistics action
 * and returns the next started intent or null, so the first test can walk each action type in
 * turn. The second test checks that changing parameters twice still restores the original
 * templates.
 */
package sdk.blinkar.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sdk.blinkar.ActionActivity;
import sdk.blinkar.Finals.ActionType;
import sdk.blinkar.Finals.LicenseType;
import sdk.blinkar.StatisticsManager;
import sdk.blinkar.lib.LorbenorUtils;

@RunWith(RobolectricTestRunner.class)
public class MarkerTest {
    private Activity activity;
    private Marker marker;
    /**
     * Callback names in call order, across every action a test performs.
     */
    private final List<String> calls = new ArrayList<>();
    private Bitmap changed;
    private Marker.OnActionPerformed listener;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // A session is running, as on the screens that perform actions.
        StatisticsManager.currentSession = new Session();
        marker = new Marker("pm1");
        marker.getTarget().setT(1);
        marker.getTarget().setMt("Title");
        marker.getTarget().setTx("tx.png");
        marker.getTarget().setCondivisione(true);
        marker.getTarget().setNo_parent_url("https://example.org/parent");
        File folder = LorbenorUtils.getTargetFolder("pm1", activity);
        folder.mkdirs();
        write(new File(folder, "tx.png"), 4, Color.RED);
        write(new File(folder, "layer.png"), 2, Color.BLUE);
        // The handler returns null for every call, which works only while each listener method
        // returns void or an object type; for a primitive return type the proxy would throw a
        // NullPointerException.
        listener = (Marker.OnActionPerformed) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{Marker.OnActionPerformed.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    if (method.getName().equals("onBitmapChange")) changed = (Bitmap) args[0];
                    return null;
                });
    }

    @After
    public void tearDown() {
        // Ends any action still open before dropping the session, so none carries into the next
        // test.
        StatisticsManager.getInstance().endAction();
        StatisticsManager.currentSession = null;
    }

    private static void write(File file, int size, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Each call pops one intent from the activity's record, so a null result means this action
     * started nothing.
     */
    private Intent perform(ActionType type, int chn, String... args) {
        Marker.TargetBean.ActBean act = new Marker.TargetBean.ActBean();
        act.setAtt(type.getValue());
        act.setChn(chn);
        // With no arguments the arg list is left unset, as for OPENLINK_CACCIA below.
        if (args.length > 0) act.setArg(new ArrayList<>(Arrays.asList(args)));
        Marker.performAction(activity, act, marker, LicenseType.ONLINE, listener, null);
        StatisticsManager.getInstance().endAction();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void performAction_reachesTheResultOfEachType() {
        // An http link goes to ActionActivity with the url, the title from mt and the marker as
        // JSON.
        Intent link = perform(ActionType.OPENLINK, 0, "https://example.org/a");
        assertEquals(ActionActivity.class.getName(), link.getComponent().getClassName());
        assertEquals("https://example.org/a", link.getStringExtra("url"));
        assertEquals("Title", link.getStringExtra("title"));
        assertEquals("pm1", new Gson().fromJson(link.getStringExtra("marker"), Marker.class).getTarget().getN());

        Intent gallery = perform(ActionType.OPENGALLERY, 0, "g1.png", "g2.png");
        assertEquals(ActionActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(Arrays.asList("g1.png", "g2.png"),
                new Gson().fromJson(gallery.getStringExtra("action"), Marker.TargetBean.ActBean.class).getArg());

        // A mailto link skips ActionActivity and is sent straight out as ACTION_SENDTO.
        Intent mail = perform(ActionType.OPENLINK, 0, "mailto:info@example.org");
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:info@example.org", mail.getDataString());

        // Without CALL_PHONE, a tel link starts nothing and asks the listener for the permission;
        // once the permission is granted, the same link starts ACTION_CALL.
        assertEquals(null, perform(ActionType.OPENLINK, 0, "tel:12345"));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        Intent call = perform(ActionType.OPENLINK, 0, "tel:12345");
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:12345", call.getDataString());

        // Saving to photos without write permission starts nothing and goes to
        // onNeedWriteStoragePermission.
        assertEquals(null, perform(ActionType.SAVEINPHOTOS, 0, "tx.png"));

        // Channel 1 now holds layer.png, and the result keeps the texture's width of 4 rather than
        // the layer's 2.
        perform(ActionType.CHANGEBITMAP, 1, "layer.png");
        assertEquals("layer.png", marker.getTarget().getChannels().get(1));
        assertEquals(4, changed.getWidth());
        // What was drawn into the result: the channel image over the texture.
        String drawn = shadowOf(changed).getDescription();
        // layer.png appearing after tx.png in the drawing record means the layer was drawn on top
        // of the texture.
        assertTrue(drawn, drawn.contains("layer.png") && drawn.indexOf("layer.png") > drawn.indexOf("tx.png"));

        Intent app = perform(ActionType.OPENEXTAPP, 0, "myapp://open");
        assertEquals(Intent.ACTION_VIEW, app.getAction());
        assertEquals("myapp://open", app.getDataString());
        Intent browse = perform(ActionType.OPENEXTBROWSE, 0, "https://example.org/b");
        assertEquals(Intent.ACTION_VIEW, browse.getAction());

        // With no argument, the url comes from the parent URL set in setUp and the action extra
        // reads OPENLINK.
        Intent caccia = perform(ActionType.OPENLINK_CACCIA, 0);
        assertEquals(ActionActivity.class.getName(), caccia.getComponent().getClassName());
        assertEquals("OPENLINK", caccia.getStringExtra("action"));
        assertEquals("https://example.org/parent", caccia.getStringExtra("url"));

        // Exactly three callbacks over the whole walk, in this order; every other action reported
        // nothing to the listener.
        assertEquals(Arrays.asList("onNeedCallPhonePermission", "onNeedWriteStoragePermission", "onBitmapChange"), calls);
    }

    @Test
    public void repeatedParameterChange_stillRestoresTheTemplates() {
        Marker.TargetBean.ActBean act = new Marker.TargetBean.ActBean();
        // A template holding the placeholder %RAND_2%, which the change call fills in and restore
        // must bring back.
        act.setArg(new ArrayList<>(Arrays.asList("img%RAND_2%.png")));
        marker.getTarget().setVp("v.mp4");
        marker.getTarget().setAct(new ArrayList<>(Arrays.asList(act)));
        // Called twice so that the second change, made over values that are already filled, must
        // not lose the stored template.
        marker.changeParametersValues(activity);
        marker.changeParametersValues(activity);
        marker.restoreOriginalAndRandomValues();
        assertEquals("img%RAND_2%.png", marker.getTarget().getAct().get(0).getArg().get(0));
    }
}
