/*
 * Stand-in for org.litepal.crud.LitePalSupport (LitePal ORM, not served): base of a stored model.
 * Its stored columns are the model's own non-static, non-transient fields of simple types
 * (numbers, boolean, char, String, Date), named by the lower-cased field name; the row id is the
 * column "id". The nested Store does the SQLite work for LitePal and FluentQuery.
 */
package org.litepal.crud;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import org.litepal.annotation.Column;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class LitePalSupport {
    private static final String TAG = "LitePal";

    /** Row id once saved or loaded; 0 for a model not stored yet. */
    transient long baseObjId;

    /**
     * Inserts this model, or updates its row if it was saved or loaded before. Returns false if
     * the database refused it (for example a duplicate unique value).
     */
    public boolean save() {
        try {
            Store.save(this);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "save failed: " + e);
            return false;
        }
    }

    /**
     * Updates every row matching the conditions (conditions[0] is the where clause, the rest its
     * arguments) with this model's values, or inserts this model when none matches.
     */
    public boolean saveOrUpdate(String... conditions) {
        try {
            Store.saveOrUpdate(this, conditions);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "saveOrUpdate failed: " + e);
            return false;
        }
    }

    public static final class Store {
        private static final String DB_NAME = "litepal.db";
        private static SQLiteOpenHelper helper;
        private static final Set<Class<?>> tablesReady = new HashSet<>();

        private Store() {
        }

        public static synchronized void init(Context context) {
            if (helper == null) {
                helper = new SQLiteOpenHelper(context.getApplicationContext(), DB_NAME, null, 1) {
                    @Override
                    public void onCreate(SQLiteDatabase db) {
                        // Tables are made per model class on first use.
                    }

                    @Override
                    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    }
                };
                tablesReady.clear();
            }
        }

        private static SQLiteDatabase database(Class<?> modelClass) {
            if (helper == null) {
                throw new IllegalStateException("LitePal.initialize(Context) has not been called");
            }
            SQLiteDatabase db = helper.getWritableDatabase();
            ensureTable(db, modelClass);
            return db;
        }

        private static String tableName(Class<?> modelClass) {
            return modelClass.getSimpleName().toLowerCase(Locale.US);
        }

        private static String columnName(Field field) {
            return field.getName().toLowerCase(Locale.US);
        }

        private static List<Field> storedFields(Class<?> modelClass) {
            List<Field> fields = new ArrayList<>();
            List<Class<?>> chain = new ArrayList<>();
            for (Class<?> c = modelClass; c != null && c != LitePalSupport.class && c != Object.class;
                    c = c.getSuperclass()) {
                chain.add(0, c);
            }
            for (Class<?> c : chain) {
                for (Field field : c.getDeclaredFields()) {
                    int mod = field.getModifiers();
                    if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isSynthetic()) {
                        continue;
                    }
                    // A field named id is neither stored nor filled from the row here; LitePal
                    // copies the row id into such a field.
                    if (sqlType(field.getType()) == null || "id".equals(columnName(field))) {
                        continue;
                    }
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
            return fields;
        }

        private static String sqlType(Class<?> type) {
            if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                    || type == short.class || type == Short.class || type == byte.class
                    || type == Byte.class || type == boolean.class || type == Boolean.class
                    || type == Date.class) {
                return "integer";
            }
            if (type == float.class || type == Float.class || type == double.class
                    || type == Double.class) {
                return "real";
            }
            if (type == String.class || type == char.class || type == Character.class) {
                return "text";
            }
            return null;
        }

        private static String columnDefinition(Field field, boolean withUnique) {
            StringBuilder sb = new StringBuilder();
            sb.append(columnName(field)).append(' ').append(sqlType(field.getType()));
            Column column = field.getAnnotation(Column.class);
            if (column != null) {
                if (withUnique && column.unique()) {
                    sb.append(" unique");
                }
                if (!column.defaultValue().isEmpty()) {
                    sb.append(" default '").append(column.defaultValue().replace("'", "''")).append('\'');
                }
            }
            return sb.toString();
        }

        /**
         * Creates the model's table, or adds the columns of fields it lacks.
         */
        private static void ensureTable(SQLiteDatabase db, Class<?> modelClass) {
            if (tablesReady.contains(modelClass)) {
                return;
            }
            String table = tableName(modelClass);
            List<Field> fields = storedFields(modelClass);
            StringBuilder create = new StringBuilder("create table if not exists ").append(table)
                    .append(" (id integer primary key autoincrement");
            for (Field field : fields) {
                create.append(", ").append(columnDefinition(field, true));
            }
            create.append(')');
            db.execSQL(create.toString());

            Set<String> existing = new HashSet<>();
            Cursor cursor = db.rawQuery("pragma table_info(" + table + ")", null);
            try {
                int nameIndex = cursor.getColumnIndex("name");
                while (cursor.moveToNext()) {
                    existing.add(cursor.getString(nameIndex).toLowerCase(Locale.US));
                }
            } finally {
                cursor.close();
            }
            for (Field field : fields) {
                if (!existing.contains(columnName(field))) {
                    db.execSQL("alter table " + table + " add column " + columnDefinition(field, false));
                    Column column = field.getAnnotation(Column.class);
                    if (column != null && column.unique()) {
                        db.execSQL("create unique index if not exists " + table + "_" + columnName(field)
                                + "_unique on " + table + " (" + columnName(field) + ")");
                    }
                }
            }
            tablesReady.add(modelClass);
        }

        private static String where(String[] conditions) {
            return conditions == null || conditions.length == 0 ? null : conditions[0];
        }

        private static String[] whereArgs(String[] conditions) {
            if (conditions == null || conditions.length <= 1) {
                return null;
            }
            return Arrays.copyOfRange(conditions, 1, conditions.length);
        }

        private static ContentValues values(LitePalSupport model, boolean keepNulls)
                throws IllegalAccessException {
            ContentValues values = new ContentValues();
            for (Field field : storedFields(model.getClass())) {
                String column = columnName(field);
                Object value = field.get(model);
                if (value == null) {
                    if (keepNulls) {
                        values.putNull(column);
                    }
                } else if (value instanceof Boolean) {
                    values.put(column, ((Boolean) value) ? 1 : 0);
                } else if (value instanceof Date) {
                    values.put(column, ((Date) value).getTime());
                } else if (value instanceof Character) {
                    values.put(column, value.toString());
                } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
                    values.put(column, ((Number) value).intValue());
                } else if (value instanceof Long) {
                    values.put(column, (Long) value);
                } else if (value instanceof Float || value instanceof Double) {
                    values.put(column, ((Number) value).doubleValue());
                } else {
                    values.put(column, value.toString());
                }
            }
            return values;
        }

        static synchronized void save(LitePalSupport model) throws IllegalAccessException {
            SQLiteDatabase db = database(model.getClass());
            String table = tableName(model.getClass());
            if (model.baseObjId > 0) {
                int rows = db.update(table, values(model, true), "id = ?",
                        new String[]{String.valueOf(model.baseObjId)});
                if (rows > 0) {
                    return;
                }
            }
            model.baseObjId = db.insertOrThrow(table, null, values(model, false));
        }

        static synchronized void saveOrUpdate(LitePalSupport model, String[] conditions)
                throws IllegalAccessException {
            if (where(conditions) == null) {
                save(model);
                return;
            }
            SQLiteDatabase db = database(model.getClass());
            String table = tableName(model.getClass());
            List<Long> ids = new ArrayList<>();
            Cursor cursor = db.query(table, new String[]{"id"}, where(conditions), whereArgs(conditions),
                    null, null, "id");
            try {
                while (cursor.moveToNext()) {
                    ids.add(cursor.getLong(0));
                }
            } finally {
                cursor.close();
            }
            if (ids.isEmpty()) {
                save(model);
                return;
            }
            ContentValues values = values(model, true);
            for (long id : ids) {
                db.update(table, values, "id = ?", new String[]{String.valueOf(id)});
                model.baseObjId = id;
            }
        }

        public static synchronized <T> List<T> find(Class<T> modelClass, String[] conditions) {
            SQLiteDatabase db = database(modelClass);
            List<T> result = new ArrayList<>();
            List<Field> fields = storedFields(modelClass);
            Cursor cursor = db.query(tableName(modelClass), null, where(conditions),
                    whereArgs(conditions), null, null, "id");
            try {
                Constructor<T> constructor = modelClass.getDeclaredConstructor();
                constructor.setAccessible(true);
                int idIndex = cursor.getColumnIndex("id");
                while (cursor.moveToNext()) {
                    T model = constructor.newInstance();
                    ((LitePalSupport) model).baseObjId = cursor.getLong(idIndex);
                    for (Field field : fields) {
                        int index = cursor.getColumnIndex(columnName(field));
                        if (index >= 0) {
                            readInto(field, model, cursor, index);
                        }
                    }
                    result.add(model);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot load " + modelClass.getName(), e);
            } finally {
                cursor.close();
            }
            return result;
        }

        private static void readInto(Field field, Object model, Cursor cursor, int index)
                throws IllegalAccessException {
            Class<?> type = field.getType();
            if (cursor.isNull(index)) {
                if (!type.isPrimitive()) {
                    field.set(model, null);
                }
                return;
            }
            if (type == int.class || type == Integer.class) {
                field.set(model, cursor.getInt(index));
            } else if (type == long.class || type == Long.class) {
                field.set(model, cursor.getLong(index));
            } else if (type == short.class || type == Short.class) {
                field.set(model, cursor.getShort(index));
            } else if (type == byte.class || type == Byte.class) {
                field.set(model, (byte) cursor.getInt(index));
            } else if (type == boolean.class || type == Boolean.class) {
                field.set(model, cursor.getInt(index) != 0);
            } else if (type == float.class || type == Float.class) {
                field.set(model, cursor.getFloat(index));
            } else if (type == double.class || type == Double.class) {
                field.set(model, cursor.getDouble(index));
            } else if (type == Date.class) {
                field.set(model, new Date(cursor.getLong(index)));
            } else if (type == char.class || type == Character.class) {
                String s = cursor.getString(index);
                if (!s.isEmpty()) {
                    field.set(model, s.charAt(0));
                }
            } else {
                field.set(model, cursor.getString(index));
            }
        }

        public static synchronized int delete(Class<?> modelClass, String[] conditions) {
            SQLiteDatabase db = database(modelClass);
            return db.delete(tableName(modelClass), where(conditions), whereArgs(conditions));
        }
    }
}
