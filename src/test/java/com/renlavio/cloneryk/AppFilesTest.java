/*
 * Tests FilesActivity against real files on Robolectric's external storage. setUp writes three
 * files, registers each through Utils.AddFileList and adds a thumbnail for one video. The tests
 * then check list order and sorting, the switch to images and the storage figures. They also cover
 * selection, rename, delete and cancel, and opening or sharing a file, including the toast when
 * nothing can play it.
 */
package com.renlavio.cloneryk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppFilesTest {

	GlobalValue app;
	String dir;
	File thumb;

	/** Two recorded videos (a.mp4 small, b.mp4 big, a newest) and one snapshot. */
	@Before
	public void setUp() throws Exception {
		app = (GlobalValue) RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File root = Environment.getExternalStorageDirectory();
		// Registers 1000 blocks in total, with 250 free and 250 available, which the screen's
		// percent is computed from.
		ShadowStatFs.registerStats(root, 1000, 250, 250);
		dir = root + "/VendorApp/rec/";
		add(1, "snap.jpg", 60000);
		add(0, "b.mp4", 300000);
		add(0, "a.mp4", 100000);
		// The thumbnail lives under another directory and is named after the video plus ".png";
		// the delete test expects it removed along with b.mp4.
		thumb = AppTestSupport.write(new File(root, "RenlaVio/thumb/b.mp4.png"), new byte[10]);
	}

	/**
	 * Type 0 marks a video and type 1 an image, as the video and image lists in the tests show.
	 */
	private void add(int type, String name, int size) throws Exception {
		AppTestSupport.write(new File(dir + name), new byte[size]);
		Files file = new Files();
		file.setType(type);
		file.setPath(dir);
		file.setName(name);
		Utils.AddFileList(app, app, file);
	}

	private String names(FilesActivity a) {
		ListView list = (ListView) a.findViewById(R.id.listView1);
		String s = "";
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			s += ((Files) list.getAdapter().getItem(i)).getName() + " ";
		return s.trim();
	}

	/**
	 * Calls the long-click listener directly at position 0 with a null view, which puts the screen
	 * into selection mode.
	 */
	private void longPress(FilesActivity a) {
		ListView list = (ListView) a.findViewById(R.id.listView1);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
	}

	private void tap(FilesActivity a, int position) {
		ListView list = (ListView) a.findViewById(R.id.listView1);
		list.performItemClick(null, position, 0);
	}

	/**
	 * Sort dialog item 1 reverses the default a, b order and item 2 restores it.
	 */
	@Test
	public void showsVideosThenImagesSortsAndStorage() {
		FilesActivity a = Robolectric.setupActivity(FilesActivity.class);
		assertEquals("a.mp4 b.mp4", names(a));
		shadowOf(a).clickMenuItem(R.id.sort);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("b.mp4 a.mp4", names(a));
		shadowOf(a).clickMenuItem(R.id.sort);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals("a.mp4 b.mp4", names(a));
		a.onImageFileClicked(null);
		assertEquals("snap.jpg", names(a));
		// 1000 blocks of 4096 bytes, 250 free: 75% used
		assertEquals("75%", ((TextView) a.findViewById(R.id.percent)).getText().toString());
		// The count takes in all three files, videos and the snapshot alike.
		assertTrue(((TextView) a.findViewById(R.id.storage)).getText().toString().startsWith("Files : 3 "));
	}

	@Test
	public void selectRenameDeleteAndCancel() throws Exception {
		FilesActivity a = Robolectric.setupActivity(FilesActivity.class);
		longPress(a);
		assertEquals(View.VISIBLE, a.findViewById(R.id.buttombarlayout).getVisibility());
		tap(a, 0);
		assertTrue(a.findViewById(R.id.rename).isEnabled());
		a.onChangeNameClicked(null);
		// The dialog's first child is the name field.
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ((ViewGroup) shadowOf(edit).getView()).getChildAt(0)).setText("c.mp4");
		AppTestSupport.press(edit, DialogInterface.BUTTON_POSITIVE);
		assertFalse(new File(dir + "a.mp4").exists());
		assertTrue(new File(dir + "c.mp4").exists());
		// The renamed file keeps its place at the top of the list.
		assertEquals("c.mp4 b.mp4", names(a));

		longPress(a);
		tap(a, 0);
		// scrolling hands c.mp4's checked row to unchecked b.mp4; c.mp4 stays checked
		ListView list = (ListView) a.findViewById(R.id.listView1);
		// app.FilesList holds each row's checked state, so the recycled view must not move it
		// between items.
		list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);
		assertTrue(app.FilesList.get(0).getCheck());
		// Cancel clears the check on every item.
		a.onCancelClicked(null);
		assertFalse(app.FilesList.get(0).getCheck());

		longPress(a);
		tap(a, 0);
		tap(a, 1);
		assertFalse(a.findViewById(R.id.rename).isEnabled());
		// Deleting removes both checked videos from disk and the list, along with b.mp4's
		// thumbnail.
		a.onDeleteClicked(null);
		assertEquals("", names(a));
		assertFalse(new File(dir + "c.mp4").exists());
		assertFalse(new File(dir + "b.mp4").exists());
		assertFalse(thumb.exists());
		// After a reload only the snapshot is left.
		Utils.LoadFileList(app, a);
		assertEquals(1, app.FilesList.size());
		assertEquals("snap.jpg", app.FilesList.get(0).getName());
	}

	@Test
	public void opensSharesOrSaysNoPlayer() {
		FilesActivity a = Robolectric.setupActivity(FilesActivity.class);
		// Outside selection mode, a tap opens the file with ACTION_VIEW and its video type.
		tap(a, 0);
		Intent player = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, player.getAction());
		assertEquals("video/*", player.getType());
		assertEquals(new File(dir + "a.mp4").getPath(), player.getData().getPath());

		ListView list = (ListView) a.findViewById(R.id.listView1);
		// A fresh view for row 1 is built and its share button clicked; the started intent is a
		// chooser that wraps an ACTION_SEND.
		list.getAdapter().getView(1, null, list).findViewById(R.id.share).performClick();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("video/*", share.getType());

		// From here, starting an activity that nothing resolves fails, so the same tap now shows
		// the have_no_player toast.
		shadowOf(app).checkActivities(true);
		tap(a, 0);
		assertEquals(app.getString(R.string.have_no_player), ShadowToast.getTextOfLatestToast());
	}
}
