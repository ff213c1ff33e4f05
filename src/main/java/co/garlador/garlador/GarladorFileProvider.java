package co.garlador.garlador;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the SDK's media files, those in AndroidUtils.getMediaDir, read-only to
 * the apps a share grants them to.
 */
public class GarladorFileProvider extends ContentProvider {
    /**
     * The content uri of a file in the media directory. Throws NullPointerException where no
     * provider has the authority.
     */
    static Uri getUriForFile(@NonNull Context context, @NonNull String authority, @NonNull File file) {
        if (context.getPackageManager().resolveContentProvider(authority, 0) == null) {
            throw new NullPointerException("No provider with authority " + authority);
        }
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority)
                .appendPath(file.getName()).build();
    }

    /** The served file of the uri; only its last segment counts, so it stays in the directory. */
    private File getFile(@NonNull Uri uri) {
        return new File(AndroidUtils.getMediaDir(getContext()), new File(uri.getPath()).getName());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    /** By the file's extension: the media types' own, then the platform's table. */
    @Override
    public String getType(@NonNull Uri uri) {
        String name = uri.getPath();
        for (MediaType type : MediaType.values()) {
            if (name.endsWith(type.extension)) {
                return type.mimeType;
            }
        }
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1));
        return type != null ? type : "application/octet-stream";
    }

    @Override
    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(getFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
