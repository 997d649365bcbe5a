/*
 * Builds a ListDialog with three messages on a bare activity and checks that setting the third
 * message shows its button and the border above it.
 */
package jp.melvoza.nowsoku.dialog;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import jp.melvoza.nowsoku.AppTestCase;
import jp.melvoza.nowsoku.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ListDialogTest extends AppTestCase {

    @Test
    public void aThirdItemIsShownWithItsBorderWhileTheDialogIsBuilt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ListDialog dialog = new ListDialog(activity, 0).setMessage1(R.string.activity_image_effect_draw)
                .setMessage2(R.string.activity_image_effect_attach).setMessage3(R.string.dialog_image_preview_effect);
        // The dialog is shown before its views are looked up.
        dialog.getDialog().show();
        // Both views are visible only because setMessage3 was called; the test covers the third
        // row and its dividing border together.
        assertEquals(View.VISIBLE, dialog.getDialog().findViewById(R.id.dialog_list_btn3).getVisibility());
        assertEquals(View.VISIBLE, dialog.getDialog().findViewById(R.id.dialog_list_border2).getVisibility());
    }
}
