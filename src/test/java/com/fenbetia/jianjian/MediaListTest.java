/*
 * Robolectric tests of the media list over the same folder the app saves into. The first checks
 * that the choice screen opens the list for videos and that its back control opens HVideo. The
 * second makes two empty JPEGs with set times and checks newest-first order, the view intent, and
 * that a long press deletes only after the dialog's OK. The third empties the folder of videos and
 * checks that a notice shows and then hides. The files are real on disk, so each test first clears
 * the suffixes it uses.
 */
package com.fenbetia.jianjian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** The media list over the folder HVideo saves into. */
@RunWith(RobolectricTestRunner.class)
public class MediaListTest {
	private static final File DIR = new File("/mnt/sdcard/DCIM/SKYVIEWCAM/");

	/**
	 * Mounts storage, then deletes only files ending in one of the given suffixes, so files of
	 * other kinds stay; with no suffixes nothing is removed.
	 */
	private static void clear(String... ends) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		DIR.mkdirs();
		for (File f : DIR.listFiles())
			for (String e : ends)
				if (f.getName().endsWith(e))
					f.delete();
	}

	/**
	 * The "mediaphoto" extra picks what is listed; these tests pass "photo" and "media", and
	 * setup() runs the activity through to resumed.
	 */
	private List_MediaActivity start(String kind) {
		Intent in = new Intent().putExtra("mediaphoto", kind);
		return Robolectric.buildActivity(List_MediaActivity.class, in).setup().get();
	}

	/**
	 * Polls up to 100 times at 50 ms (about 5 seconds) and runs pending main-looper tasks each
	 * round so results posted from other threads land; on timeout it returns quietly and the next
	 * assertion fails.
	 */
	private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void theChoiceOpensVideosAndBackReturnsToTheVideoScreen() {
		Select_ListActivity sel = Robolectric.setupActivity(Select_ListActivity.class);
		sel.findViewById(R.id.lw_list_media).performClick();
		Intent list = shadowOf(sel).getNextStartedActivity();
		assertEquals(List_MediaActivity.class.getName(), list.getComponent().getClassName());
		assertEquals("media", list.getStringExtra("mediaphoto"));
		sel.findViewById(R.id.lw_list_back).performClick();
		assertEquals(HVideo.class.getName(), shadowOf(sel).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void photosListNewestFirstAndOneIsDeleted() throws Exception {
		clear(".jpg");
		File old = new File(DIR, "IMG_1.jpg"), young = new File(DIR, "IMG_2.jpg");
		old.createNewFile();
		young.createNewFile();
		// At 1.0e12 and 1.5e12 ms, IMG_2 is the newer file, so newest-first puts it at position 0
		// and IMG_1 at 1.
		old.setLastModified(1000000000000L);
		young.setLastModified(1500000000000L);

		List_MediaActivity a = start("photo");
		ListView list = (ListView) a.findViewById(R.id.listView1);
		waitFor(() -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount());
		TextView first = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.textView1);
		assertEquals("IMG_2.jpg", first.getText().toString());

		list.getOnItemClickListener().onItemClick(list, null, 0, 0);
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("image/*", view.getType());

		// Position 1 is IMG_1; cancel must leave it on disk, then OK deletes it and the adapter
		// count drops from 2 to 1.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
		a.findViewById(R.id.dialog_button_cancel).performClick();
		assertTrue(old.exists());
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
		a.findViewById(R.id.dialog_button_ok).performClick();
		assertFalse(old.exists());
		assertTrue(young.exists());
		assertEquals(1, list.getAdapter().getCount());
		// Removes the remaining photo so the folder holds no JPEG from this test.
		young.delete();
	}

	@Test
	public void anEmptyFolderShowsTheNotice() throws Exception {
		clear(".mp4", ".avi");
		List_MediaActivity a = start("media");
		View notice = a.findViewById(R.id.ll2);
		waitFor(() -> notice.getVisibility() == View.VISIBLE);
		assertEquals("没有内容哦", ((TextView) a.findViewById(R.id.textView1)).getText().toString());
		// Advancing the looper clock 1100 ms fires the delayed hide, so the notice is expected to
		// be GONE.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
		assertEquals(View.GONE, notice.getVisibility());
	}
}
