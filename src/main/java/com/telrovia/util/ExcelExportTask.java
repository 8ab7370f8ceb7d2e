/*
 * Exports one database table to an .xls file in a "NFC eSuper" folder on external storage, then
 * reports the result in a toast. The work runs off the UI thread: doInBackground delegates to
 * exportInBackground, and onPostExecute delegates to showExportResult. exportType selects the
 * data: the scan history in three columns or the registered tag list in two. outputPath is written
 * during the background step and read afterwards on the UI thread for the success message.
 */
package com.telrovia.util;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import com.telrovia.NFC.NFCApplication;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class ExcelExportTask extends AsyncTask<String, Integer, Boolean> {
	private Context context;

	private String fileName;
	private String exportType;
	/**
	 * Only valid after exportInBackground has run; showExportResult relies on that order.
	 */
	private String outputPath;

	public ExcelExportTask(Context context, String fileName, String exportType) {
		this.context = context;
		this.fileName = fileName;
		this.exportType = exportType;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	protected void showExportResult(Boolean result) {
		super.onPostExecute(result);
		if (!result)
			Toast.makeText(context, "Export fail !", Toast.LENGTH_SHORT)
					.show();
		else
			Toast.makeText(context, "Exported to " + outputPath,
					Toast.LENGTH_SHORT).show();
	}

	protected Boolean exportInBackground(String... params) {
		// For example, fileName "tags" gives ".../NFC eSuper/tags.xls"; an existing file of that
		// name is overwritten by createWorkbook.
		String filename = fileName + ".xls";
		File sd = Environment.getExternalStorageDirectory();
		sd = new File(sd.getPath(), "NFC eSuper");

		// Create the folder.
		if (!sd.exists())
			sd.mkdirs();

		File file = new File(sd, filename);
		// Recorded before any writing, so the path exists even when the export later fails.
		outputPath = file.getPath();

		try {
			WorkbookSettings wbSettings = new WorkbookSettings();
			// The two type checks are independent ifs; any other exportType writes no workbook and
			// still reaches return true.
			if (exportType.equals("tag_history_list")) {
				wbSettings.setLocale(new Locale("en", "EN"));
				WritableWorkbook workbook = Workbook
						.createWorkbook(file, wbSettings);

				// Create a sheet
				WritableSheet sheet = workbook.createSheet("tag_history_list", 0);

				// get data from database.
				NfcDatabaseHelper dbHelper = NFCApplication.getInstance().getCache();
				List<TagUid> data = dbHelper.getTagUids();

				// export data to file.
				for (int i = 0; i < data.size(); i++) {
					TagUid tagUid = data.get(i);

					// Record i goes to row i with no header row, so the first history entry lands
					// in row 0: name in column 0, uid in 1, timestamp text in 2.
					Label name = new Label(0, i, tagUid.getName());
					Label uid = new Label(1, i, tagUid.getUid());

					Label date = new Label(2, i, tagUid.getCreatedAt());

					sheet.addCell(name);
					sheet.addCell(uid);
					sheet.addCell(date);
				}

				// writing done.
				workbook.write();
				workbook.close();
			}

			if (exportType.equals("register_tag_list")) {
				wbSettings.setLocale(new Locale("en", "EN"));
				WritableWorkbook workbook = Workbook
						.createWorkbook(file, wbSettings);

				// Create a sheet
				WritableSheet sheet = workbook.createSheet("register_tag_list", 0);

				// get data from database.
				NfcDatabaseHelper dbHelper = NFCApplication.getInstance().getCache();
				// Written as name in column 0 and uid in column 1 of a sheet named
				// register_tag_list, the exact layout RegisterListImportTask reads back.
				List<RegisteredTag> data = dbHelper.getTagNames();

				// export data to file.
				for (int i = 0; i < data.size(); i++) {
					RegisteredTag tag = data.get(i);

					Label name = new Label(0, i, tag.getName());
					Label uid = new Label(1, i, tag.getUid());

					sheet.addCell(name);
					sheet.addCell(uid);
				}

				// writing done. and close file.
				workbook.write();
				workbook.close();
			}

		} catch (IOException e) {
			// An IOException, such as an unwritable storage folder, ends the export as a failure
			// without printing a trace.
			return false;
		} catch (WriteException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		return exportInBackground(params);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		showExportResult(result);
	}
}
