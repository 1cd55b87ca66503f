// Stand-in for the device's MediaStore provider, which Robolectric lacks: each Downloads row that is
// inserted is a file in shared storage, in the folder named by its RELATIVE_PATH.
package app.lordaza;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class DescargasDelEquipo extends ContentProvider {
    /**
     * A row's id is its index in this list, so ids run 0, 1, 2 in insert order; nothing is ever
     * removed.
     */
    private final List<File> archivos = new ArrayList<>();

    @Override public boolean onCreate() { return true; }

    @Override public Uri insert(Uri uri, ContentValues v) {
        File dir = Environment.getExternalStoragePublicDirectory(v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // Creates the folder named by RELATIVE_PATH under public storage; if it is missing and
        // cannot be made, insert returns null, which is how a failed insert looks.
        if (!dir.isDirectory() && !dir.mkdirs()) return null;
        // Only the path is recorded; the file appears when the caller opens the returned uri for
        // writing.
        archivos.add(new File(dir, v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)));
        return ContentUris.withAppendedId(uri, archivos.size() - 1);
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String modo) throws FileNotFoundException {
        // Maps the uri back to its list index; an unknown id throws. Opening in a write mode such
        // as "w" creates the file.
        return ParcelFileDescriptor.open(archivos.get((int) ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(modo));
    }

    /**
     * The remaining operations answer nothing: no rows, no type, nothing updated or deleted.
     */
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
}
