/*
 * Lists the current folder (subfolders first, then files, each group sorted) and encrypts or
 * decrypts a tapped file under a password. A tap on a file checks its first 47 bytes against a
 * rebuilt header to choose the direction, asks for confirmation, then shows the password dialog,
 * whose OK button starts EncDecThread. The task calls enc or dec off the UI thread and, on
 * success, offers to delete selectedFile. selectedFile, currentPath and isEncryption are shared
 * fields set by the list click and read later by the dialogs and the task.
 */
package org.fenronex.sfm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.fenronex.SEED;
import org.fenronex.SHA;

public class FileViewer extends ListActivity {
	private int					index						= 0;
	private TextView			currentPathView				= null;

	private File				currentPath					= null;
	private File[]				files						= null;
	private DirTypeFilter		dirTypeFilter				= null;
	private FileTypeFilter		fileTypeFilter				= null;
	private File				selectedFile				= null;

	private ArrayList<File>		fileNameList				= null;
	private FileListArrayAdapter	fileListArrayAdapter	= null;

	private FileInfoHandler		fileInfoHandler				= null;
	private AlertDialog			encDecAlertDialog			= null;
	private AlertDialog			deleteAlertDialog			= null;
	private EncDecDialog	 	encDecDialog				= null;

	private boolean				isEncryption				= false;

	/**
	 * Scratch buffers overwritten by every isEncrypt call, including those made while list rows
	 * are drawn.
	 */
	private byte[]				salt						= null;
	private byte[]				iv							= null;

	private EditText			passwordText				= null;
	private InputMethodManager	inputMethodManager			= null;

