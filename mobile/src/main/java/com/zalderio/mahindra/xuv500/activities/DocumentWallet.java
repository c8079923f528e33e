/*
 * Lets the user keep documents in a wallet list: a camera photo or a picked PDF, Word or image
 * file is named in a dialog, stored, and recorded through documentStore, and the list is rebuilt
 * from documentStore. onClick checks permissions and then starts either openCamera (request code
 * 100) or openFilePicker (request code 101), and onActivityResult opens showCaptureNameDialog or
 * showImportNameDialog. Camera results travel through capturedImagePath, which createImageFile
 * sets and which onSaveInstanceState and onCreate carry across recreation. Imports travel through
 * the uriString, mimeType and documentName fields, which onActivityResult sets and the import
 * dialog reads when Save is pressed. Each successful save or rename ends with loadDocuments, which
 * builds a new adapter from documentStore.getDocuments.
 */
package com.zalderio.mahindra.xuv500.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.adapters.DocumentWalletAdapter;
import com.zalderio.mahindra.xuv500.state.AppState;
import com.zalderio.mahindra.xuv500.utils.AppLogger;
import com.zalderio.mahindra.xuv500.utils.PermissionHelper;
import com.zalderio.mahindra.xuv500.youtube.ApiConfig;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/*This Class is used Display the Document Wallet*/
public class DocumentWallet extends Activity implements View.OnClickListener {
    /**
     * Shared by onActivityResult and the import and rename dialogs: it first holds the picked
     * file's display name, then whatever trimmed name the user saves with.
     */
    String documentName;
    /**
     * Absolute path of the temporary camera file made by createImageFile; showCaptureNameDialog
     * decodes the photo from it, so it is written to the saved instance state and restored in
     * onCreate.
     */
    public String capturedImagePath;
    /*to load the document wallet*/
    public List<ApiConfig> documents;
    /*this is used to handle permission*/
    PermissionHelper permissionHelper;
    LinearLayout cameraLayout;
    LinearLayout importLayout;
    ImageView optionsImageView;
    /*this customized textfilter rejects input containing surrogate characters (such as emoji)*/
    public static InputFilter controlCharFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence cs, int start, int end, Spanned spanned, int dstart, int dend) {
            // Each char of the inserted range cs[start, end) is checked, and returning "" drops
            // the whole insertion: pasting "ab" followed by one emoji inserts nothing, because the
            // emoji is stored as two surrogate chars and the first one found ends the loop.
            for (int index = start; index < end; index++) {
                int type = Character.getType(cs.charAt(index));

                if (type == Character.SURROGATE) {
                    return "";
                }
            }
            // Returning null tells the EditText to accept the inserted text unchanged.
            return null;
        }
    };
    /**
     * Backing store for the list: loadDocuments reads it, saveDocument inserts into it and the
     * rename dialog updates it, so onCreate must create it before the first loadDocuments.
     */
    DocumentDatabase documentStore;
    public Uri selectedUri;
    /**
     * uriString and mimeType are set in onActivityResult and read by the import dialog's Save
     * handler; they keep the last picked file's values until the next pick.
     */
    public String uriString;
    public String mimeType;
    /**
     * Content or file URI handed to the camera app as EXTRA_OUTPUT, pointing at the same file
     * whose path is kept in capturedImagePath.
     */
    private Uri cameraOutputUri;
    public RecyclerView documentsList;
    private Button infoButton;
    /**
     * Receives the decoded camera bitmap and the chosen name from the capture dialog's Save
     * button.
     */
    DocumentSaver documentSaver;
    /*true when the last saveDocument call stored the document*/
    private boolean documentSaved;

    /*this is used to open a file picker for the supported document types*/
    private void openFilePicker(Activity pActivity) {
        // One intent is chosen per device: when the upper-cased manufacturer string contains one
        // vendor's name, that vendor's own file-manager pick action with any content type;
        // otherwise, on KitKat and later, an openable-document intent listing the four accepted
        // MIME families in EXTRA_MIME_TYPES; before KitKat, a get-content intent. Every branch
        // returns to onActivityResult under request code 101, where the type is checked again, so
        // a chooser that ignores the list still cannot import other types.
        Intent intent;
        String manufacturer = Build.MANUFACTURER.toUpperCase();
        String[] mimetypes = new String[]{"application/pdf", "image/*", "application/msword", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"};
        if (manufacturer.contains("SAMSUNG")) {
            intent = new Intent("com.sec.android.app.myfiles.PICK_DATA");
            intent.putExtra("CONTENT_TYPE", "*/*");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
            intent.setAction(Intent.ACTION_GET_CONTENT);
        } else {
            intent = new Intent();
            intent.setType("application");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
        }
        pActivity.startActivityForResult(intent, 101);
    }

    /**
     * Null-tolerant close used in the finally blocks; an IOException on close is printed and
     * swallowed, so a failing input close still lets the output stream be closed next.
     */
    private static void closeQuietly(Closeable pCloseable) {
        if (pCloseable != null) {
            try {
                pCloseable.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Copies the content at sourceUri into a fixed folder under external storage and records the
     * name and new file path with documentStore.insertDocument. The supported MIME types each have
     * their own case; the cases differ only in the extension, and "image/jpg" and "image/jpeg"
     * give ".jpg" and ".jpeg". mimeType must be non-null, because a switch on a null String throws
     * NullPointerException; onActivityResult fills it in before the import dialog appears. Any
     * other type falls to default and stores nothing.
     */
    private void saveDocument(String mimeType, String sourceUri, String documentName) {
        FileOutputStream pFileOutputStream = null;
        InputStream pInputStream = null;
        // Reset first so that a failure or an unsupported type in this call reads as failure even
        // when the previous call succeeded; the import dialog tests it right after this method
        // returns.
        documentSaved = false;
        /*copies the document into the BlueSense folder with an extension matching its mimetype*/
        switch (mimeType) {
            case "application/msword": {
                // The folder is created on first use; mkdirs also creates any missing parent
                // directories.
                File path = new File(Environment.getExternalStorageDirectory() + File.separator + "BlueSense" + File.separator);
                Environment.getExternalStorageDirectory().getPath();
                if (!path.exists()) {
                    path.mkdirs();
                }
                // The time fields are joined with '-' rather than ':', so the generated file name
                // contains no colon.
                SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault());
                String lDate = timestampFormat.format(new Date());
                // The stored file name is the chosen name followed directly by the "yyyy-MM-dd
                // HH-mm-ss" timestamp and the extension, with no separator. The timestamp has
                // one-second resolution, so two saves of the same name in the same second share a
                // file, and FileOutputStream truncates the earlier copy.
                File lFile = new File(path, documentName + lDate + ".doc");
                try {
                    // Any exception from opening either stream, reading or writing jumps to the
                    // catch before insertDocument, so the insert happens only after every byte has
                    // been copied, and documentSaved stays false.
                    pFileOutputStream = new FileOutputStream(lFile);
                    int lReadLength = 0;
                    pInputStream = getContentResolver().openInputStream(android.net.Uri.parse(sourceUri));

                    // Copies in 4 KB chunks until read returns -1 at the end of the stream; only
                    // the first lReadLength bytes of each chunk are written, so a short last read
                    // of, say, 1000 bytes adds exactly 1000 bytes.
                    byte[] buffer = new byte[4 * 1024];
                    while ((lReadLength = pInputStream.read(buffer)) != -1) {
                        pFileOutputStream.write(buffer, 0, lReadLength);
                    }
                    pFileOutputStream.flush();
                    pFileOutputStream.close();
                    // The insert comes after the stream is flushed and closed, so the recorded
                    // path names a complete file.
                    documentStore.insertDocument(documentName, lFile.getPath());
                    documentSaved = true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    closeQuietly(pInputStream);
                    closeQuietly(pFileOutputStream);
                }
                break;
            }
            case "application/vnd.openxmlformats-officedocument.wordprocessingml.document": {
                File path = new File(Environment.getExternalStorageDirectory() + File.separator + "BlueSense" + File.separator);
                Environment.getExternalStorageDirectory().getPath();
                if (!path.exists()) {
                    path.mkdirs();
                }
                SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault());
                String lDate = timestampFormat.format(new Date());
                File lFile = new File(path, documentName + lDate + ".docx");
                try {
                    pFileOutputStream = new FileOutputStream(lFile);
                    int lReadLength = 0;
                    pInputStream = getContentResolver().openInputStream(android.net.Uri.parse(sourceUri));
                    byte[] buffer = new byte[4 * 1024];
                    while ((lReadLength = pInputStream.read(buffer)) != -1) {
                        pFileOutputStream.write(buffer, 0, lReadLength);
                    }
                    pFileOutputStream.flush();
                    pFileOutputStream.close();
                    documentStore.insertDocument(documentName, lFile.getPath());
                    documentSaved = true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    closeQuietly(pInputStream);
                    closeQuietly(pFileOutputStream);
                }
                break;
            }
            case "application/pdf": {
                File path = new File(Environment.getExternalStorageDirectory() + File.separator + "BlueSense" + File.separator);
                Environment.getExternalStorageDirectory().getPath();
                if (!path.exists()) {
                    path.mkdirs();
                }
                SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault());
                String lDate = timestampFormat.format(new Date());
                File lFile = new File(path, documentName + lDate + ".pdf");
                try {
                    pFileOutputStream = new FileOutputStream(lFile);

                    int lReadLength = 0;
                    pInputStream = getContentResolver().openInputStream(Uri.parse(sourceUri));
                    byte[] buffer = new byte[4 * 1024];
                    while ((lReadLength = pInputStream.read(buffer)) != -1) {
                        pFileOutputStream.write(buffer, 0, lReadLength);
                    }
                    pFileOutputStream.flush();
                    pFileOutputStream.close();
                    documentStore.insertDocument(documentName, lFile.getPath());
                    documentSaved = true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    closeQuietly(pInputStream);
                    closeQuietly(pFileOutputStream);
                }
                break;
            }
            case "image/png": {
                File path = new File(Environment.getExternalStorageDirectory() + File.separator + "BlueSense" + File.separator);
                Environment.getExternalStorageDirectory().getPath();
                if (!path.exists()) {
                    path.mkdirs();
                }
                SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault());
                String lDate = timestampFormat.format(new Date());
                File lFile = new File(path, documentName + lDate + ".png");
                try {
                    pFileOutputStream = new FileOutputStream(lFile);
                    int lReadLength = 0;
                    pInputStream = getContentResolver().openInputStream(Uri.parse(sourceUri));
                    byte[] buffer = new byte[4 * 1024];
                    while ((lReadLength = pInputStream.read(buffer)) != -1) {
                        pFileOutputStream.write(buffer, 0, lReadLength);
                    }
                    pFileOutputStream.flush();
                    pFileOutputStream.close();
                    documentStore.insertDocument(documentName, lFile.getPath());
                    documentSaved = true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    closeQuietly(pInputStream);
                    closeQuietly(pFileOutputStream);
                }
                break;
            }
            case "image/jpg": {
                File path = new File(Environment.getExternalStorageDirectory() + File.separator + "BlueSense" + File.separator);
                Environment.getExternalStorageDirectory().getPath();
                if (!path.exists()) {
                    path.mkdirs();
                }
                SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault());
                String lDate = timestampFormat.format(new Date());
                File lFile = new File(path, documentName + lDate + ".jpg");
                try {
                    pFileOutputStream = new FileOutputStream(lFile);
                    int lReadLength = 0;
                    pInputStream = getContentResolver().openInputStream(Uri.parse(sourceUri));
                    byte[] buffer = new byte[4 * 1024];
                    while ((lReadLength = pInputStream.read(buffer)) != -1) {
                        pFileOutputStream.write(buffer, 0, lReadLength);
                    }

                    pFileOutputStream.flush();
                    pFileOutputStream.close();
                    documentStore.insertDocument(documentName, lFile.getPath());
                    documentSaved = true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    closeQuietly(pInputStream);
                    closeQuietly(pFileOutputStream);
                }
                break;
            }
            case "image/jpeg": {
                File path = new File(Environment.getExternalStorageDirectory() + File.separator + "BlueSense" + File.separator);
                Environment.getExternalStorageDirectory().getPath();
                if (!path.exists()) {
                    path.mkdirs();
                }
                SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault());
                String lDate = timestampFormat.format(new Date());
                File lFile = new File(path, documentName + lDate + ".jpeg");
                try {
                    pFileOutputStream = new FileOutputStream(lFile);
                    int lReadLength = 0;
                    pInputStream = getContentResolver().openInputStream(Uri.parse(sourceUri));
                    byte[] buffer = new byte[4 * 1024];
                    while ((lReadLength = pInputStream.read(buffer)) != -1) {
                        pFileOutputStream.write(buffer, 0, lReadLength);
                    }
                    pFileOutputStream.flush();
                    pFileOutputStream.close();
                    documentStore.insertDocument(documentName, lFile.getPath());
                    documentSaved = true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    closeQuietly(pInputStream);
                    closeQuietly(pFileOutputStream);
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Shows the just-taken photo at reduced size and asks for a name; it relies on
     * capturedImagePath pointing at the file the camera wrote. The dialog is not cancelable, so it
     * closes only through Cancel or a Save with a non-empty name.
     */
    private void showCaptureNameDialog() {
        final Dialog lCaptureDialog = new Dialog(DocumentWallet.this);
        lCaptureDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        lCaptureDialog.setContentView(R.layout.custom_dialog_documentwallet);
        lCaptureDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        final Window window = lCaptureDialog.getWindow();
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        lCaptureDialog.setCancelable(false);
        Button lCancel = (Button) lCaptureDialog.findViewById(R.id.cancel);
        Button lSave = (Button) lCaptureDialog.findViewById(R.id.save);
        final EditText lDocName = (EditText) lCaptureDialog.findViewById(R.id.custom_dialog_document_docname);
        // The name field rejects surrogate characters and caps input at 50 chars; all three
        // dialogs use the same pair of filters.
        lDocName.setFilters(new InputFilter[]{controlCharFilter, new InputFilter.LengthFilter(50)});
        ImageView lImage = (ImageView) lCaptureDialog.findViewById(R.id.documentWallet_imgvw);
        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(capturedImagePath, options);
        options.inJustDecodeBounds = false;
        // inSampleSize 4 decodes every fourth pixel in each direction, so a 4000 x 3000 photo
        // becomes a 1000 x 750 bitmap, one sixteenth of the pixels.
        options.inSampleSize = 4;
        options.inPurgeable = true;
        Bitmap bm = BitmapFactory.decodeFile(capturedImagePath, options);
        // The preview is set to 300 by 300 pixels regardless of the photo's proportions.
        lImage.getLayoutParams().height = 300;
        lImage.getLayoutParams().width = 300;
        lImage.setImageBitmap(bm);

        lCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only closes the dialog; the photo file made by createImageFile is left
                // where it is.
                lCaptureDialog.cancel();
            }
        });
        lSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is trimmed, so input of only spaces counts as empty and keeps the
                // dialog open with a prompt.
                String mDocName = lDocName.getText().toString().trim();
                if (!mDocName.isEmpty()) {
                    lCaptureDialog.dismiss();
                    try {
                        // The photo is decoded again with the same sample size for saving, so the
                        // bitmap passed on has the same reduced resolution as the preview.
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(capturedImagePath, options);
                        options.inJustDecodeBounds = false;
                        options.inSampleSize = 4;
                        options.inPurgeable = true;
                        Bitmap bm = BitmapFactory.decodeFile(capturedImagePath, options);
                        // Any exception thrown by the decode or by saveBitmap is caught and
                        // reported as a failed save, and loadDocuments is then skipped.
                        documentSaver.saveBitmap(bm, mDocName);
                        loadDocuments();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        AppLogger.showToast(DocumentWallet.this, "Document Save Failed");
                    }
                } else {
                    AppLogger.showToast(DocumentWallet.this, "Please Enter File Name");
                }
            }
        });
        lCaptureDialog.show();
    }

    /**
     * Asks for a name for the file picked in onActivityResult, pre-filled with defaultName, and on
     * Save copies the file with saveDocument using the uriString and mimeType fields, which
     * onActivityResult sets before calling this method.
     */
    private void showImportNameDialog(String defaultName) {
        final Dialog lImportDialog = new Dialog(DocumentWallet.this);
        lImportDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        lImportDialog.setContentView(R.layout.custom_dialog_doc);
        lImportDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        final Window window = lImportDialog.getWindow();
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        lImportDialog.setCancelable(false);
        Button lCancel = (Button) lImportDialog.findViewById(R.id.cancel);
        Button lSave = (Button) lImportDialog.findViewById(R.id.save);
        final EditText lDocName = (EditText) lImportDialog.findViewById(R.id.custom_dialog_document_docname);
        lDocName.setFilters(new InputFilter[]{controlCharFilter, new InputFilter.LengthFilter(50)});
        lDocName.setText(defaultName);
        lCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lImportDialog.cancel();
            }
        });
        lSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed name replaces the picked display name in documentName and becomes
                // both the stored file's name prefix and the recorded name.
                documentName = lDocName.getText().toString();
                documentName = documentName.trim();
                if (!documentName.isEmpty()) {
                    lImportDialog.dismiss();
                    // saveDocument returns only after the copy has finished, so documentSaved
                    // reflects this save when it is tested below.
                    saveDocument(mimeType, uriString, documentName);
                    if (documentSaved) {
                        AppLogger.showToast(DocumentWallet.this, "Document Uploaded Successfully");
                    } else {
                        AppLogger.showToast(DocumentWallet.this, "Document Upload Failed");
                    }
                    // The list is reloaded after both success and failure.
                    loadDocuments();
                } else {
                    AppLogger.showToast(DocumentWallet.this, "Please Enter File Name");
                }
            }
        });
        lImportDialog.show();
    }

    /**
     * Starts the camera app with request code 100 only when the CAMERA permission is granted, a
     * camera activity resolves and createImageFile succeeds. Without the permission it only
     * requests it with code 246 and does not start the camera in this call.
     */
    private void openCamera() {
        permissionHelper = new PermissionHelper();
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // resolveActivity returns null when no installed app handles ACTION_IMAGE_CAPTURE;
            // starting the intent then would throw ActivityNotFoundException, so a toast is shown
            // instead.
            if (takePictureIntent.resolveActivity(getPackageManager()) == null) {
                AppLogger.showToast(this, "Sorry You Dont have camera app");
            } else {
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                } catch (IOException ex) {
                    // the camera is not started when the image file cannot be created
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // Above KitKat the file is shared through a FileProvider content URI, whose
                    // authority string must match a provider declared for the app; older versions
                    // pass a plain file URI.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                        cameraOutputUri = FileProvider.getUriForFile(this, "com.zalderio.mahindra.xuv500.provider", photoFile);
                    } else {
                        cameraOutputUri = Uri.fromFile(photoFile);
                    }
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraOutputUri);
                    startActivityForResult(takePictureIntent, 100);
                }
            }
        } else {
            permissionHelper.requestCameraPermission(this, 246);
        }
    }

    /**
     * Creates an empty .jpg in the app's external Pictures folder and records its path in
     * capturedImagePath before returning it. The "yyyyMMdd_HHmmss" stamp goes into the prefix, and
     * createTempFile adds its own digits before ".jpg", so two calls in the same second still get
     * different files. If the file cannot be created, createTempFile throws IOException and
     * openCamera does not start the camera.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  // prefix
                ".jpg",         // suffix
                storageDir      // directory
        );
        // Remember the path so the captured image can be decoded later
        capturedImagePath = image.getAbsolutePath();
        return image;
    }

    /*
        To find the fileName to import
     */
    public String getDisplayName(Uri uri) {

        // For a content URI the name is the DISPLAY_NAME column of the first row the provider
        // returns; the cursor is closed in finally even if reading the column throws.
        String displayName = null;

        if (uri.getScheme().equals("content")) {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);

            try {

                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    displayName = cursor.getString(columnIndex);
                }

            } finally {

                if (cursor != null) {
                    cursor.close();
                }
            }

        }

        // When no name came from the provider, including for non-content URIs, the text after the
        // last '/' of the URI path is used, so "/storage/docs/a.pdf" yields "a.pdf"; a path with
        // no '/' is returned whole.
        if (displayName == null) {

            displayName = uri.getPath();
            int cut = displayName.lastIndexOf('/');

            if (cut != -1) {
                displayName = displayName.substring(cut + 1);
            }
        }
        return displayName;
    }

    /**
     * Looks the type up by the path's extension: the path becomes a file URI,
     * getFileExtensionFromUrl takes the text after the last dot, and MimeTypeMap maps it, so
     * "/x/report.pdf" gives "application/pdf"; an unknown or missing extension gives null.
     */
    public String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(url)).toString());
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        type = mime.getMimeTypeFromExtension(extension);
        return type;
    }

    /**
     * Replaces the list contents with a fresh adapter and layout manager built from
     * documentStore.getDocuments on every call. It is called from onCreate and after each save or
     * rename, so documentStore and documentsList must already be set.
     */
    public void loadDocuments() {
        /*retrieving the documents from the database*/
        documents = documentStore.getDocuments();
        final DocumentWalletAdapter lDocumentAdapter = new DocumentWalletAdapter(this, documents);
        documentsList.setLayoutManager(new LinearLayoutManager(DocumentWallet.this));
        documentsList.setAdapter(lDocumentAdapter);
    }

    /**
     * Shows the current name for editing and, for image documents, a 300 by 300 preview decoded
     * from documentUri as a file path. On Save it passes documentPath and the trimmed new name to
     * documentStore.updateDocument and reloads the list; this method does not rename the file on
     * disk.
     */
    public void showRenameDialog(final String documentPath, String currentName, String documentExtension, final String documentUri) {
        final Dialog lRenameDialog = new Dialog(DocumentWallet.this);
        lRenameDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        lRenameDialog.setContentView(R.layout.custom_dialof_rename);
        lRenameDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        final Window window = lRenameDialog.getWindow();
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        lRenameDialog.setCancelable(false);
        Button lCancel = (Button) lRenameDialog.findViewById(R.id.cancel);
        Button lSave = (Button) lRenameDialog.findViewById(R.id.save);
        final EditText lDocName = (EditText) lRenameDialog.findViewById(R.id.custom_dialog_document_docname);
        lDocName.setFilters(new InputFilter[]{controlCharFilter, new InputFilter.LengthFilter(50)});
        lDocName.setText(currentName);
        ImageView lImage = (ImageView) lRenameDialog.findViewById(R.id.documentWallet_imgvw);
        BitmapFactory.Options options;
        // documentExtension must include the leading dot and match exactly, so ".JPG" gets no
        // preview and the image view keeps its layout default.
        if (documentExtension.equals(".jpeg") || documentExtension.equals(".png") || documentExtension.equals(".jpg")) {
            options = new BitmapFactory.Options();
            // Unlike the capture dialog, there is no bounds-only pass here; the image is decoded
            // once at a quarter of its width and height.
            options.inJustDecodeBounds = false;
            options.inSampleSize = 4;
            options.inPurgeable = true;
            Bitmap bm = BitmapFactory.decodeFile(documentUri, options);
            lImage.getLayoutParams().height = 300;
            lImage.getLayoutParams().width = 300;
            lImage.setImageBitmap(bm);
        }
        lCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lRenameDialog.cancel();
            }
        });
        lSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                documentName = lDocName.getText().toString();
                documentName = documentName.trim();
                if (!documentName.isEmpty()) {
                    lRenameDialog.dismiss();
                    // This handler also overwrites the documentName field, which the import flow
                    // reuses.
                    documentStore.updateDocument(documentPath, documentName);
                    loadDocuments();
                    AppLogger.showToast(DocumentWallet.this, "Document Updated Successfully");
                } else {
                    AppLogger.showToast(DocumentWallet.this, "Please Enter File Name");
                }
            }
        });
        lRenameDialog.show();
    }

    /**
     * Handles the two launched activities by request code: 100 is the camera started by openCamera
     * and 101 the picker started by openFilePicker. Any result other than RESULT_OK, such as the
     * user backing out, does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 100:
                if (resultCode == Activity.RESULT_OK) {
                    // The camera wrote the photo to the file at capturedImagePath, so the dialog
                    // decodes from that path rather than from the returned intent.
                    showCaptureNameDialog();
                }
                break;
            case 101:
                if (resultCode == Activity.RESULT_OK) {
                    selectedUri = data.getData();
                    // documentName starts as the provider's display name and is the default shown
                    // in the import dialog.
                    documentName = getDisplayName(selectedUri);
                    uriString = data.getDataString();
                    mimeType = getContentResolver().getType(selectedUri);
                    // When the provider reports no MIME type, the extension of the URI's last path
                    // segment is mapped by hand to one of the six types saveDocument handles.
                    if (mimeType == null) {
                        // In this fallback documentName becomes the last path segment, extension
                        // included, and that is the dialog's default name.
                        documentName = selectedUri.getLastPathSegment();
                        // The switch key is everything from the last dot: "scan.v2.pdf" has its
                        // last dot at index 7, giving ".pdf". With no dot, lastIndexOf returns -1,
                        // Math.max lifts it to 0, and the whole name becomes the key, which
                        // matches no case. Matching is case-sensitive, so ".PDF" also reaches
                        // default.
                        switch (documentName.substring(Math.max(0, documentName.lastIndexOf(".")))) {
                            case ".pdf": {
                                mimeType = "application/pdf";
                                showImportNameDialog(documentName);
                                break;
                            }
                            case ".doc": {
                                mimeType = "application/msword";
                                showImportNameDialog(documentName);
                                break;
                            }
                            case ".docx": {
                                mimeType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
                                showImportNameDialog(documentName);
                                break;
                            }
                            case ".png": {
                                mimeType = "image/png";
                                showImportNameDialog(documentName);
                                break;
                            }
                            case ".jpg": {
                                mimeType = "image/jpg";
                                showImportNameDialog(documentName);
                                break;
                            }
                            case ".jpeg": {
                                mimeType = "image/jpeg";
                                showImportNameDialog(documentName);
                                break;
                            }
                            default: {
                                AppLogger.showToast(this, "Please Select the supported " + "file" + '(' + ".pdf,.doc,.docx,.jpeg,.jpg,.png");
                                break;
                            }
                        }
                    } else if (mimeType.equals("application/pdf")
                            || mimeType.equals("application/msword")
                            || mimeType.equals("image/jpeg")
                            || mimeType.equals("image/jpg")
                            || mimeType.equals("image/png")
                            || mimeType.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document")) {
                        // A reported type is accepted only if it is one of the six strings
                        // saveDocument has a case for, so every type that reaches the dialog can
                        // be copied.
                        showImportNameDialog(documentName);
                    } else {
                        AppLogger.showToast(this, "Please Select the supported file(.pdf,.doc,.docx,.jpeg,.jpg,.png)");
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // Dispatches the three views wired in onCreate. Import needs both read and write storage
        // permission, since saveDocument reads the picked URI and writes to external storage; if
        // either is missing, storage permission is requested with code 242 and the picker is not
        // opened in this call.
        switch (view.getId()) {
            case R.id.documentwallet_documents_cameralayout:
                openCamera();
                break;
            case R.id.documentwallet_documents_importlayout:
                permissionHelper = new PermissionHelper();
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    openFilePicker(this);
                } else {
                    permissionHelper.requestStoragePermission(this, 242);
                }
                break;
            // The info button sets the AppState return-home flag and finishes with RESULT_OK for
            // the activity that started this one.
            case R.id.info:
                AppState.setReturnHome(true);
                setResult(RESULT_OK);
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * This activity can be destroyed while the camera app is in front; saving capturedImagePath
     * lets onCreate restore it, so the result for request 100 still finds the photo.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("capturedImagePath", capturedImagePath);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The path is restored before anything else, so a recreated activity that then receives
        // the camera result can decode the photo.
        if (savedInstanceState != null) {
            capturedImagePath = savedInstanceState.getString("capturedImagePath");
        }
        // setContentView must come before every findViewById below, which would otherwise return
        // null.
        setContentView(R.layout.activity_document_wallet);
        /*getting the reference of recyclerview*/
        documentsList = (RecyclerView) findViewById(R.id.documentwallet_documents_rcylvw);
        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size,
        // so it can skip a full relayout when the adapter changes.
        documentsList.setHasFixedSize(true);
        documentsList.setNestedScrollingEnabled(false);
        documentSaver = new DocumentSaver(this);
        /*getting the reference of camera layout to open the camera*/
        cameraLayout = (LinearLayout) findViewById(R.id.documentwallet_documents_cameralayout);
        cameraLayout.setOnClickListener(this);
        infoButton = (Button) findViewById(R.id.info);
        infoButton.setOnClickListener(this);
        importLayout = (LinearLayout) findViewById(R.id.documentwallet_documents_importlayout);
        importLayout.setOnClickListener(this);
        optionsImageView = (ImageView) findViewById(R.id.documentwallet_adapter_imagevwoptions);

        // documentStore is created before loadDocuments, which reads it straight away.
        documentStore = new DocumentDatabase(this);
        /*load the stored documents into the recyclerview*/
        loadDocuments();
    }
}
