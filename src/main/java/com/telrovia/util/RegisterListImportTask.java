/*
 * Reads registered tags from the "register_tag_list" sheet of an .xls file and adds them to the
 * tag_name table, off the UI thread. Each row is read as a name in column 0 and a uid in column 1,
 * the layout ExcelExportTask writes. A row is skipped when its name or its uid is already
 * registered. Afterwards a toast reports the outcome on the UI thread and the ImportCallback is
 * notified.
 */
package com.telrovia.util;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.read.biff.BiffException;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.telrovia.NFC.NFCApplication;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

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

		// Runs after both success and failure, so listener must not be null when the task
		// finishes.
		listener.onImportFinished();
	}

	protected Boolean importInBackground(String... params) {
		Workbook workbook;

		try {
			workbook = Workbook.getWorkbook(new FileInputStream(filePath));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			return false;
		} catch (BiffException e) {
			e.printStackTrace();
			return false;
		}

		Sheet sheet = workbook.getSheet("register_tag_list");

		// A workbook without a sheet of this exact name counts as a failed import.
		if (sheet == null)
			return false;

		int rowCount = sheet.getRows();

		sheet.getColumns();

		NfcDatabaseHelper dbHelper = NFCApplication.getInstance().getCache();

		// Row 0 is treated as data, since no header row is expected. Each contains check reloads
		// tag_name, so a duplicate name or uid later in the same file is skipped as well.
		for (int i = 0; i < rowCount; i++) {
			Cell tagName = sheet.getCell(0, i);
			Cell uid = sheet.getCell(1, i);

			if (dbHelper.containsTagName(tagName.getContents()))
				continue;

			if (dbHelper.containsTagUid(uid.getContents()))
				continue;

			// The new tag gets its id from the database; the returned id is not used.
			dbHelper.insertTagName(new RegisteredTag(tagName.getContents(), uid.getContents()));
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
