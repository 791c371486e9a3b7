/*
 * Walks a view tree and gives each TextView a typeface loaded from the app's assets. The bold,
 * italic or normal file is chosen by the style of the typeface the view already has.
 */
package sdk.blinkar.lib;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Makes all view content follow only one normal typeface and bold typeface
 */
public class LayoutTypeface {

    private static final String FONT_NORMAL = "Roboto-Regular.ttf";
    private static final String FONT_BOLD = "Roboto-Medium.ttf";
    private static final String FONT_ITALIC = "Roboto-Medium.ttf";


    public static void adjustViewTypeface(ViewGroup viewTree){
        // Only the children are visited, not the group itself. The cast picks the ViewGroup
        // overload for nested groups, and every other child goes to the View overload.
        for(int i = 0; i < viewTree.getChildCount(); i++)
            if(viewTree.getChildAt(i) instanceof  ViewGroup)
                adjustViewTypeface((ViewGroup)viewTree.getChildAt(i));
            else
                adjustViewTypeface(viewTree.getChildAt(i));

    }

    public static void adjustViewTypeface(View view){
        if(view instanceof TextView){
            Typeface currentTypeface = ((TextView)view).getTypeface();

            // A TextView with no typeface is left unchanged. Bold is checked before italic, so
            // bold italic text gets the bold file. Each call loads the asset anew.
            if(currentTypeface != null){
                if(currentTypeface.isBold() == true){
                    ((TextView)view).setTypeface(Typeface.createFromAsset(view.getContext().getAssets(), FONT_BOLD));
                }else if(currentTypeface.isItalic() == true){
                    ((TextView)view).setTypeface(Typeface.createFromAsset(view.getContext().getAssets(), FONT_ITALIC));
                }else{
                    ((TextView)view).setTypeface(Typeface.createFromAsset(view.getContext().getAssets(), FONT_NORMAL));
                }
            }
        }
    }



}
