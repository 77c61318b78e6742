package android.liqucn.database;

import android.database.Cursor;

/**
 * Maps the current row of a cursor to an object. The caller positions the cursor.
 */
public interface DatabaseBuilder<T> {

    T build(Cursor cursor);
}