	/**
	 * Files up to this size are read in one exactly sized read; larger ones stream in chunks of
	 * this size.
	 */
	public static final int		BUFFER_SIZE					= 8192;

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.file_view);
		int i;
		currentPathView = findViewById(R.id.currentPath);
		final Button homeButton = findViewById(R.id.homeButton);
		final Button upperFolderButton = findViewById(R.id.upperFolderButton);
		final Button exitButton = findViewById(R.id.exitButton);

		fileInfoHandler = new FileInfoHandler();

		// Without mounted external storage the browser starts at the filesystem root.
		boolean isSDCard = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if (isSDCard) {
			currentPath = Environment.getExternalStorageDirectory();
		} else {
			currentPath = new File("/");
		}

		currentPathView.setText(currentPath.getPath());

		dirTypeFilter = new DirTypeFilter();
		fileTypeFilter = new FileTypeFilter();

		fileNameList = new ArrayList<File>();

		// listFiles returns null for an unreadable folder, which leaves that group out of the
		// list.
		files = currentPath.listFiles(dirTypeFilter);
		if (files != null && files.length != 0) {
			Arrays.sort(files);
			for (i = 0; i < files.length; i++)
				fileNameList.add(files[i]);
		}
		files = currentPath.listFiles(fileTypeFilter);
		if (files != null && files.length != 0) {
			Arrays.sort(files);
			for (i = 0; i < files.length; i++)
				fileNameList.add(files[i]);
		}

		fileListArrayAdapter = new FileListArrayAdapter(this, R.layout.file_list_row, fileNameList);
		setListAdapter(fileListArrayAdapter);

		// Touch listeners only swap the pressed and released artwork; returning false lets the
		// click listener still fire.
		homeButton.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(R.drawable.home_down);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundResource(R.drawable.home_on);
				}
				return false;
			}
		});

		homeButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Restarting the activity resets currentPath to the starting folder chosen in
				// onCreate.
				Intent intent = new Intent(FileViewer.this, FileViewer.class);
				startActivity(intent);
				finish();
			}
		});

		upperFolderButton.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(R.drawable.upper_folder_down);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundResource(R.drawable.upper_folder_on);
				}
				return false;
			}
		});

		upperFolderButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				File upperFolder = currentPath.getParentFile();

				// getParentFile returns null at the filesystem root.
				if (upperFolder == null) {
					Toast.makeText(FileViewer.this, "상위 폴더가 존재하지 않습니다.", Toast.LENGTH_SHORT).show();
				} else {
					currentPath = upperFolder;
					updateList();
				}
			}
		});

		exitButton.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(R.drawable.exit_down);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundResource(R.drawable.exit_on);
				}
				return false;
			}
		});

		exitButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});

		encDecDialog = new EncDecDialog(this);
		encDecDialog.setCancelable(false);

		inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		AlertDialog.Builder encDecDialogBuilder = new AlertDialog.Builder(this);
		// Confirming opens the password dialog; showEncDecDialog has already stored the direction
		// in isEncryption.
		encDecDialogBuilder.setCancelable(false).setPositiveButton("예", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				encDecDialog.show();
			}
		}).setNegativeButton("아니오", null);

		encDecAlertDialog = encDecDialogBuilder.create();

		AlertDialog.Builder deleteDialogBuilder = new AlertDialog.Builder(this);
		deleteDialogBuilder.setCancelable(false).setPositiveButton("예", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// After encryption selectedFile is the plain original; after decryption it is the
				// encrypted input.
				selectedFile.delete();
				updateList();
				dialog.dismiss();
			}
		}).setNegativeButton("아니오", null);
		deleteAlertDialog = deleteDialogBuilder.create();

		// Sized for the 20-byte salt and 16-byte IV that isEncrypt copies out of a header.
		salt = new byte[20];
		iv = new byte[16];
	}

	protected void onResume() {
		super.onResume();
		// Also runs right after onCreate, so the list is built a second time there, and again
		// whenever the activity comes back to the front.
		updateList();
	}

	protected void onListItemClick(ListView listView, View view, int position, long id) {
		super.onListItemClick(listView, view, position, id);

		selectedFile = fileNameList.get(position);
		if (selectedFile.isDirectory()) {
			currentPath = selectedFile;
			updateList();
		} else {
			// currentPath is already the parent here; the file stays in selectedFile for the
			// dialogs and the task.
			currentPath = selectedFile.getParentFile();
			showEncDecDialog();
		}
	}

	/**
	 * Rebuilds the shared list in place; the adapter holds this same ArrayList, so setFileNameList
	 * only relabels the path and redraws.
	 */
	private void updateList() {
		fileNameList.clear();
		files = currentPath.listFiles(dirTypeFilter);
		if (files != null && files.length != 0) {
			Arrays.sort(files);
			for (index = 0; index < files.length; index++)
				fileNameList.add(files[index]);
		}
		files = currentPath.listFiles(fileTypeFilter);
		if (files != null && files.length != 0) {
			Arrays.sort(files);
			for (index = 0; index < files.length; index++)
				fileNameList.add(files[index]);
		}
		fileListArrayAdapter.setFileNameList(fileNameList);
	}

	private void showEncDecDialog() {

		// A file whose header checks out is offered for decryption; anything else, unreadable
		// files included, is offered for encryption.
		if (isEncrypt(selectedFile)) {
			isEncryption = false;
			encDecAlertDialog.setMessage("파일을 복호화 하시겠습니까?");
		} else {
			isEncryption = true;
			encDecAlertDialog.setMessage("파일을 암호화 하시겠습니까?");
		}
		encDecAlertDialog.show();
	}

	private boolean isEncrypt(File file) {
		try {
			// A file shorter than 47 bytes leaves zeros at the end of the buffer; an empty one
			// leaves byte 0 at zero, which never equals the 46 that makeHDR writes.
			FileInputStream fis = new FileInputStream(file);
			byte[] inputText = new byte[FileInfoHandler.HDR_LEN];
			fis.read(inputText);
			fis.close();

			// Salt sits at offset 19 and the IV at 2, as makeHDR lays them out; comparing all 47
			// bytes also checks the length bytes and the XOR padding.
			System.arraycopy(inputText, 20 - 1, salt, 0, salt.length);
			System.arraycopy(inputText, 2, iv, 0, iv.length);

			byte[] fileHeaderInfo = fileInfoHandler.makeHDR(iv, iv.length, salt, salt.length);

			if (!Arrays.equals(inputText, fileHeaderInfo)) {
				return false;
			}
		} catch (Exception e) {
			Log.v("Exception", e.getMessage());
			return false;
		}
		return true;
	}

	private int enc(String password, File file) {
		// Returns 1 on success and -1 on any failure; output goes beside the input with .encrypted
		// appended.
		String encryptedFileName = file.getName();
		byte[] key = new byte[16];
		byte[] iv = new byte[16];
		byte[] salt = new byte[20];

		try {
			// genParam fills key, iv and a fresh random salt; the password bytes use the platform
			// default charset.
			fileInfoHandler.genParam(password.getBytes(), key, iv, salt);
			byte[] fileHeaderInfo = fileInfoHandler.makeHDR(iv, iv.length, salt, salt.length);
			encryptedFileName += ".encrypted";
			FileOutputStream fos = new FileOutputStream(file.getParent() + "/" + encryptedFileName);
			fos.write(fileHeaderInfo);

			FileInputStream fis = new FileInputStream(file);
			int fileSize = fis.available();
			int readLen = 0;

			SEED seed = new SEED();
			// The first init argument is 1 here and 0 in dec.
			if (seed.init(1, key, iv) == -1) {
				fis.close();
				fos.close();
				return -1;
			}

			byte[] inputText;
			byte[] cipherText;
			int outputTextLen;
			// Smaller files get exactly sized buffers; larger ones stream in 8192-byte chunks with
			// 16 bytes of headroom in the output buffer.
			if (fileSize < BUFFER_SIZE) {
				inputText = new byte[fileSize];
				cipherText = new byte[seed.getOutputSize(fileSize)];
			} else {
				inputText = new byte[BUFFER_SIZE];
				cipherText = new byte[BUFFER_SIZE + 16];
			}

			// readLen is the last chunk's length, not a running total: a file up to BUFFER_SIZE
			// bytes ends after one full read, while a larger one keeps looping until read returns
			// -1. An empty file skips the loop, and only close produces output.
			while (readLen < fileSize) {
				readLen = fis.read(inputText);
				if (readLen == -1) {
					break;
				}
				outputTextLen = seed.process(inputText, readLen, cipherText, 0);
				if (outputTextLen == -1) {
					fis.close();
					fos.close();
					return -1;
				}
				fos.write(cipherText, 0, outputTextLen);
			}
			fis.close();
			// close flushes the cipher's remaining output into cipherText from offset 0.
			outputTextLen = seed.close(cipherText, 0);
			if (outputTextLen == -1) {
				fos.close();
				return -1;
			}
			fos.write(cipherText, 0, outputTextLen);
			fos.close();

		} catch (Exception e) {
			Log.v("EncException", e.getMessage());
			return -1;
		}
		return 1;
	}

	private int dec(String password, File file) {
		// Drops the last dot-separated part: a.b.txt.encrypted gives a.b.txt, while a name with no
		// dot gives an empty name.
		String[] fileNameArray = file.getName().split("\\.");
		String decryptedFileName = "";
		for (int index = 0; index < fileNameArray.length - 1; index++) {
			decryptedFileName += fileNameArray[index];
			if (index < fileNameArray.length - 2) {
				decryptedFileName += ".";
			}
		}

		byte[] key = new byte[16];
		byte[] iv = new byte[16];
		byte[] salt = new byte[20];

		try {
			FileInputStream fis = new FileInputStream(file);
			// The size is taken before the header is read, hence the 47 subtracted further down.
			int fileSize = fis.available();
			byte[] header = new byte[FileInfoHandler.HDR_LEN];

			fis.read(header);
			byte[] pw = password.getBytes();
			// Key and IV are re-derived from the password and the stored salt with the same
			// 1024-round hashing as genParam, without drawing a new salt.
			System.arraycopy(header, 20 - 1, salt, 0, salt.length);

			byte[] m = new byte[pw.length + salt.length];
			byte[] md = new byte[32];

			System.arraycopy(pw, 0, m, 0, pw.length);
			System.arraycopy(salt, 0, m, pw.length, salt.length);

			SHA sha256 = new SHA();
			sha256.init();
			sha256.update(m, m.length);
			sha256.doFinal(md);

			for (int index = 0; index < FileInfoHandler.ITERATION - 1; index++) {
				sha256.init();
				sha256.update(md, 32);
				sha256.doFinal(md);
			}

			System.arraycopy(md, 0, key, 0, 16);
			System.arraycopy(md, 16, iv, 0, 16);

			// A different password yields a different IV, so the rebuilt header differs and 0 is
			// returned before any output file is created.
			byte[] fileHeaderInfo = fileInfoHandler.makeHDR(iv, iv.length, salt, salt.length);

			if (!Arrays.equals(header, fileHeaderInfo)) {
				fis.close();
				return 0;
			}
			FileOutputStream fos = new FileOutputStream(file.getParent() + "/" + decryptedFileName);
			fileSize -= FileInfoHandler.HDR_LEN;
			int readLen = 0;

			SEED seed = new SEED();

			if (seed.init(0, key, iv) == -1) {
				fis.close();
				fos.close();
				return -1;
			}

			byte[] inputText;
			byte[] decryptedText;
			int outputTextLen;
			// Buffer sizing and the read loop follow enc; see the note there on readLen.
			if (fileSize < BUFFER_SIZE) {
				inputText = new byte[fileSize];
				decryptedText = new byte[seed.getOutputSize(fileSize)];
			} else {
				inputText = new byte[BUFFER_SIZE];
				decryptedText = new byte[BUFFER_SIZE + 16];
			}

			while (readLen < fileSize) {
				readLen = fis.read(inputText);
				if (readLen == -1) {
					break;
				}
				outputTextLen = seed.process(inputText, readLen, decryptedText, 0);
				if (outputTextLen == -1) {
					fis.close();
					fos.close();
					return -1;
				}
				fos.write(decryptedText, 0, outputTextLen);
			}
			fis.close();
			outputTextLen = seed.close(decryptedText, 0);
			if (outputTextLen == -1) {
				fos.close();
				return -1;
			}
			fos.write(decryptedText, 0, outputTextLen);
			fos.close();

		} catch (Exception e) {
			Log.v("DecException", e.getMessage());
			return -1;
		}
		return 1;
	}

	private class EncDecThread extends AsyncTask<String, Integer, Integer> {
		private ProgressDialog progressDialog	= null;
		/**
		 * Only encryption fills this, so the file name prefixes the delete prompt after encryption
		 * but not after decryption.
		 */
		private String			encResult		= "";

		/**
		 * Runs on the UI thread before doInBackground; the indeterminate, non-cancelable dialog
		 * covers the screen until onPostExecute dismisses it.
		 */
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(FileViewer.this);
			if (isEncryption) {
				progressDialog.setTitle("암호화");
				progressDialog.setMessage("암호화 처리중...");
			} else {
				progressDialog.setTitle("복호화");
				progressDialog.setMessage("복호화 처리중...");
			}
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();

			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... strings) {
			int result;
			// Runs off the UI thread and reads isEncryption and selectedFile as they were set when
			// the file was tapped.
			if (isEncryption) {
				result = enc(strings[0], selectedFile);
				encResult += "파일 이름 : " + selectedFile.getName() + "\n\n";
			} else {
				result = dec(strings[0], selectedFile);
			}
			return result;
		}

		protected void onPostExecute(Integer result) {
			progressDialog.dismiss();
			// -1 comes from any failure in enc or dec, 0 only from dec's header mismatch; on those
			// paths no delete prompt appears and the list is not refreshed.
			if (result == -1) {
				Toast.makeText(FileViewer.this, "메모리가 부족합니다.", Toast.LENGTH_SHORT).show();
			} else if (result == 0) {
				Toast.makeText(FileViewer.this, "잘못된 패스워드 입니다.", Toast.LENGTH_SHORT).show();
			} else {
				if (isEncryption) {
					deleteAlertDialog.setMessage(encResult + "원본 파일을 삭제 하시겠습니까?");
					deleteAlertDialog.show();
				} else {
					deleteAlertDialog.setMessage(encResult + "암호화된 파일을 삭제 하시겠습니까?");
					deleteAlertDialog.show();
				}
				updateList();
				super.onPostExecute(result);
			}
		}
	}

	private class FileTypeFilter implements FileFilter {
		public boolean accept(File file) {
			return file.isFile();
		}
	}

	private class DirTypeFilter implements FileFilter {
		public boolean accept(File file) {
			return file.isDirectory();
		}
	}

	private class EncDecDialog extends Dialog {
		public EncDecDialog(Context context) {
			super(context);
		}

		public void show() {
			// Forces the soft keyboard up for the password field.
			inputMethodManager.showSoftInput(null, InputMethodManager.SHOW_FORCED);
			super.show();
		}

		public void hide() {
			// passwordText is assigned in onCreate, which runs on the first show; hide is called
			// only from this dialog's buttons, after that.
			inputMethodManager.hideSoftInputFromWindow(passwordText.getWindowToken(), 0);
			super.hide();
		}

		/**
		 * Builds the form once; the buttons hide rather than dismiss, so the same dialog and field
		 * are reused for later files.
		 */
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.password_dialog);
			setTitle("패스워드를 입력하세요.");

			passwordText = findViewById(R.id.passwordText);
			Button encDecButton = findViewById(R.id.okButton);
			Button cancelButton = findViewById(R.id.cancelButton);
			encDecButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String password = passwordText.getText().toString();
					// An empty password is refused with a toast and the dialog stays open.
					if (password.equals("")) {
						Toast.makeText(FileViewer.this, "패스워드를 입력하세요", Toast.LENGTH_SHORT).show();
					} else {
						// The field is cleared before hiding so the next file starts with an empty
						// password.
						passwordText.setText("");
						encDecDialog.hide();
						new EncDecThread().execute(password);
					}
				}
			});

			cancelButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					passwordText.setText("");
					encDecDialog.hide();
				}
			});
		}
	}

	private class FileListArrayAdapter extends ArrayAdapter<File> {
		private ArrayList<File>	fileNameList;

		public FileListArrayAdapter(Context context, int textViewResourceId, ArrayList<File> fileNameList) {
			super(context, textViewResourceId, fileNameList);
			this.fileNameList = fileNameList;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a fresh row for every position without reusing convertView, and isEncrypt
			// opens each regular file to read its header.
			LayoutInflater fileListRowInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View fileListRowView = fileListRowInflater.inflate(R.layout.file_list_row, null);
			TextView fileNameView = fileListRowView.findViewById(R.id.fileName);
			File file = fileNameList.get(position);
			String fileName = file.getName();
			fileNameView.setText(fileName);
			// Directories get the folder icon, files with a valid header the encrypted icon, and
			// other files keep the layout's default.
			if (file.isDirectory()) {
				((ImageView) fileListRowView.findViewById(R.id.fileIcon)).setImageResource(R.drawable.folder);
			} else if (isEncrypt(file)) {
				((ImageView) fileListRowView.findViewById(R.id.fileIcon)).setImageResource(R.drawable.enc_file);
			}

			return fileListRowView;
		}

		public void setFileNameList(ArrayList<File> fileNameList) {
			this.fileNameList = fileNameList;
			// Also refreshes the path label, which is why updateList goes through here.
			currentPathView.setText(currentPath.getPath());
			notifyDataSetChanged();
		}
	}
}
