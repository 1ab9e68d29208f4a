// Stand-in for LitePal's Connector (library not served): opens the SQLite database named in
// assets/litepal.xml and creates a table per mapped class (class name, id key, one column per field).
package org.litepal.tablemanager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Xml;

import org.litepal.LitePalApplication;
import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class Connector {

    private static SQLiteOpenHelper sHelper;
    private static Context sHelperContext;

    public static synchronized SQLiteDatabase getDatabase() {
        Context context = LitePalApplication.getContext();
        if (sHelper == null || sHelperContext != context) {
            sHelper = open(context);
            sHelperContext = context;
        }
        return sHelper.getWritableDatabase();
    }

    private static SQLiteOpenHelper open(Context context) {
        String name = null;
        int version = 1;
        final List<String> classes = new ArrayList<>();
        try (InputStream in = context.getAssets().open("litepal.xml")) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
                if (e != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("dbname".equals(parser.getName())) {
                    name = parser.getAttributeValue(null, "value");
                } else if ("version".equals(parser.getName())) {
                    version = Integer.parseInt(parser.getAttributeValue(null, "value"));
                } else if ("mapping".equals(parser.getName())) {
                    classes.add(parser.getAttributeValue(null, "class"));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read assets/litepal.xml", e);
        }
        if (!name.endsWith(".db")) {
            name = name + ".db";
        }
        return new SQLiteOpenHelper(context, name, null, version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String className : classes) {
                    db.execSQL(createTable(className));
                }
            }

            // This is empty in this stub, so raising the version in litepal.xml changes no table.
            // A class added to the mapping later gets no table, because onCreate runs only once.
            // LitePal itself updates the tables to match the mapped classes when the version
            // rises.
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    private static String createTable(String className) {
        Class<?> c;
        try {
            c = Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("mapped class not found: " + className, e);
        }
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + c.getSimpleName()
                + " (id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field f : c.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers())) {
                sql.append(", ").append(f.getName()).append(' ').append(columnType(f.getType()));
            }
        }
        return sql.append(')').toString();
    }

    private static String columnType(Class<?> t) {
        if (t == int.class || t == long.class || t == Integer.class || t == Long.class) {
            return "INTEGER";
        }
        if (t == float.class || t == double.class || t == Float.class || t == Double.class) {
            return "REAL";
        }
        return "TEXT";
    }
}
