// Stand-in for ActiveAndroid's query.Select (the library is served by no registry): a one-row query
// on a model's table, as the app uses it:
// new Select().from(Profile.class).where("id = ?", id).orderBy("id DESC").executeSingle().
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

public final class Select {
    private Class<? extends Model> type;
    private String where;
    private Object[] args;
    private String orderBy;

    /**
     * Returns this Select, unlike ActiveAndroid, whose from gives a separate From query object.
     */
    public Select from(Class<? extends Model> table) {
        type = table;
        return this;
    }

    /** A SQL condition with ? placeholders; the arguments are bound as parameters. */
    public Select where(String clause, Object... args) {
        where = clause;
        this.args = args;
        return this;
    }

    public Select orderBy(String order) {
        orderBy = order;
        return this;
    }

    /** The first matching row as a model, or null when no row matches. */
    @SuppressWarnings("unchecked")
    public <T extends Model> T executeSingle() {
        // Stub-only check; in ActiveAndroid, where and executeSingle hang off from's result.
        if (type == null) {
            throw new IllegalStateException("Select.from(Class) was not called");
        }
        String[] selectionArgs = null;
        if (args != null) {
            selectionArgs = new String[args.length];
            for (int i = 0; i < args.length; i++) {
                Object arg = args[i];
                // A null argument stays null, which SQLite refuses with an IllegalArgumentException.
                selectionArgs[i] = arg == null ? null
                        : arg instanceof Boolean ? ((Boolean) arg ? "1" : "0") : arg.toString();
            }
        }
        String table = ActiveAndroid.tableFor(type);
        Cursor cursor = ActiveAndroid.getDatabase()
                .query(table, null, where, selectionArgs, null, null, orderBy, "1");
        try {
            return cursor.moveToFirst() ? (T) ActiveAndroid.load(type, cursor) : null;
        } finally {
            cursor.close();
        }
    }
}
