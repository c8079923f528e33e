package com.zalderio.mahindra.xuv500.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import com.zalderio.mahindra.xuv500.utils.AppLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Opens a stored document (PDF, Word or Excel) of the document wallet in a viewer app. The file is
 * handed over as a content Uri of the app's FileProvider with read permission, typed from its
 * extension.
 */
public class FileOpener {

    /** Authority of the FileProvider declared in the manifest. */
    private static final String AUTHORITY = "com.zalderio.mahindra.xuv500.provider";

    /**
     * Starts ACTION_VIEW on the file. Shows a message when no installed app can view its type.
     *
     * @param file    the stored document
     * @param context the screen that opens it
     * @throws IOException when the file is not there
     */
    public void openFile(File file, Context context) throws IOException {
        if (!file.exists()) {
            throw new FileNotFoundException(file.getPath());
        }
        Uri uri = FileProvider.getUriForFile(context, AUTHORITY, file);
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, type != null ? type : "*/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppLogger.showToast(context, "No application found to open this file");
        }
    }
}
