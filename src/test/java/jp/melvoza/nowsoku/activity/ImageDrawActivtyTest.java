package jp.melvoza.nowsoku.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import jp.melvoza.nowsoku.AppTestCase;
import jp.melvoza.nowsoku.R;
import jp.melvoza.nowsoku.logic.PostLogic;
import jp.melvoza.nowsoku.util.ContentImageUtility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;

import stubserver.StubServer;

/** The drawing screen driven by touches and taps, checked on the pixels that it shows and saves. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ImageDrawActivtyTest.Screen.class)
public class ImageDrawActivtyTest extends AppTestCase {
    /**
     * Colour of the picture that open() starts from. Any pixel the drawing leaves alone must still
     * read as this.
     */
    private static final int GREY = 0xFFC0C0C0;

    /**
     * Plays the compositor: Robolectric's SurfaceView has no surface (lockCanvas gives null), so
     * the drawing surface gets a buffer here, the one that the test looks at.
     */
    @Implements(SurfaceView.class)
    public static class Screen extends ShadowSurfaceView {
        /**
         * Replaced by each setFixedSize, so it always holds the buffer sized by the screen's last
         * call.
         */
        static Bitmap shown;
        /** Set by a test: the drawing task's next frame waits up to a second for it to be counted down. */
        static volatile CountDownLatch slowFrame;
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public void setFixedSize(int width, int height) {
                // A new buffer for each size, so anything drawn before a resize is gone.
                shown = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }

            @Override
            public Canvas lockCanvas() {
                CountDownLatch frame = slowFrame;
                // Only a thread with no looper waits, which here means the background drawing
                // task. Draws made on the main thread pass straight through.
                if (frame != null && Looper.myLooper() == null) {
                    // Cleared before waiting, so only one frame is held back. It also lets a test
                    // see that the task has reached its frame.
                    slowFrame = null;
                    try {
                        // The result is ignored: if no one counts down, the frame is only a second
                        // late.
                        frame.await(1, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
                return new Canvas(shown);
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    /**
     * Plays the media store: a row keeps what the app inserted, and reads as its file; a row
     * inserted with no file (a camera's target) gets one, with no orientation, as MediaStore gives.
     */
    public static class Media extends ContentProvider {
        private final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // A row's id is its 1-based place in the list. Rows are never removed (delete does
            // nothing), so ids stay valid for query.
            rows.add(values);
            Uri row = ContentUris.withAppendedId(uri, rows.size());
            // With no DATA, the row's orientation is null, so the display-name search below never
            // finds it.
            if (!values.containsKey(MediaStore.Images.Media.DATA)) {
                values.put(MediaStore.Images.Media.DATA, new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + rows.size() + ".jpg").getPath());
                values.putNull(MediaStore.Images.Media.ORIENTATION);
            }
            File file = new File(values.getAsString(MediaStore.Images.Media.DATA));
            // The file is opened on each read, not at insert, so it only has to exist by the time
            // the row is read. A missing file fails the test.
            shadowOf(getContext().getContentResolver()).registerInputStreamSupplier(row, () -> {
                try {
                    return new FileInputStream(file);
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
            });
            return row;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // args[0] is taken as the display name, so this search needs its selection arguments.
            if (MediaStore.Images.Media.EXTERNAL_CONTENT_URI.equals(uri)) {
                // The one search of the collection, ContentImageUtility's: upright rows of a display name.
                MatrixCursor found = new MatrixCursor(new String[] {MediaStore.Images.Media._ID});
                for (int i = 0; i < rows.size(); i++) {
                    if (args[0].equals(rows.get(i).getAsString(MediaStore.Images.Media.DISPLAY_NAME))
                            && Integer.valueOf(0).equals(rows.get(i).getAsInteger(MediaStore.Images.Media.ORIENTATION))) {
                        // i + 1 gives back the id that insert returned for this row.
                        found.addRow(new Object[] {i + 1});
                    }
                }
                return found;
            }
            // Any other URI is read as a row URI, and the id selects the row, e.g. .../3 reads
            // rows.get(2).
            ContentValues row = rows.get((int) ContentUris.parseId(uri) - 1);
            // The columns are the keys the row holds, whatever projection was asked for.
            MatrixCursor cursor = new MatrixCursor(row.keySet().toArray(new String[0]));
            cursor.addRow(row.keySet().stream().map(row::get).toArray());
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private final ExecutorService background = Executors.newSingleThreadExecutor();
    private Activity opener;
    private ActivityController<ImageDrawActivty> controller;
    private Activity screen;
    /**
     * The drawing view's place in the window. Touches are offset by it, so test coordinates are
     * view coordinates.
     */
    private int[] at = new int[2];

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(Media.class, "media");
        // Any free-space check on external storage sees 100 of 100 blocks available.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 100, 100);
        // One background thread, so waiting for it waits for the drawing and saving before.
        ShadowPausedAsyncTask.overrideExecutor(background);
        opener = Robolectric.setupActivity(Activity.class);
    }

    @After
    public void tearDown() {
        // Interrupts a task still parked on a latch or frame, so it cannot run into the next test.
        background.shutdownNow();
    }

    /**
     * Starts the screen as its callers do, on a grey square picture of the side given (300 is
     * shown 1:1, 640 at half size) or, with 0, on none.
     */
    private void open(int side) throws Exception {
        if (side > 0) {
            Bitmap picture = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
            picture.eraseColor(GREY);
            ImageDrawActivty.start(opener, 1, PostLogic.saveImageAndAddToGalary(app, picture));
        } else {
            ImageDrawActivty.start(opener, false);
        }
        ShadowActivity.IntentForResult started = shadowOf(opener).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        controller = Robolectric.buildActivity(ImageDrawActivty.class, started.intent).setup();
        screen = controller.get();
        // Runs posted work so the layout is done before the view's location is read.
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewGroup) screen.findViewById(R.id.activity_image_draw_grafitti_canvas)).getChildAt(0).getLocationInWindow(at);
    }

    private void touch(int action, float x, float y) {
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + x, at[1] + y, 0));
    }

    /** A finger put down at the first point, moved through the others and lifted at the last. */
    private void stroke(float... xy) throws Exception {
        for (int i = 0; i < xy.length; i += 2) {
            // The first point is DOWN and the last is UP. With a single point, DOWN wins and no UP
            // is sent.
            touch(i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
        }
        settle();
    }

    /** Quick taps at the points: the drawing task gets to run only after the last is lifted. */
    private void tapAt(float... xy) throws Exception {
        CountDownLatch lifted = new CountDownLatch(1);
        // Holds the only background thread, so every drawing task the taps queue waits until all
        // fingers are lifted.
        background.submit(() -> lifted.await(10, TimeUnit.SECONDS));
        for (int i = 0; i < xy.length; i += 2) {
            touch(MotionEvent.ACTION_DOWN, xy[i], xy[i + 1]);
            touch(MotionEvent.ACTION_UP, xy[i], xy[i + 1]);
        }
        lifted.countDown();
        settle();
    }

    private void settle() throws Exception {
        // On a single thread this empty task finishes only after everything submitted before it.
        // Idling then runs what those tasks posted back to the main thread.
        background.submit(() -> { }).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
    }

    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tapIn(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    private static void assertColor(int expected, int actual) {
        // Checks blue, green and red and ignores alpha. Each channel may be off by up to 3 for
        // smoothing, e.g. 0xFFC2BFC0 passes as GREY.
        for (int shift = 0; shift < 24; shift += 8) {
            assertTrue(String.format("%08X for %08X", actual, expected),
                    Math.abs((expected >> shift & 0xFF) - (actual >> shift & 0xFF)) < 4);
        }
    }

    private static void assertShown(int expected, int x, int y) {
        assertColor(expected, Screen.shown.getPixel(x, y));
    }

    @Test
    public void eachToolDrawsOnThePictureAndUndoAndClearTakeItBack() throws Exception {
        open(300);
        // Pencil (black, 6 px): a stroke drawn up to its end, and a tap that leaves a dot.
        stroke(20, 20, 30, 20, 40, 20, 50, 20, 60, 20, 70, 20, 80, 20, 90, 20, 100, 20, 110, 20, 120, 20);
        assertShown(Color.BLACK, 30, 20);
        // 117 is 3 px short of the stroke's end at 120, so the last segment was drawn.
        assertShown(Color.BLACK, 117, 20);
        // 6 px below the line, outside a 6 px pen centred on it.
        assertShown(GREY, 70, 26);
        tapAt(200, 250);
        assertShown(Color.BLACK, 200, 250);
        // The eraser paints white across the pencil line.
        tap(R.id.activity_image_draw_img_eraser);
        stroke(70, 5, 70, 15, 70, 25, 70, 35);
        assertShown(Color.WHITE, 70, 20);
        // Line, rectangle and oval are set down where the finger is lifted.
        tap(R.id.activity_image_draw_img_line);
        stroke(20, 100, 60, 130, 120, 160);
        // From (20,100) to (120,160), x = 70 is halfway, so y = 100 + 30 = 130. The middle point
        // (60,130) only shows that moves are not drawn.
        assertShown(Color.BLACK, 70, 130);
        assertShown(GREY, 70, 110);
        tap(R.id.activity_image_draw_img_rect);
        stroke(150, 20, 200, 60, 250, 80);
        // Bounds (150,20)–(250,80): the top edge passes (200,20) and the right edge passes
        // (250,50). The inside stays grey.
        assertShown(Color.BLACK, 200, 20);
        assertShown(Color.BLACK, 250, 50);
        assertShown(GREY, 200, 50);
        tap(R.id.activity_image_draw_img_oval);
        stroke(150, 100, 200, 150, 250, 180);
        // Bounds (150,100)–(250,180): the left end is at y = 140. The bounds' corner (153,103)
        // lies outside the oval.
        assertShown(Color.BLACK, 150, 140);
        assertShown(GREY, 200, 140);
        assertShown(GREY, 153, 103);

        tap(R.id.activity_image_draw_img_undo);
        // Undo takes back only the oval; the rectangle stays.
        assertShown(GREY, 150, 140);
        assertShown(Color.BLACK, 200, 20);
        assertShown(GREY, 200, 50);

        // Clearing asks first; "no" keeps the drawing, "yes" brings back the picture, and undo the drawing.
        tap(R.id.activity_image_draw_img_all_clear);
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertShown(Color.BLACK, 200, 20);
        tap(R.id.activity_image_draw_img_all_clear);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertShown(GREY, 200, 20);
        assertShown(GREY, 30, 20);
        // Undo after clearing brings back the whole drawing, including the eraser's mark.
        tap(R.id.activity_image_draw_img_undo);
        assertShown(Color.BLACK, 200, 20);
        assertShown(Color.WHITE, 70, 20);
    }

    @Test
    public void aShapeIsPreviewedUnderTheFingerOnAPictureLargerThanTheScreen() throws Exception {
        open(640);
        // Shown at half size, the line is previewed from the finger's start to where it is.
        tap(R.id.activity_image_draw_img_line);
        touch(MotionEvent.ACTION_DOWN, 20, 20);
        touch(MotionEvent.ACTION_MOVE, 100, 20);
        // Checked before any UP: the preview runs from (20,20) to the finger at (100,20), and 60
        // is its middle.
        assertShown(Color.BLACK, 60, 20);
        assertShown(GREY, 60, 40);
    }

    @Test
    public void theDrawingTaskFinishesEachStrokeAndEndsBeforeThePictureGoes() throws Exception {
        open(300);
        // The second tap comes down before the drawing task has run: both leave a dot.
        tapAt(100, 250, 200, 250);
        assertShown(Color.BLACK, 100, 250);
        assertShown(Color.BLACK, 200, 250);

        // The screen goes (the device is turned) while a finger draws and the task shows a frame:
        // the task ends before the picture is let go, and never draws one let go (an error logged).
        CountDownLatch frame = Screen.slowFrame = new CountDownLatch(1);
        touch(MotionEvent.ACTION_DOWN, 20, 20);
        // slowFrame is null once the task sits inside lockCanvas, so destroy really happens during
        // a frame.
        waitFor(() -> Screen.slowFrame == null);
        controller.destroy();
        frame.countDown();
        settle();
        assertEquals(List.of(), ShadowLog.getLogsForTag("GrafittiUtil"));
    }

    @Test
    public void colourWidthAndStampChoicesChangeWhatIsDrawn() throws Exception {
        StubServer server = startServer();
        open(300);
        tap(R.id.activity_image_draw_img_color);
        tapIn(ShadowDialog.getLatestDialog(), R.id.red);
        tap(R.id.activity_image_draw_img_line_size);
        tapIn(ShadowDialog.getLatestDialog(), R.id.linetext5);
        // Level 10 is 30 px on this picture.
        tap(R.id.activity_image_draw_img_line);
        stroke(20, 60, 150, 60, 280, 60);
        assertShown(Color.RED, 150, 60);
        // A 30 px line at y = 60 covers 45–75, so 72 is inside and 80 outside.
        assertShown(Color.RED, 150, 72);
        assertShown(GREY, 150, 80);

        // Stamp 002 is a green square; size 4 (level 8) is 36 px on this picture.
        int green = Color.rgb(0x26, 0xFF, 0x3B);
        tap(R.id.activity_image_draw_img_stamp);
        ViewGroup rows = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.ll_stampChange_normalStampLayout);
        assertEquals(10, rows.getChildCount());
        ((ViewGroup) rows.getChildAt(0)).getChildAt(1).performClick();
        Dialog rotate = ShadowDialog.getLatestDialog();
        tapIn(rotate, R.id.linetext44);
        tapIn(rotate, R.id.bt_stampRotate_OK);
        tapAt(80, 200);
        // 15 px right and down is inside the 36 px square; 22 px right is past its half side of
        // 18.
        assertShown(green, 80 + 15, 200 + 15);
        assertShown(GREY, 80 + 22, 200);

        // Turned right by 45 degrees it is a diamond: its corners are left empty.
        tap(R.id.activity_image_draw_img_stamp);
        ((ViewGroup) rows.getChildAt(0)).getChildAt(1).performClick();
        rotate = ShadowDialog.getLatestDialog();
        // Nine right turns make the 45 degrees.
        for (int i = 0; i < 9; i++) {
            tapIn(rotate, R.id.iv_stampRotate_rightRotate);
        }
        tapIn(rotate, R.id.bt_stampRotate_OK);
        tapAt(200, 200);
        // A square of side 36 turned 45 degrees reaches about 25 px along each axis (18·√2). So
        // (14,0) is inside, and (14,14) is outside, since 14 + 14 = 28 > 25.
        assertShown(green, 200 + 14, 200);
        assertShown(green, 200, 200 - 14);
        assertShown(GREY, 200 + 14, 200 + 14);

        // Stamp 003 is a right triangle in the lower left; mirrored it is in the lower right.
        int blue = Color.rgb(0x51, 0x26, 0xFF);
        tap(R.id.activity_image_draw_img_stamp);
        ((ViewGroup) rows.getChildAt(0)).getChildAt(2).performClick();
        rotate = ShadowDialog.getLatestDialog();
        tapIn(rotate, R.id.iv_stampRotate_mirror);
        tapIn(rotate, R.id.bt_stampRotate_OK);
        tapAt(200, 80);
        assertShown(blue, 200 + 11, 80 + 6);
        assertShown(GREY, 200 - 12, 80 + 6);

        server.stop();
        List<String> tracked = new ArrayList<>();
        for (java.util.Map<String, String> log : server.app.trackingLog) {
            tracked.add(log.get("subAction") + " " + log.get("actionParam"));
        }
        // containsAll ignores order and any other tracked actions.
        assertTrue(tracked.toString(), tracked.containsAll(List.of(
                "draw_line nowsoku://post/picture_draw",
                "tap_stamp nowsoku://post/picture_draw/stamp/002",
                "tap_size nowsoku://post/picture_draw/stamp/8",
                "tap_rotate_right nowsoku://post/picture_draw/stamp",
                "draw_stamp nowsoku://post/picture_draw")));
    }

    @Test
    public void okSavesTheDrawingAndReturnsItsUri() throws Exception {
        open(300);
        stroke(20, 20, 150, 20, 280, 20);
        tap(R.id.activity_image_draw_img_ok);
        settle();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Uri uri = shadowOf(screen).getResultIntent().getData();
        // The returned URI is also the one ContentImageUtility keeps.
        assertEquals(uri, ContentImageUtility.getUri(app));
        Bitmap saved = ContentImageUtility.loadScaleBitmap(app.getContentResolver(), uri);
        // Saved at the picture's own size, not the size shown.
        assertEquals(300, saved.getWidth());
        assertColor(Color.BLACK, saved.getPixel(150, 20));
        assertColor(GREY, saved.getPixel(150, 40));

        // With no picture it draws on a blank white one.
        open(0);
        tap(R.id.activity_image_draw_img_ok);
        settle();
        saved = ContentImageUtility.loadScaleBitmap(app.getContentResolver(), shadowOf(screen).getResultIntent().getData());
        assertEquals(400, saved.getWidth());
        assertColor(Color.WHITE, saved.getPixel(200, 200));
    }

    @Test
    public void backAsksBeforeLeavingAndReturnsNoPicture() throws Exception {
        open(300);
        // A URI is stored first, so the last check shows that leaving with back clears it.
        ContentImageUtility.saveIntentData(app, "content://media/external/images/media/1", false);
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(screen.isFinishing());

        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertNull(shadowOf(screen).getResultIntent().getData());
        assertNull(ContentImageUtility.getUri(app));
    }
}
