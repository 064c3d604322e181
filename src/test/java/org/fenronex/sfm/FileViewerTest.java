/*
 * Runs the file viewer activity under Robolectric with a temporary folder standing in for external
 * storage, then drives it through the list, the buttons and the dialogs. Encryption and decryption
 * go tap, yes-dialog, password dialog, then enter, which waits for background work and runs what
 * it posted to the main looper before any asserts. Each test sees a fresh folder holding dir,
 * a.txt (1000 bytes) and b.bin (20000 bytes).
 */
package org.fenronex.sfm;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FileViewerTest {

	@Rule
	public TemporaryFolder card = new TemporaryFolder();

	private File root;
	private FileViewer viewer;
	private ListView list;

	@Before
	public void launch() throws Exception {
		root = card.getRoot();
		new File(root, "dir").mkdir();
		// b.bin is written before a.txt, so the sorted listing cannot just follow creation order.
		write("b.bin", 20000);
		write("a.txt", 1000);
		// Points external storage at the temporary folder and marks it mounted before the activity
		// starts.
		ShadowEnvironment.setExternalStorageDirectory(root.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		viewer = start();
	}

	private FileViewer start() {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("org.fenronex.sfm");
		// The package's launch intent must resolve to FileViewer.
		assertEquals(FileViewer.class.getName(), intent.getComponent().getClassName());
		FileViewer activity = Robolectric.buildActivity(FileViewer.class, intent).setup().get();
		list = activity.getListView();
		return activity;
	}

	@Test
	public void browsesCardRootFoldersFirst() {
		assertEquals(root.getPath(), path());
		// Folders come first, then files sorted by name.
		assertEquals(List.of("dir", "a.txt", "b.bin"), names());
		assertEquals(R.drawable.folder, icon(0));
		assertEquals(R.drawable.file, icon(1));
		assertEquals(R.drawable.file, icon(2));
	}

	@Test
	public void movesIntoFolderAndUpToSlash() {
		tap("dir");
		assertEquals(new File(root, "dir").getPath(), path());
		assertEquals(List.of(), names());
		viewer.findViewById(R.id.upperFolderButton).performClick();
		assertEquals(root.getPath(), path());
		// Climbs until the path reads "/"; one more click at the top must leave the path unchanged
		// and show a toast.
		while (!path().equals("/"))
			viewer.findViewById(R.id.upperFolderButton).performClick();
		viewer.findViewById(R.id.upperFolderButton).performClick();
		assertEquals("/", path());
		assertEquals("상위 폴더가 존재하지 않습니다.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void buttonsSwapBackgroundAndHomeRestarts() {
		int[][] buttons = { { R.id.homeButton, R.drawable.home_down, R.drawable.home_on },
				{ R.id.upperFolderButton, R.drawable.upper_folder_down, R.drawable.upper_folder_on },
				{ R.id.exitButton, R.drawable.exit_down, R.drawable.exit_on } };
		for (int[] button : buttons) {
			View view = viewer.findViewById(button[0]);
			// Pressing a button shows its down image, and lifting restores its normal image.
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
			assertEquals(button[1], shadowOf(view.getBackground()).getCreatedFromResId());
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
			assertEquals(button[2], shadowOf(view.getBackground()).getCreatedFromResId());
		}
		tap("dir");
		viewer.findViewById(R.id.homeButton).performClick();
		// Home starts a new FileViewer and finishes this one.
		assertEquals(FileViewer.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
		assertTrue(viewer.isFinishing());

		FileViewer second = start();
		second.findViewById(R.id.exitButton).performClick();
		assertTrue(second.isFinishing());
	}

	@Test
	public void encryptsAndDecryptsSmallAndLargeFiles() throws Exception {
		for (String name : new String[] { "a.txt", "b.bin" }) {
			File plain = new File(root, name);
			File encrypted = new File(root, name + ".encrypted");
			byte[] original = Files.readAllBytes(plain.toPath());

			enter(askPassword(name, "파일을 암호화 하시겠습니까?"), "secret");
			// The output holds a fixed 47 bytes plus data padded up to the next multiple of 16,
			// with a full extra block when the length already is one: 1000 bytes give 47+1008=1055
			// and 20000 give 47+20016=20063.
			assertEquals(47 + (original.length / 16 + 1) * 16, encrypted.length());
			answerYes("파일 이름 : " + name + "\n\n원본 파일을 삭제 하시겠습니까?");
			assertFalse(plain.exists());
			// The new row's icon must mark it as encrypted.
			assertEquals(R.drawable.enc_file, icon(names().indexOf(encrypted.getName())));

			// A wrong password must show a toast and must not recreate the plain file.
			enter(askPassword(encrypted.getName(), "파일을 복호화 하시겠습니까?"), "wrong");
			assertEquals("잘못된 패스워드 입니다.", ShadowToast.getTextOfLatestToast());
			assertFalse(plain.exists());

			enter(askPassword(encrypted.getName(), "파일을 복호화 하시겠습니까?"), "secret");
			assertArrayEquals(original, Files.readAllBytes(plain.toPath()));
			answerYes("암호화된 파일을 삭제 하시겠습니까?");
			assertFalse(encrypted.exists());
		}
	}

	@Test
	public void failedWritesAreNotReportedAsDone() throws Exception {
		// A folder already named like the output keeps encryption from writing its file, which
		// must produce an error toast.
		new File(root, "b.bin.encrypted").mkdir();
		enter(askPassword("b.bin", "파일을 암호화 하시겠습니까?"), "secret");
		assertEquals("메모리가 부족합니다.", ShadowToast.getTextOfLatestToast());

		enter(askPassword("a.txt", "파일을 암호화 하시겠습니까?"), "secret");
		// Renaming drops the .encrypted suffix, and going into dir and back reloads the list so
		// the new row exists.
		new File(root, "a.txt.encrypted").renameTo(new File(root, "atxt"));
		tap("dir");
		viewer.findViewById(R.id.upperFolderButton).performClick();
		enter(askPassword("atxt", "파일을 복호화 하시겠습니까?"), "secret");
		// Over the failed encryption, the successful one and the decryption of the renamed file,
		// exactly two toasts may have appeared.
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void emptyPasswordWritesNothingAndCancelCloses() {
		Dialog dialog = askPassword("a.txt", "파일을 암호화 하시겠습니까?");
		// OK with an empty password only shows a toast and leaves the dialog open.
		dialog.findViewById(R.id.okButton).performClick();
		assertEquals("패스워드를 입력하세요", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.cancelButton).performClick();
		assertFalse(dialog.isShowing());
		assertFalse(new File(root, "a.txt.encrypted").exists());
	}

	private void write(String name, int size) throws Exception {
		byte[] data = new byte[size];
		// Seeding with the size makes each file's content the same on every run.
		new Random(size).nextBytes(data);
		Files.write(new File(root, name).toPath(), data);
	}

	private String path() {
		return ((TextView) viewer.findViewById(R.id.currentPath)).getText().toString();
	}

	private List<String> names() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((TextView) row(i).findViewById(R.id.fileName)).getText().toString());
		return names;
	}

	private int icon(int position) {
		ImageView icon = row(position).findViewById(R.id.fileIcon);
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	private View row(int position) {
		// A null convertView makes the adapter build a new row each time.
		return list.getAdapter().getView(position, null, list);
	}

	private void tap(String name) {
		// Clicks by position in the current listing, so the name must be listed.
		shadowOf(list).performItemClick(names().indexOf(name));
	}

	private Dialog askPassword(String name, String question) {
		tap(name);
		answerYes(question);
		// After the yes click, the newest dialog is the password dialog.
		return ShadowDialog.getLatestDialog();
	}

	private void answerYes(String question) {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(question, shadowOf(alert).getMessage().toString());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs whatever the click posted to the main looper before the next step.
		shadowOf(getMainLooper()).idle();
	}

	// types the password, presses OK and waits for the AsyncTask's result on the main looper
	private void enter(Dialog dialog, String password) throws Exception {
		((EditText) dialog.findViewById(R.id.passwordText)).setText(password);
		dialog.findViewById(R.id.okButton).performClick();
		// SERIAL_EXECUTOR runs queued tasks one after another, so this empty marker finishes only
		// after work queued before it, and get throws if that takes longer than 60 seconds.
		FutureTask<Void> done = new FutureTask<Void>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(done);
		done.get(60, TimeUnit.SECONDS);
		// Runs results posted back to the main looper, such as toasts and list refreshes.
		shadowOf(getMainLooper()).idle();
	}
}
