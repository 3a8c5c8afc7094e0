/*
 * Stores string data in the app's private files directory under short names with an ".ot" suffix.
 * It can write, read, check for and delete a file. I/O errors are printed and swallowed, so
 * callers never see an exception.
 */
package ru.priberel.otcommerce.core;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class FileStore {

    private String basePath;

    FileStore(Context c) {
        basePath = c.getFilesDir().getPath();
    }

    public String pathFor(String filename) {
        // Plain concatenation with no separator: base path B and name "cart" give B + "cart.ot".
        return basePath + filename + ".ot";
    }

    public void write(String filename, String data) {
        try {
            String path = pathFor(filename);
            File file = new File(path);
            // FileOutputStream truncates an existing file, so write replaces the file's contents
            // rather than appending.
            OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file));
            writer.write(data);
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public Boolean exists(String filename) {
        String path = pathFor(filename);
        File file = new File(path);
        return file.exists();
    }

    public String read(String filename) {
        StringBuilder sb = new StringBuilder();
        try {
            String path = pathFor(filename);
            File file = new File(path);
            String line;
            BufferedReader reader = new BufferedReader(new FileReader(file));
            while ((line = reader.readLine()) != null) sb.append(line);
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }


    /**
     * Does nothing when the file is absent; the boolean result of File.delete is ignored.
     */
    public void delete(String filename) {
        try {
            if (exists(filename)) {
                String path = pathFor(filename);
                File file = new File(path);
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
