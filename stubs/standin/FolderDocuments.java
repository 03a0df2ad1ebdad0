/*
 * A document id is a path after its colon, read against the served folder's parent, so each level
 * adds one name.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for the system's document provider of shared storage, which Robolectric lacks: it
 * serves one folder of this machine as a document tree, so that the tree URI the system's folder
 * picker hands to the app can be listed and its documents deleted. A plain ContentProvider, as
 * Robolectric's resolver queries in the old form that DocumentsProvider refuses.
 */
public class FolderDocuments extends ContentProvider {
    static final String AUTHORITY = "standin.documents";
    private static File root;

    /** Serves folder and returns its tree URI, as the folder picker returns it. */
    public static Uri tree(File folder) {
        root = folder;
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        Robolectric.buildContentProvider(FolderDocuments.class).create(info);
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:" + folder.getName());
    }

    private static File file(String documentId) {
        return new File(root.getParentFile(), documentId.substring(documentId.indexOf(':') + 1));
    }

    /** A document, or the children of one when the URI ends with "children". */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        String documentId = DocumentsContract.getDocumentId(uri);
        boolean children = "children".equals(uri.getLastPathSegment());
        String[] names = children ? file(documentId).list() : new String[]{null};
        for (String name : names) {
            String id = name == null ? documentId : documentId + "/" + name;
            File file = file(id);
            if (file.exists()) {
                cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id)
                        .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                        .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/zip")
                        .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_DELETE);
            }
        }
        return cursor;
    }

    /** A document's content, as ContentResolver.openInputStream reads it. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode is ignored: files always open read-only.
        return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /** DocumentsContract.deleteDocument calls this with the document's URI. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if ("android:deleteDocument".equals(method)) {
            file(DocumentsContract.getDocumentId(extras.getParcelable("uri"))).delete();
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Unlike DocumentsProvider, which throws UnsupportedOperationException from insert, update
        // and delete, these return null or 0.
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
