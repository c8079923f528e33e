package com.zalderio.mahindra.xuv500.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;

import com.zalderio.mahindra.xuv500.utils.AppLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DocumentSaver {
	/** To Know about Context. */
	private Context context;
	/** To Know about DocumentDatabase. */
	private DocumentDatabase documentDatabase;

	/**
	 * Constructor for the DocumentSaver class.
	 * 
	 * @param context
	 *            : The context of the file.
	 */
	public DocumentSaver(final Context context) {
		this.context = context;
	}

	/**
	 * To save the file on local storage.
	 * 
	 * @param pBitmap
	 *            : The image of document to be saved.
	 * @param name
	 *            : The name of the image.
	 */
	public void saveBitmap(final Bitmap pBitmap, final String name) {

		// Images go in a BlueSense folder under external storage, created on the first save.
		File appDir = new File(Environment.getExternalStorageDirectory()
				+ "/BlueSense");
		final String root = Environment.getExternalStorageDirectory().getPath();
		// A null or empty name saves nothing and shows no message.
		if (!TextUtils.isEmpty(name)) {
			if (!appDir.exists()) {
				new File(root + "/BlueSense/").mkdirs();
			}
			// The timestamp makes file names unique to the second. The same name saved twice
			// within one second overwrites the file.
			String timestamp = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss",
					Locale.getDefault()).format(new Date());
			File file = new File(new File(root + "/BlueSense/"), name
					+ timestamp + ".jpg");
			try {
				FileOutputStream out = new FileOutputStream(file);
				try {
					pBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
					out.flush();
				} finally {
					out.close();
				}
				// The database row and message come only after the file is written. A write
				// failure skips both and shows a failure message.
				documentDatabase = new DocumentDatabase(context);
				documentDatabase.insertDocument(name, file.getPath());
				AppLogger.showToast(context, "Document Uploaded Successfully");
			} catch (Exception e) {
				e.printStackTrace();
				AppLogger.showToast(context, "Document Save Failed");
			}
		}
	}
}
