/*
 * Checks that LayoutTypeface.adjustViewTypeface walks a view tree into nested groups. Text views
 * at the top and inside a FrameLayout, each starting from a different typeface, end up with the
 * regular Roboto asset. An ImageView in the tree is passed over without failing.
 */
package sdk.blinkar.lib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Typeface;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Legacy graphics, whose typefaces tell the asset they came from and report no style, so the
 * regular font is the one to see.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class LayoutTypefaceTest {

    @Test
    public void restylesNestedTextViewsWithTheAssetFonts() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        TextView top = new TextView(activity);
        // Each text view starts from a different typeface, so the check shows a change in both
        // cases rather than a font that was already regular.
        top.setTypeface(Typeface.DEFAULT);
        FrameLayout group = new FrameLayout(activity);
        TextView nested = new TextView(activity);
        nested.setTypeface(Typeface.SERIF);
        group.addView(nested);
        group.addView(new ImageView(activity));
        root.addView(top);
        root.addView(group);

        LayoutTypeface.adjustViewTypeface(root);

        // Under legacy graphics the family name is the asset file the typeface was loaded from.
        assertEquals("Roboto-Regular.ttf", shadowOf(top.getTypeface()).getFontDescription().getFamilyName());
        assertEquals("Roboto-Regular.ttf", shadowOf(nested.getTypeface()).getFontDescription().getFamilyName());
        // the bold and italic file is there too
        activity.getAssets().open("Roboto-Medium.ttf").close();
    }
}
