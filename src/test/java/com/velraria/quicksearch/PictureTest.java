/*
 * Drives picture search through the panel and ImgSelector. The test grants or withholds the
 * storage permission and answers camera and gallery requests by writing JPEGs or registering
 * content streams. It then checks the thumbnail, the saved image at MyApplication.cacheImagePath,
 * the share intents and the return to picture mode. BitmapHelper.decodeSampled and
 * ContentUriResolver are also tested directly.
 */
package com.velraria.quicksearch;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import static com.velraria.quicksearch.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Picture search in the panel and from ImgSelector, and the rules underneath. The test plays the camera and the gallery. */
@RunWith(RobolectricTestRunner.class)
public class PictureTest {

    @Before
    public void forgetFileProviderRoots() throws Exception {
        // FileProvider keeps its roots in a static cache, but each test has other temp dirs.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The private static field is read with null as the target. Clearing the map makes the
        // next FileProvider lookup build its roots again from this test's folders.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Works only after a tap has shown a popup. It takes the newest popup the application recorded
     * and clicks the view with that id inside it.
     */
    private static void tapInPopup(int id) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(id).performClick();
    }

    @Test
    public void panelTakesAPictureAndSharesItToTheItemsApp() throws Exception {
        seed();
        MainActivity panel = open();
        ShadowActivity shadow = shadowOf(panel);

        panel.findViewById(R.id.main_picture_btn).performClick();
        tapInPopup(R.id.menu_camera_btn);
        // Without the storage permission, the camera choice must first ask for it. Exactly one
        // activity for result is started, with request code 33, as the assertNull after it
        // confirms.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadow.getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(33, shadow.getNextStartedActivityForResult().requestCode);
        assertNull(shadow.getNextStartedActivityForResult());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        panel.findViewById(R.id.main_picture_btn).performClick();
        tapInPopup(R.id.menu_camera_btn);
        // Once the permission is granted, the same two taps reach the camera. The request is an
        // IMAGE_CAPTURE intent whose output Uri uses the app's FileProvider authority and names
        // cache_img.jpg.
        ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.velraria.quicksearch.fileProvider", output.getAuthority());
        assertTrue(output.getPath().endsWith("/cache_img.jpg"));

        // This is the camera's part. A 1600x1200 file is written in the external cache folder
        // before RESULT_OK arrives, and the data intent is null, as it is from a camera that was
        // given EXTRA_OUTPUT.
        writeJpeg(new File(panel.getExternalCacheDir(), "cache_img.jpg"), 1600, 1200);
        shadow.receiveResult(camera.intent, Activity.RESULT_OK, null);
        ImageView thumbnail = (ImageView) panel.findViewById(R.id.main_selected_img);
        // The thumbnail only appears after asynchronous work, so the test polls for it.
        waitFor(() -> thumbnail.getVisibility() == View.VISIBLE);
        assertEquals(200, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth()); // 1600 -> 800 -> 200
        assertTrue(new File(MyApplication.cacheImagePath).exists());

        child(panel, R.id.search_items, "知乎").performClick();
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        assertEquals("com.zhihu.android", share.getPackage());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getAuthority(),
                ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

        // An item with no app package starts nothing and only shows a toast.
        child(panel, R.id.search_items, "百度").performClick();
        assertEquals("识图需指定应用", ShadowToast.getTextOfLatestToast());

        // Tapping the search text leaves picture mode and hides the thumbnail.
        panel.findViewById(R.id.search_text).performClick();
        assertEquals(View.GONE, thumbnail.getVisibility());
    }

