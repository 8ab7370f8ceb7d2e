package com.telrovia.util;

import a.c_2;
import a.r;
import a.u;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.telrovia.NFC.NFCApplication;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Adds rows from a spreadsheet at filePath to tag_name. The result toast is followed by the
 * listener callback.
 */
public class RegisterListImportTask extends AsyncTask<String, Integer, Boolean> {
	private Context context;
	private String filePath;

	public RegisterListImportTask(Context context, String filePath, ImportCallback callback) {
		this.context = context;
		this.filePath = filePath;
		this.listener = callback;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	protected void showImportResult(Boolean result) {
		super.onPostExecute(result);
		if (!result)
			Toast.makeText(context, "Invalid data, import fail !", Toast.LENGTH_SHORT)
					.show();
		else
			Toast.makeText(context, "Imported from " + filePath,
					Toast.LENGTH_SHORT).show();

		// The listener is called on both success and failure. A null listener throws here.
		listener.onImportFinished();
	}

	protected Boolean importInBackground(String... params) {
		u workbook1;

		try {
			workbook1 = u.a(new FileInputStream(filePath));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			return false;
		} catch (a.d.a.c e) {
			e.printStackTrace();
			return false;
		}

		r sheet1 = workbook1.a("register_tag_list");

		// A missing sheet returns false, shown as "Invalid data, import fail !".
		if (sheet1 == null)
			return false;

		int ColumnNum = sheet1.a();

		sheet1.b();

		NfcDatabaseHelper dbHelper = NFCApplication.getInstance().getCache();

		for (int i = 0; i < ColumnNum; i++) {
			c_2 tagName = sheet1.a(0, i);
			c_2 uid = sheet1.a(1, i);

			// A pair is skipped when either its name or its uid is already registered, so
			// importing the same file twice adds nothing. Each check reloads the whole table.
			if (dbHelper.containsTagName(tagName.d()))
				continue;

			if (dbHelper.containsTagUid(uid.d()))
				continue;

			dbHelper.insertTagName(new RegisteredTag(tagName.d(), uid.d()));
		}

		return true;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		return importInBackground(params);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		showImportResult(result);
	}

	public ImportCallback listener = null;
}
