// Stand-in for ActiveAndroid's Model (the library is served by no registry): the base of the ORM's
// tables. A subclass names its table with @Table and its columns with @Column; the row id lives
// here in the table's "id" column.
package com.activeandroid;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public abstract class Model {
    private Long id;

    /** The row id, or null while the model has not been saved. */
    public final Long getId() {
        return id;
    }

    final void setId(Long id) {
        this.id = id;
    }

    /** Inserts a new row (and takes its id), or writes this model's values over its row. */
    public final void save() {
        // ActiveAndroid's save returns the row id; this one returns nothing.
        String table = ActiveAndroid.tableFor(getClass());
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        ContentValues values = ActiveAndroid.valuesOf(this);
        if (id == null) {
            id = db.insertOrThrow(table, null, values);
        } else {
            values.put("id", id);
            db.replaceOrThrow(table, null, values);
        }
    }
}