    @Test
    public void galleryPickAndAFailedShareGoBackToPictureMode() throws Exception {
        seed();
        // The permission is granted before the panel opens, so the first menu tap goes straight to
        // the gallery.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity panel = open();
        panel.findViewById(R.id.main_picture_btn).performClick();
        tapInPopup(R.id.menu_picture_btn);
        ShadowActivity.IntentForResult gallery = shadowOf(panel).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        assertEquals("image/*", gallery.intent.getType());

        Uri picked = Uri.parse("content://media/external/images/media/7");
        File source = writeJpeg(new File(panel.getCacheDir(), "picked.jpg"), 300, 200);
        // The content Uri is made up. The shadow resolver hands out this file's stream when the
        // app opens that Uri, which stands for the gallery's answer.
        shadowOf(panel.getContentResolver()).registerInputStream(picked, new FileInputStream(source));
        shadowOf(panel).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        waitFor(() -> panel.findViewById(R.id.main_selected_img).getVisibility() == View.VISIBLE);

        // With activity checking on, starting an intent that no installed activity resolves throws
        // ActivityNotFoundException, so the share fails. The panel then shows nonsupport_text and
        // restarts MainActivity with picture_mode set.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        child(panel, R.id.search_items, "知乎").performClick();
        assertEquals(panel.getString(R.string.nonsupport_text), ShadowToast.getTextOfLatestToast());
        Intent again = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
        assertTrue(again.getBooleanExtra("picture_mode", false));

        // a search image that is gone can't be saved to the media store: back to picture mode too
        new File(MyApplication.cacheImagePath).delete();
        ShadowBitmapFactory.setAllowInvalidImageData(false); // a missing file decodes to null, as on a phone
        // Checking is turned off again, so the next starts are recorded instead of thrown.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        child(panel, R.id.search_items, "知乎").performClick();
        // The first start after this tap carries a fixed action string. The picture-mode restart
        // is only recorded after the looper clock moves on.
        assertEquals("me.hisn.appcage.release", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        // Moving the clock by a second runs delayed posts. The toast count of 2 includes the
        // nonsupport toast from the first failure, so this attempt showed exactly one more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getBooleanExtra("picture_mode", false));
    }

    @Test
    public void imgSelectorMakesTheSearchImageThenOpensThePanelOrAnswersItsCaller() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // This is a leftover search image recorded under cache_img_path. Creating ImgSelector must
        // delete the file and remove the key, which happens asynchronously, hence the wait.
        File old = writeJpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "old.jpg"), 10, 10);
        prefs().edit().putString("cache_img_path", old.getPath()).commit();
        ActivityController<ImgSelector> controller = Robolectric.buildActivity(ImgSelector.class).setup();
        ImgSelector selector = controller.get();
        waitFor(() -> !old.exists());
        assertNull(prefs().getString("cache_img_path", null));

        selector.findViewById(R.id.img_selector_camera_btn).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(selector).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // Unlike the panel, the selector's camera file is expected under getExternalFilesDir, not
        // the external cache folder.
        writeJpeg(new File(selector.getExternalFilesDir(null), "cache_img.jpg"), 900, 900);
        shadowOf(selector).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertTrue(new File(MyApplication.cacheImagePath).exists());
        // On RESULT_OK, the selector saves the search image, starts MainActivity and finishes
        // itself.
        Intent panel = shadowOf(selector).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), panel.getComponent().getClassName());
        assertTrue(selector.isFinishing());
        // Runs the selector's remaining lifecycle before the process check.
        controller.pause().stop().destroy();
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid())); // the panel it opened lives on
        // Opens the panel with the very intent the selector sent, which must show the thumbnail on
        // first creation.
        MainActivity firstRun = open(panel).get();
        assertEquals(View.VISIBLE, firstRun.findViewById(R.id.main_selected_img).getVisibility());

        // With from_main set, the gallery result goes back to the caller as RESULT_OK instead of
        // opening a panel.
        ImgSelector fromMain = Robolectric.buildActivity(ImgSelector.class,
                new Intent().putExtra("from_main", true)).setup().get();
        fromMain.findViewById(R.id.img_selector_picture_btn).performClick();
        Intent gallery = shadowOf(fromMain).getNextStartedActivityForResult().intent;
        Uri picked = Uri.parse("content://media/external/images/media/8");
        File source = writeJpeg(new File(fromMain.getCacheDir(), "picked.jpg"), 200, 100);
        shadowOf(fromMain.getContentResolver()).registerInputStream(picked, new FileInputStream(source));
        shadowOf(fromMain).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(Activity.RESULT_OK, shadowOf(fromMain).getResultCode());
        // the newest started activity is still the gallery: no panel was started
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(fromMain).getNextStartedActivity().getAction());
    }

    @Test
    public void decodeSampledShrinksByPowersOfTwoAndKeepsTheAspect() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        String src = writeJpeg(new File(dir, "big.jpg"), 1000, 500).getPath();
        String dst = new File(dir, "small.jpg").getPath();

        // The expected 250x125 is 1000x500 divided by 4. A divisor of 8 would make the width 125,
        // under the requested 240. The smaller copy must also be written to dst.
        Bitmap bitmap = new BitmapHelper().decodeSampled(src, dst, 240, 100);
        assertEquals(250, bitmap.getWidth());
        assertEquals(125, bitmap.getHeight());
        assertTrue(new File(dst).length() > 0);
        // For a width of 600, halving 1000 once gives 500, which is under 600, so the picture
        // keeps its full size. A null destination is accepted.
        assertEquals(1000, new BitmapHelper().decodeSampled(src, null, 600, 100).getWidth());

        assertNull(new BitmapHelper().decodeSampled(new File(dir, "missing.jpg").getPath(), dst + "2", 10, 10));
        assertFalse(new File(dst + "2").exists());
    }

    @Test
    public void contentUriResolverGivesTheFileOrNull() {
        ContentUriResolver resolver = new ContentUriResolver(RuntimeEnvironment.getApplication());
        // A file Uri gives its own path. A content Uri whose authority no provider serves, and a
        // non-file scheme, both give null.
        assertEquals("/sdcard/a.jpg", resolver.getFilePath(Uri.fromFile(new File("/sdcard/a.jpg"))));
        assertNull(resolver.getFilePath(Uri.parse("content://nobody/images/1")));
        assertNull(resolver.getFilePath(Uri.parse("http://example.com/a.jpg")));
    }
}
