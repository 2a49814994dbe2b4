package com.garrotor.advert;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Test stand-in for the apps a user reaches from the folder picker: a document provider serving one
 * folder (document id "pictures", kept in the app's cache directory) as a real device's documents
 * app does, and the media store's scan call, which records the paths handed to it.
 */
final class PickedFolderProvider extends DocumentsProvider {

    static final String AUTHORITY = "org.example.docs";
    static final Uri TREE = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "pictures");

    private File folder() {
        File folder = new File(getContext().getCacheDir(), "picked");
        folder.mkdirs();
        return folder;
    }

    private File fileOf(String documentId) throws FileNotFoundException {
        if (documentId.equals("pictures")) {
            return folder();
        }
        if (!documentId.startsWith("pictures/")) {
            throw new FileNotFoundException(documentId);
        }
        return new File(folder(), documentId.substring("pictures/".length()));
    }

    /** Registers the provider under AUTHORITY, set up as the system requires of a document provider. */
    static PickedFolderProvider install() {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        return Robolectric.buildContentProvider(PickedFolderProvider.class).create(info).get();
    }

    /** The files in the picked folder. */
    File[] files() {
        return folder().listFiles();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        MatrixCursor roots = new MatrixCursor(new String[] {DocumentsContract.Root.COLUMN_ROOT_ID, DocumentsContract.Root.COLUMN_DOCUMENT_ID});
        roots.addRow(new Object[] {"pictures", "pictures"});
        return roots;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        File file = fileOf(documentId);
        MatrixCursor row = new MatrixCursor(new String[] {DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE,
                DocumentsContract.Document.COLUMN_FLAGS});
        row.addRow(new Object[] {documentId, file.getName(),
                file.isDirectory() ? DocumentsContract.Document.MIME_TYPE_DIR : "application/octet-stream",
                file.isDirectory() ? DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE : DocumentsContract.Document.FLAG_SUPPORTS_WRITE});
        return row;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) throws FileNotFoundException {
        MatrixCursor rows = new MatrixCursor(new String[] {DocumentsContract.Document.COLUMN_DOCUMENT_ID});
        for (String name : fileOf(parentDocumentId).list()) {
            rows.addRow(new Object[] {parentDocumentId + "/" + name});
        }
        return rows;
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        return documentId.startsWith(parentDocumentId + "/");
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException {
        String extension = mimeType.substring(mimeType.indexOf('/') + 1);
        String documentId = parentDocumentId + "/" + displayName + "." + extension;
        try {
            fileOf(documentId).createNewFile();
        } catch (java.io.IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return documentId;
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileOf(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    /** The media store's part: a scan request names a file, which is recorded. */
    static final class MediaStoreScans extends ContentProvider {
        final List<String> scanned = java.util.Collections.synchronizedList(new ArrayList<>());

        static MediaStoreScans install() {
            ProviderInfo info = new ProviderInfo();
            info.authority = MediaStore.AUTHORITY;
            return Robolectric.buildContentProvider(MediaStoreScans.class).create(info).get();
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            scanned.add(arg);
            Bundle out = new Bundle();
            out.putParcelable(android.content.Intent.EXTRA_STREAM, MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(String.valueOf(scanned.size())).build());
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
