// Stand-in for LitePal's DataSupport (library not served): where(...).findFirst(Class) runs the
// condition on the class's table and maps the first row onto the class's fields by column name.
package org.litepal.crud;

import android.database.Cursor;

import org.litepal.tablemanager.Connector;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

public class DataSupport {

    public static ClusterQuery where(String... conditions) {
        return new ClusterQuery(conditions);
    }

    public static class ClusterQuery {

        private final String[] conditions;

        ClusterQuery(String[] conditions) {
            this.conditions = conditions;
        }

        public <T> T findFirst(Class<T> modelClass) {
            String[] args = Arrays.copyOfRange(conditions, 1, conditions.length);
            Cursor cursor = Connector.getDatabase().rawQuery("SELECT * FROM " + modelClass.getSimpleName()
                    + " WHERE " + conditions[0] + " LIMIT 1", args);
            try {
                if (!cursor.moveToFirst()) {
                    return null;
                }
                Constructor<T> constructor = modelClass.getDeclaredConstructor();
                constructor.setAccessible(true);
                T model = constructor.newInstance();
                // LitePal stores a row's id in the model's own base object id. Here the id column
                // reaches the model only if the class declares a field named id.
                for (Field f : modelClass.getDeclaredFields()) {
                    int i = cursor.getColumnIndex(f.getName());
                    if (Modifier.isStatic(f.getModifiers()) || i < 0 || cursor.isNull(i)) {
                        continue;
                    }
                    f.setAccessible(true);
                    Class<?> t = f.getType();
                    if (t == int.class || t == Integer.class) {
                        f.set(model, cursor.getInt(i));
                    } else if (t == long.class || t == Long.class) {
                        f.set(model, cursor.getLong(i));
                    } else if (t == float.class || t == Float.class) {
                        f.set(model, cursor.getFloat(i));
                    } else if (t == double.class || t == Double.class) {
                        f.set(model, cursor.getDouble(i));
                    } else {
                        f.set(model, cursor.getString(i));
                    }
                }
                return model;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot map row onto " + modelClass.getName(), e);
            } finally {
                cursor.close();
            }
        }
    }
}
