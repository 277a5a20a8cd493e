/*
 * Robolectric tests for the gallery screens. Files are written into the public Pictures and Movies
 * MScopesPro folders, then MainTab is started and its list rows, dialogs and started intents are
 * checked, along with ShowImage paging and PrePlayVideo playback. Each test builds a new MainTab
 * through openTabs. list() lays the ListView out so its rows exist as children before they are
 * clicked. The static needsRefresh flags of both list fragments are cleared before each test.
 */
package com.lorvivio.mscopespro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /**
     * Only located here; the save helpers create the folders, so a test that saves nothing sees no
     * folder at all.
     */
    private File images, videos;
    private ActivityController<MainTab> tabs;

    @Before
    public void makeFolders() {
        // The flags are static, so a value set by an earlier test, such as
        // listsStayEmptyWithoutAFolderToList, would otherwise carry into the next one.
        ImageListFragment.needsRefresh = false;
        VideoListFragment.needsRefresh = false;
        images = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MScopesPro");
        videos = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "MScopesPro");
    }

    private void saveImages(String... names) throws Exception {
        images.mkdirs();
        // One 160x120 bitmap is encoded as PNG for every name, so the images are all valid and
        // identical and the lists tell them apart only by name.
        Bitmap bitmap = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        for (String name : names) {
            try (OutputStream out = new FileOutputStream(new File(images, name))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    private void saveVideos(String... names) throws Exception {
        videos.mkdirs();
        for (String name : names) {
            try (OutputStream out = new FileOutputStream(new File(videos, name))) {
                // These tests need the video files only to exist and be listed, not to hold a
                // playable video.
                out.write(new byte[] {0, 0, 0, 24});
            }
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ListView openTabs() {
        // setup() drives MainTab through create, start and resume, so the Images fragment from
        // onCreate is in place before list() looks for its ListView.
        tabs = Robolectric.buildActivity(MainTab.class).setup();
        return list();
    }

    private ListView openVideosTab() {
        openTabs();
        // The click commits a replace transaction later; idling the main looper runs it, so the
        // ListView found next belongs to Videos.
        tabs.get().findViewById(R.id.tab_videos).performClick();
        idle();
        return list();
    }

    private ListView list() {
        ListView list = tabs.get().findViewById(android.R.id.list);
        // There is no real window pass, so measure and layout are forced at 480x800; without them
        // the list has no child views and row() would fail.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static String[] names(ListView list) {
        // A list with no adapter counts as empty, so an absent folder gives a zero-length array
        // instead of an exception.
        String[] names = new String[list.getAdapter() == null ? 0 : list.getAdapter().getCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = (String) list.getAdapter().getItem(i);
        }
        return names;
    }

    private static View row(ListView list, int position, int id) {
        // position is a child index, which equals the adapter position only while the list sits at
        // the top; the few rows used here all fit.
        return list.getChildAt(position).findViewById(id);
    }

    private static Intent started(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so each call yields the activity
        // started after the previous check, or null.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void answer(int button) {
        // Idling after the click lets the dialog's handler run before the caller asserts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    private static void assertShared(Intent intent, File file, String type) {
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals(Uri.fromFile(file), intent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(type, intent.getType());
    }

    @Test
    public void imagesTabListsNewestFirstWithThumbnails() throws Exception {
        // No image has been saved yet, so the folder does not exist and the list is empty.
        assertEquals(0, names(openTabs()).length);

        saveImages("20260101_000001.png", "20260102_000001.png");
        ListView list = openTabs();
        // The name that sorts later is listed first, which puts the newer of these timestamp names
        // on top.
        assertArrayEquals(new String[] {"20260102_000001.png", "20260101_000001.png"}, names(list));
        assertEquals("20260102_000001.png", ((TextView) row(list, 0, R.id.FilePath1)).getText().toString());
        assertNotNull(((BitmapDrawable) ((ImageView) row(list, 0, R.id.Thumbnail1)).getDrawable()).getBitmap());
    }

    @Test
    public void listRowsOpenAndShareTheirImage() throws Exception {
        saveImages("a.png", "b.png");
        ListView list = openTabs();
        // Rows run in reverse order, so row 1 is a.png; both the name and the thumbnail open
        // ShowImage with the row position, not a file name.
        row(list, 1, R.id.FilePath1).performClick();
        Intent open = started(tabs.get());
        assertEquals(ShowImage.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("imagePosition", -1));
        row(list, 0, R.id.Thumbnail1).performClick();
        assertEquals(0, started(tabs.get()).getIntExtra("imagePosition", -1));

        row(list, 1, R.id.share_button).performClick();
        assertShared(started(tabs.get()), new File(images, "a.png"), "image/*");
    }

    @Test
    public void deleteFromTheListAsksUnlessToldNotTo() throws Exception {
        saveImages("a.png", "b.png", "c.png");
        ListView list = openTabs();
        // Row 0 is c.png, the name that sorts last; the negative button cancels and keeps the
        // file.
        row(list, 0, R.id.delete_button).performClick();
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(new File(images, "c.png").exists());

        row(list, 0, R.id.delete_button).performClick();
        // Confirming deletes the file, and the adapter shrinks in place, so the same ListView
        // already reports two names.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertFalse(new File(images, "c.png").exists());
        assertArrayEquals(new String[] {"b.png", "a.png"}, names(list));

        // The list is laid out again so its children match the shorter adapter before row 0 is
        // clicked.
        list = list();
        row(list, 0, R.id.delete_button).performClick();
        // Neutral keeps b.png but stops the question: the next delete shows no dialog and removes
        // b.png at once.
        answer(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(new File(images, "b.png").exists());
        // Clearing the latest dialog lets the null check below prove that no new dialog was shown.
        ShadowAlertDialog.reset();
        row(list, 0, R.id.delete_button).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertArrayEquals(new String[] {"a.png"}, names(list));
    }

    private ActivityController<ShowImage> showImage(int position) {
        return Robolectric.buildActivity(ShowImage.class,
                new Intent().putExtra("imagePosition", position)).setup();
    }

    @Test
    public void showImageSwipesSharesEditsAndDeletes() throws Exception {
        saveImages("a.png", "b.png");
        ListView list = openTabs();
        ShowImage show = showImage(0).get();
        ViewPager pager = show.findViewById(R.id.view_pager);
        assertEquals(0, pager.getCurrentItem());
        // Page 1 is a.png in the reversed order, so share and edit below act on a.png.
        pager.setCurrentItem(1);
        show.findViewById(R.id.share_button).performClick();
        assertShared(started(show), new File(images, "a.png"), "image/*");
        show.findViewById(R.id.edit_button).performClick();
        Intent edit = started(show);
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(Uri.fromFile(new File(images, "a.png")), edit.getData());
        assertEquals("image/*", edit.getType());

        show.findViewById(R.id.delete_button1).performClick();
        // Neutral keeps the file, so the count stays at 2, yet the next delete removes a.png
        // without asking.
        answer(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(2, pager.getAdapter().getCount());
        show.findViewById(R.id.delete_button1).performClick();
        assertFalse(new File(images, "a.png").exists());
        assertEquals(1, pager.getAdapter().getCount());
        // Pausing and resuming MainTab is what brings its list up to date with the deletion made
        // in ShowImage.
        tabs.pause().resume();
        assertArrayEquals(new String[] {"b.png"}, names(list));

        pager.setCurrentItem(0);
        show.findViewById(R.id.delete_button1).performClick();
        assertEquals(0, pager.getAdapter().getCount());
        // With no pages left, each button must show the same toast instead of acting; the toast is
        // reset first so each button is checked on its own.
        for (int id : new int[] {R.id.share_button, R.id.edit_button, R.id.delete_button1}) {
            ShadowToast.reset();
            show.findViewById(id).performClick();
            assertEquals("No Image File", ShadowToast.getTextOfLatestToast());
        }
    }

    // A refresh request with no folder, then folders that can't be listed
    @Test
    public void listsStayEmptyWithoutAFolderToList() throws Exception {
        // Both flags request a refresh while neither folder exists, so the refresh path must also
        // give empty lists.
        ImageListFragment.needsRefresh = true;
        VideoListFragment.needsRefresh = true;
        assertEquals(0, names(openVideosTab()).length);

        // Plain files now sit at the folder paths, so listing them gives null instead of names,
        // and both tabs must still show no rows.
        images.getParentFile().mkdirs();
        assertTrue(images.createNewFile());
        videos.getParentFile().mkdirs();
        assertTrue(videos.createNewFile());
        assertEquals(0, names(openTabs()).length);
        assertEquals(0, names(openVideosTab()).length);
    }

    @Test
    public void videosTabListsSharesAndDeletesVideos() throws Exception {
        saveVideos("20260101_000001.mp4", "20260102_000001.mp4");
        ListView list = openVideosTab();
        assertArrayEquals(new String[] {"20260102_000001.mp4", "20260101_000001.mp4"}, names(list));
        // Video rows follow the same reverse order as images, but their thumbnail drawable holds
        // no bitmap for these files.
        assertNull(((BitmapDrawable) ((ImageView) row(list, 0, R.id.Thumbnail1)).getDrawable()).getBitmap());

        row(list, 1, R.id.share_button).performClick();
        assertShared(started(tabs.get()), new File(videos, "20260101_000001.mp4"), "video/*");
        row(list, 0, R.id.delete_button).performClick();
        // Confirming deletes row 0, and the adapter shrinks in place to the older file.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertArrayEquals(new String[] {"20260101_000001.mp4"}, names(list));
    }

    private static String played(Intent intent) {
        // Setting up PrePlayVideo must start playback by itself; the helper then returns the path
        // the VideoView was given.
        PrePlayVideo player = Robolectric.buildActivity(PrePlayVideo.class, intent).setup().get();
        VideoView video = player.findViewById(R.id.video_view);
        assertTrue(video.isPlaying());
        return shadowOf(video).getVideoPath();
    }

    @Test
    public void videoNameAndThumbnailPlayThatVideo() throws Exception {
        saveVideos("a.mp4", "b.mp4");
        ListView list = openVideosTab();
        // Whichever extra the row sends, the played path must be that row's exact file: row 1 is
        // a.mp4 and row 0 is b.mp4.
        row(list, 1, R.id.FilePath1).performClick();
        assertEquals(new File(videos, "a.mp4").getPath(), played(started(tabs.get())));
        row(list, 0, R.id.Thumbnail1).performClick();
        assertEquals(new File(videos, "b.mp4").getPath(), played(started(tabs.get())));
    }
}
