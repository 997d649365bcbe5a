package jp.melvoza.nowsoku.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import jp.melvoza.imagelib.util.ImageEffectUtil;
import jp.melvoza.nowsoku.ServerTestCase;
import jp.melvoza.nowsoku.R;
import jp.melvoza.nowsoku.logic.ConfigLogic;
import jp.melvoza.nowsoku.logic.PostLogic;
import jp.melvoza.nowsoku.util.ContentImageUtility;
import jp.melvoza.nowsoku.util.ToastUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import stubserver.AppApi;
import stubserver.PlatformApi;

/**
 * The picture path from the posting screen's picture button to the post, as a user goes through
 * it. The system's part is played here: the camera, the gallery and the crop screen answer their
 * intents, and a screen's result reaches its opener when the opener comes back to the front.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PicturePathTest extends ServerTestCase {
    /**
     * Built on the first pick and then kept, so one test can go through several picks on the same
     * posting screen.
     */
    private ActivityController<PostActivity> post;
    private Activity preview;
    private File shot;

    @Before
    public void setUp() {
        // Registers the media provider, so saving a picture to the gallery and reading one back by
        // its content URI both work here.
        Robolectric.setupContentProvider(ImageDrawActivtyTest.Media.class, "media");
        // Reports 100 free blocks on external storage, so any free-space check there finds room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 100, 100);
    }

    /** Four colours, one a quarter, each with a gradient: a turn or an inversion shows. */
    private static Bitmap picture(int width, int height) {
        int[] px = new int[width * height];
        int[] quarters = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
        for (int i = 0; i < px.length; i++) {
            int x = i % width, y = i / width;
            // Quarter index: 0 or 1 for the half in x, plus 0 or 2 for the half in y. That makes
            // red top left, green top right, blue bottom left and yellow bottom right.
            int c = quarters[(x < width / 2 ? 0 : 1) + (y < height / 2 ? 0 : 2)];
            // Channels stay within 0-255. A full 255 becomes 191 after the 3/4, and adding at most
            // 63 from x % 64 gives 254. Blue peaks at 191 + 32 = 223.
            px[i] = Color.rgb(Color.red(c) * 3 / 4 + x % 64, Color.green(c) * 3 / 4 + y % 64, Color.blue(c) * 3 / 4 + 32);
        }
        return Bitmap.createBitmap(px, width, height, Bitmap.Config.ARGB_8888);
    }

    /** On the posting screen, taps the picture button and the camera or the folder; returns ImageGetActivity. */
    private Activity pick(boolean camera) {
        if (post == null) {
            post = Robolectric.buildActivity(PostActivity.class).setup();
        }
        post.get().findViewById(R.id.activity_post_btn_camera).performClick();
        ShadowDialog.getLatestDialog().findViewById(camera ? R.id.dialog_list_btn2 : R.id.dialog_list_btn1).performClick();
        // The posting screen leaves the front as the preview opens; backToPost resumes it.
        post.pause();
        // The posting screen starts the preview for a result, and the preview at once starts
        // ImageGetActivity the same way.
        preview = next(post.get(), ImagePreviewActivity.class);
        return next(preview, ImageGetActivity.class);
    }

    /**
     * Takes the opener's next started-for-result intent off its queue, checks that it is for the
     * given screen, and brings that screen up with it. If another screen was started first, the
     * test fails here.
     */
    private static <T extends Activity> T next(Activity opener, Class<T> type) {
        ShadowActivity.IntentForResult started = shadowOf(opener).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    /** Plays the camera: writes the shot (nothing if null) where the intent says and answers OK. */
    private void shoot(Activity get, Bitmap picture) throws Exception {
        Intent camera = shadowOf(get).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera writes to the file behind the EXTRA_OUTPUT URI that ImageGetActivity chose.
        shot = new File(ContentImageUtility.getFilePath(app, camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
        // The folder may not exist yet.
        shot.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(shot)) {
            // With no picture, the file is left empty: a camera that saved nothing.
            if (picture != null) {
                picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        // ImageGetActivity takes the camera's answer first, and only then is its own result handed
        // to the preview.
        shadowOf(get).receiveResult(camera, Activity.RESULT_OK, null);
        returnResult(preview, get);
        // Runs what the two results posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays the gallery: answers with the picture chosen there. */
    private void choosePicture(Activity get, Uri picture) {
        Intent gallery = shadowOf(get).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        shadowOf(get).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picture));
        returnResult(preview, get);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps an item (or the cancel button) of the latest list dialog. */
    private static void choose(int button) {
        // BUTTON_POSITIVE is negative and so never a view id. It means the alert dialog's button;
        // any other value is a view in the latest dialog.
        if (button == AlertDialog.BUTTON_POSITIVE) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        } else {
            ShadowDialog.getLatestDialog().findViewById(button).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The posting screen comes back to the front: the preview's result first, as the system hands it. */
    private void backToPost() {
        // The result comes before the resume, in the order the system delivers them.
        returnResult(post.get(), preview);
        post.resume();
    }

    private static Bitmap shown(Activity screen, int id) {
        ImageView view = (ImageView) screen.findViewById(id);
        // Null while the view shows nothing. Any drawable shown is taken to be a BitmapDrawable.
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private static int[] pixels(Bitmap b) {
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return px;
    }

    private static void assertClose(int expected, int actual, int tolerance) {
        // Checks each 8-bit channel (blue, green, red, then alpha) on its own against the
        // tolerance, so one far-off channel can't hide among close ones.
        for (int shift = 0; shift < 32; shift += 8) {
            assertEquals(String.format("%08X for %08X", actual, expected), expected >> shift & 0xFF, actual >> shift & 0xFF, tolerance);
        }
    }

    /**
     * From the folder to the effect screen with its thumbnails: a 640x400 picture from the gallery,
     * "effect" in the preview, the crop screen (the centre square, 400 px as asked), and the
     * frames downloaded as the config lists them.
     */
    private Activity openEffects() throws Exception {
        List<Integer> version = new ArrayList<>();
        // The frames offered later come from the config; the callback's value marks that the
        // config has loaded.
        ConfigLogic.getInstance(app).getConfig(version::add);
        waitFor(() -> !version.isEmpty());
        Uri picture = PostLogic.saveImageAndAddToGalary(app, picture(640, 400));
        ResolveInfo cropper = new ResolveInfo();
        cropper.activityInfo = new ActivityInfo();
        cropper.activityInfo.packageName = "com.android.gallery";
        cropper.activityInfo.name = "com.android.camera.CropImage";
        // Without a crop screen that resolves, the preview skips cropping, as
        // withoutACropScreenTheEffectScreenOpensOnTheWholePicture shows.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("com.android.camera.action.CROP").setData(picture), cropper);

        choosePicture(pick(false), picture);
        // The preview's first item: effect.
        choose(R.id.dialog_list_btn1);
        Intent crop = shadowOf(preview).getNextStartedActivityForResult().intent;
        assertEquals(400, crop.getIntExtra("outputX", 0));
        // Plays the crop screen. The centre square of 640x400 starts at x = (640 - 400) / 2 = 120
        // and takes the full 400 height.
        Bitmap square = Bitmap.createBitmap(BitmapFactory.decodeStream(app.getContentResolver().openInputStream(crop.getData())), 120, 0, 400, 400);
        try (FileOutputStream out = new FileOutputStream(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
            square.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // The crop is read from the output file; the result intent carries nothing.
        shadowOf(preview).receiveResult(crop, Activity.RESULT_OK, new Intent());
        // The preview finishes as it opens the effect screen: its own result carries no picture.
        assertTrue(preview.isFinishing());
        assertNull(shadowOf(preview).getResultIntent());

        Activity effect = next(preview, ImageEffectActivity.class);
        // A ProgressDialog is also an AlertDialog, so the loading dialog is passed over until the
        // frame question shows.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertEquals(app.getString(R.string.framedquest), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        choose(AlertDialog.BUTTON_POSITIVE);
        // Six children: three frames (none, frame1, frame2), each followed by its spacer.
        waitFor(() -> list(effect, 1) != null && list(effect, 1).getChildCount() == 6);
        // Each filter's thumbnail takes its time (the filter calls System.gc()): wait for them one by one.
        for (int n = 0; n < 70; n = list(effect, 0).getChildCount()) {
            int shownSoFar = n;
            waitFor(() -> list(effect, 0).getChildCount() > shownSoFar);
        }
        return effect;
    }

    /** The effect screen's thumbnail list: 0 filters, 1 frames (a spacer after each item). */
    private static ViewGroup list(Activity effect, int which) {
        return (ViewGroup) ((ViewGroup) effect.findViewById(R.id.activity_image_effect_thumbnail_layout)).getChildAt(which);
    }

    /** Taps a thumbnail and waits for the main picture to change; returns it. */
    private static Bitmap tapThumbnail(Activity effect, int which, int index) {
        // 2 * index skips the spacers.
        return await(effect, () -> list(effect, which).getChildAt(2 * index).performClick());
    }

    private static Bitmap await(Activity effect, Runnable tap) {
        Bitmap before = shown(effect, R.id.activity_image_effect_img_main);
        tap.run();
        // A change means a new Bitmap object in the main view; an effect that drew into the same
        // bitmap would not end this wait.
        waitFor(() -> shown(effect, R.id.activity_image_effect_img_main) != before);
        // A copy, so later effects on the screen's bitmap leave the returned one as it was.
        return shown(effect, R.id.activity_image_effect_img_main).copy(Bitmap.Config.ARGB_8888, false);
    }

    private int mark(int drawable) {
        Bitmap mark = BitmapFactory.decodeResource(app.getResources(), drawable);
        // The label's bottom-right pixel, which is compared with each frame thumbnail at (119,
        // 119).
        return mark.getPixel(mark.getWidth() - 1, mark.getHeight() - 1);
    }

    @Test
    public void cameraShotAsIsIsAttachedAndPosted() throws Exception {
        // Posting needs a logged-in user.
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        returnResult(login, playLoginScreen(login, "taro", "taro-pass"));
        waitFor(login::isFinishing);

        shoot(pick(true), picture(640, 480));
        // The preview's second item: attach as is.
        choose(R.id.dialog_list_btn2);
        assertTrue(preview.isFinishing());
        backToPost();
        Bitmap attached = shown(post.get(), R.id.activity_post_img_preview);
        assertEquals(640, attached.getWidth());
        // (600, 400) lies in the bottom-right quarter; 8 allows for JPEG at quality 90.
        assertClose(picture(640, 480).getPixel(600, 400), attached.getPixel(600, 400), 8);

        post.get().findViewById(R.id.activity_post_btn_ok).performClick();
        waitFor(() -> !server.platform.nows.isEmpty());
        PlatformApi.Image sent = server.platform.images.get(server.platform.nows.get(0).imageId);
        // The server gets the camera's file byte for byte, so a picture attached as is is not
        // encoded again.
        assertArrayEquals(Files.readAllBytes(shot.toPath()), sent.content);
    }

    @Test
    public void effectScreenFiltersFramesTurnsAndSavesThePictureThatIsAttached() throws Exception {
        Activity effect = openEffects();
        Bitmap plain = shown(effect, R.id.activity_image_effect_img_main).copy(Bitmap.Config.ARGB_8888, false);
        assertEquals(400, plain.getWidth());
        // The square's (10, 10) was (130, 10) of the picture, in the red quarter; (390, 390) was
        // (510, 390), in the yellow one. 80 covers the 3/4 scaling plus the gradient, e.g. red 191
        // + 2 against 255.
        assertClose(Color.RED, plain.getPixel(10, 10), 80);
        assertClose(Color.YELLOW, plain.getPixel(390, 390), 80);

        // Frames as the config lists them: none, then frame1 marked NEW and frame2 marked SEASON.
        int[] marks = {plain.getPixel(399, 399), mark(R.drawable.framelabel_new2x), mark(R.drawable.framelabel_season2x)};
        for (int i = 0; i < 3; i++) {
            ImageView thumbnail = (ImageView) ((ViewGroup) list(effect, 1).getChildAt(2 * i)).getChildAt(0);
            assertClose(marks[i], ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getPixel(119, 119), 12);
        }

        List<String> effects = new ArrayList<>();
        // Filter thumbnails follow the order of effects.json, so a name's index there is its
        // thumbnail's index.
        for (ImageEffectUtil.EffectObject e : new ImageEffectUtil(app, "effects.json").getEffectObjectArrayList()) {
            effects.add(e.getEffectName());
        }
        int[] before = pixels(plain);
        int[] negative = pixels(tapThumbnail(effect, 0, effects.indexOf("negative")));
        int[] mono = pixels(tapThumbnail(effect, 0, effects.indexOf("monochrome")));
        for (int i = 0; i < before.length; i++) {
            // The negative flips each colour channel exactly and keeps alpha.
            assertEquals(before[i] ^ 0x00FFFFFF, negative[i]);
            assertTrue(Color.red(mono[i]) == Color.green(mono[i]) && Color.green(mono[i]) == Color.blue(mono[i]));
        }
        // Grey everywhere but not one single grey, so the picture's content is still there.
        assertNotEquals(mono[0], mono[mono.length - 1]);

        // A right turn takes the top left corner to the top right; a left turn takes it back.
        int[] right = pixels(await(effect, () -> effect.findViewById(R.id.activity_image_effect_btn_rotate_right).performClick()));
        Bitmap left = await(effect, () -> effect.findViewById(R.id.activity_image_effect_btn_rotate_left).performClick());
        int[] back = pixels(left);
        for (int i = 0; i < mono.length; i++) {
            // After the right turn, (x, y) with x = i % 400 and y = i / 400 comes from (y, 399 -
            // x) before it. E.g. i = 399, the top right, comes from mono[0], the top left.
            assertClose(mono[(399 - i % 400) * 400 + i / 400], right[i], 2);
            // The left turn brings the picture back to within 2 per channel.
            assertClose(mono[i], back[i], 2);
        }

        // The frame tab shows the frames; frame1 goes over the picture: its border at the edge, the picture inside.
        effect.findViewById(R.id.activity_image_effect_img_frame_tag).performClick();
        assertEquals(View.GONE, list(effect, 0).getVisibility());
        assertEquals(View.VISIBLE, list(effect, 1).getVisibility());
        // Index 1 is frame1; index 0 is no frame.
        Bitmap framed = tapThumbnail(effect, 1, 1);
        Bitmap frame1 = BitmapFactory.decodeStream(new FileInputStream(AppApi.STATIC_DIR + "/frame1.png"));
        assertClose(frame1.getPixel(0, 0), framed.getPixel(0, 0), 2);
        // The centre equals the turned picture exactly: frame1 leaves it untouched there.
        assertEquals(left.getPixel(200, 200), framed.getPixel(200, 200));

        // OK, then "attach": saved to the gallery, and the posting screen takes it when it is back.
        effect.findViewById(R.id.activity_image_effect_btn_ok).performClick();
        // The save dialog's second item: attach.
        choose(R.id.dialog_list_btn2);
        waitFor(effect::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(effect).getResultCode());
        Uri saved = shadowOf(effect).getResultIntent().getData();
        backToPost();
        assertEquals(saved, post.get().getImageUrl());
        Bitmap inGallery = BitmapFactory.decodeStream(app.getContentResolver().openInputStream(saved));
        Bitmap attached = shown(post.get(), R.id.activity_post_img_preview);
        for (int[] at : new int[][] {{0, 0}, {10, 10}, {200, 200}, {390, 390}}) {
            // The gallery copy is compressed, hence the tolerance; the posting screen shows
            // exactly that copy.
            assertClose(framed.getPixel(at[0], at[1]), inGallery.getPixel(at[0], at[1]), 8);
            assertEquals(inGallery.getPixel(at[0], at[1]), attached.getPixel(at[0], at[1]));
        }
    }

    /**
     * The effect screen finishes as it opens the drawing screen, so the drawing's result goes to
     * no one; the posting screen takes the drawing that the drawing screen stored.
     */
    @Test
    @Config(shadows = ImageDrawActivtyTest.Screen.class)
    public void drawingFromTheEffectScreenIsAttached() throws Exception {
        Activity effect = openEffects();
        effect.findViewById(R.id.activity_image_effect_btn_ok).performClick();
        // The first item after OK: draw.
        choose(R.id.dialog_list_btn1);
        assertTrue(effect.isFinishing());
        Activity draw = next(effect, ImageDrawActivty.class);
        draw.findViewById(R.id.activity_image_draw_img_ok).performClick();
        waitFor(draw::isFinishing);
        Uri drawn = shadowOf(draw).getResultIntent().getData();
        // The drawing is stored under a new URI rather than over the picture it began from.
        assertNotEquals(draw.getIntent().getData(), drawn);

        backToPost();
        assertEquals(drawn, post.get().getImageUrl());
        // 400 wide: the cropped square.
        assertEquals(400, shown(post.get(), R.id.activity_post_img_preview).getWidth());
    }

    @Test
    public void withoutACropScreenTheEffectScreenOpensOnTheWholePicture() throws Exception {
        // No crop screen is registered in this test.
        choosePicture(pick(false), PostLogic.saveImageAndAddToGalary(app, picture(640, 400)));
        choose(R.id.dialog_list_btn1);
        assertTrue(preview.isFinishing());
        Intent effect = shadowOf(preview).getNextStartedActivityForResult().intent;
        assertEquals(ImageEffectActivity.class.getName(), effect.getComponent().getClassName());
        // The whole picture, 640 wide, not a square.
        assertEquals(640, BitmapFactory.decodeStream(app.getContentResolver().openInputStream(effect.getData())).getWidth());
    }

    /** A file in the gallery that is not a picture. */
    private Uri notAPicture() throws Exception {
        // A .jpg name on text bytes. The provider row points the gallery URI at this file.
        File text = new File(Environment.getExternalStorageDirectory(), "note.jpg");
        Files.write(text.toPath(), "not a picture".getBytes());
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DATA, text.getPath());
        return app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
    }

    @Test
    public void drawingAPictureThatTheEffectScreenCouldNotLoadKeepsTheScreen() throws Exception {
        choosePicture(pick(false), notAPicture());
        choose(R.id.dialog_list_btn1);
        Activity effect = next(preview, ImageEffectActivity.class);
        // Loading fails; wait for its progress dialog to close.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        effect.findViewById(R.id.activity_image_effect_btn_ok).performClick();
        choose(R.id.dialog_list_btn1);
        // Drawing needs the loaded picture, so the screen stays and reports that the save failed.
        assertFalse(effect.isFinishing());
        assertEquals(app.getString(R.string.activity_image_effect_save_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelsAndPicturesThatCannotBeUsedAttachNothing() throws Exception {
        // The preview's cancel.
        shoot(pick(true), picture(640, 480));
        // Here the positive button is the preview's cancel.
        choose(AlertDialog.BUTTON_POSITIVE);
        assertTrue(preview.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(preview).getResultCode());
        backToPost();
        assertFalse(post.get().hasImage());

        // A camera that saved nothing: the preview closes without asking.
        shoot(pick(true), null);
        assertTrue(preview.isFinishing());
        backToPost();
        assertFalse(post.get().hasImage());

        // A shot of over 1,024,000 bytes.
        int[] noise = new Random(1).ints(1600 * 1200).map(c -> c | 0xFF000000).toArray();
        shoot(pick(true), Bitmap.createBitmap(noise, 1600, 1200, Bitmap.Config.ARGB_8888));
        // 1024 * 1000 = 1,024,000 bytes.
        assertTrue(shot.length() > 1024 * 1000);
        choose(R.id.dialog_list_btn2);
        backToPost();
        assertEquals(app.getString(R.string.activity_post_error_image_size), ShadowToast.getTextOfLatestToast());
        assertFalse(post.get().hasImage());

        // A file from the gallery that is not a picture (ToastUtil drops a toast within 4.5 s of the last).
        Field lastToast = ToastUtil.class.getDeclaredField("sCanShowToastTime");
        lastToast.setAccessible(true);
        lastToast.set(null, 0L);
        choosePicture(pick(false), notAPicture());
        choose(R.id.dialog_list_btn2);
        backToPost();
        assertEquals(app.getString(R.string.activity_post_image_type_error), ShadowToast.getTextOfLatestToast());
        assertFalse(post.get().hasImage());
    }
}
