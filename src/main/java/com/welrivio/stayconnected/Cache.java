/*
 * Stores objects as JSON files in the app's private file storage, one file per key, and reads them
 * back. write and get build their Gson instances with the same DateTime adapter, so an object
 * written by write can be read back by get with the same class. Both methods print and swallow
 * every exception, so callers never see a failure; get reports any problem by returning null.
 */
package com.welrivio.stayconnected;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.welrivio.stayconnected.service.DotNetDateTimeAdapter;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

import org.joda.time.DateTime;

public class Cache {

    /**
     * Each key is a file name. A failure on one key is printed and the loop goes on to the next
     * key.
     */
    public static void deleteAll(String[] keys) {
        for(String k : keys) {
            try {
                App.getAppContext().deleteFile(k);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * MODE_PRIVATE replaces any existing file under key instead of appending to it.
     */
    public static <T> void write (String key, T item) {
        try (FileOutputStream fileOutputStream = App.getAppContext().openFileOutput(key, Context.MODE_PRIVATE)) {
            Gson gson = new GsonBuilder().registerTypeAdapter(DateTime.class, new DotNetDateTimeAdapter()).create();
            String json = gson.toJson(item);
            // getBytes() with no argument uses the platform default charset, which matches the
            // InputStreamReader in get.
            fileOutputStream.write(json.getBytes());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when no file exists for key, when parsing fails, or when the file holds JSON
     * null. The try-with-resources closes the reader, and through it the file stream.
     */
    public static <T> T get (String key, Class<T> clazz) {
        FileInputStream fileInputStream = null;
        T result = null;

        try {
            fileInputStream = App.getAppContext().openFileInput(key);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return result;
        }

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(fileInputStream))) {
            // Deserialize the cached item.
            Gson gson = new GsonBuilder().registerTypeAdapter(DateTime.class, new DotNetDateTimeAdapter()).create();
            result = gson.fromJson(reader, clazz);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
