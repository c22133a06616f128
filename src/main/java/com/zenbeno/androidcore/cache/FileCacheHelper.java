/*
 * Keeps files in the app's file directory plus an in-memory index from a key to each file's
 * absolute path, shared through one process-wide instance. The constructor seeds the index from
 * files already there, keyed by name. The put overloads copy or write data into the directory and
 * record the path. Readers resolve a key through the index, and clear or clearFiles delete files
 * and drop keys.
 */
package com.zenbeno.androidcore.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zenbeno.androidcore.io.ImageIO;
import com.zenbeno.androidcore.util.EnvironmentHelper;
import com.zenbeno.androidcore.util.FileHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FileCacheHelper {

    /**
     * Built during class initialization, so the directory scan in the constructor runs once, the
     * first time the class is used.
     */
    private static FileCacheHelper mIntance = new FileCacheHelper();
    /**
     * Absolute app file directory; every cached path is this plus File.separator plus a name.
     */
    protected String mBasePath;
    /**
     * Key to absolute path; a plain HashMap, so concurrent callers need their own locking.
     */
    protected Map<String, String> mFileMaps = new HashMap<String, String>();

    public static FileCacheHelper getInstance() {
        return mIntance;
    }

    private FileCacheHelper() {
        mBasePath = EnvironmentHelper.getAppFileDir().toString();
        File baseFile = new File(mBasePath);
        // 如果目录存在，直接读取
        if (baseFile.exists()) {
            // Each top-level entry, subdirectories included, is indexed under its bare name, so
            // names written in earlier runs resolve again.
            for (File file : baseFile.listFiles()) {
                mFileMaps.put(file.getName(), file.getAbsolutePath());
            }
        } else {// 如果目录不存在，直接新建
            baseFile.mkdirs();
        }
    }

    public boolean contains(String key) {
        return mFileMaps.containsKey(key);
    }

    /**
     * The copy is stored under temp's own name, not under key, so two keys given files named a.jpg
     * share one path and the later copy overwrites the earlier.
     */
    public void put(String key, File temp) throws IOException {
        // 复制文件
        FileHelper.copyFile(temp.getAbsolutePath(), mBasePath + File.separator
                + temp.getName());
        // 添加索引
        mFileMaps.put(key, mBasePath + File.separator + temp.getName());
    }

    public void put(File temp) throws IOException {
        // 复制文件
        FileHelper.copyFile(temp.getAbsolutePath(), mBasePath + File.separator
                + temp.getName());
        // 添加索引
        mFileMaps.put(temp.getName(), mBasePath + File.separator + temp.getName());
    }

    public void put(String fileName, String value) throws IOException {
        // 写入文件
        String fullPath = mBasePath + File.separator + fileName;
        // Opening truncates any existing file of that name; the index is updated only after write
        // and close succeed, so a thrown exception leaves the map unchanged.
        FileOutputStream fos = new FileOutputStream(fullPath);
        try {
            fos.write(value.getBytes("UTF-8"));
            fos.flush();
        } finally {
            fos.close();
        }
        // 添加索引
        mFileMaps.put(fileName, fullPath);
    }

    public void put(String fileName, byte[] value) throws IOException {
        // 写入文件
        String fullPath = mBasePath + File.separator + fileName;
        // Same order as the string overload: the key is recorded only once the bytes are written
        // and the stream closed.
        FileOutputStream fos = new FileOutputStream(fullPath);
        try {
            fos.write(value);
            fos.flush();
        } finally {
            fos.close();
        }
        // 添加索引
        mFileMaps.put(fileName, fullPath);
    }

    /**
     * The index entry is added before saving and taken out again when saving fails.
     */
    public void put(String fileName, Bitmap bitmap) throws IOException {
        // 写入文件
        String fullPath = mBasePath + File.separator + fileName;
        // 添加索引
        mFileMaps.put(fileName, fullPath);
        if (!ImageIO.saveBitmap(fullPath, bitmap)) {
            mFileMaps.remove(fileName);
            throw new IOException("保存图片失败：" + fullPath);
        }
    }

    public File getFile(String fileName) {
        // An unknown key gives a null path, which makes the File constructor throw
        // NullPointerException.
        return new File(mFileMaps.get(fileName));
    }

    public String getString(String fileName) throws IOException {
        FileInputStream fis = new FileInputStream(mFileMaps.get(fileName));
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int len = 0;
        try {
            // Reads 1024-byte chunks until read returns -1; a 2500-byte file arrives as 1024, 1024
            // and 452 bytes.
            while ((len = fis.read(buffer)) > 0) {
                bos.write(buffer, 0, len);
            }
        } finally {
            fis.close();
        }
        // UTF-8 matches the encoding used by put(String, String).
        return new String(bos.toByteArray(), "UTF-8");
    }

    public byte[] getByte(String fileName) throws IOException {
        FileInputStream fis = new FileInputStream(mFileMaps.get(fileName));
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int len = 0;
        try {
            while ((len = fis.read(buffer)) > 0) {
                bos.write(buffer, 0, len);
            }
        } finally {
            fis.close();
        }
        return bos.toByteArray();
    }

    public Bitmap getImage(String fileName) throws IOException {
        // decodeFile returns null rather than throwing when the file cannot be decoded.
        return BitmapFactory.decodeFile(mFileMaps.get(fileName));
    }

    public void clearFiles() {
        Iterator<String> keys = mFileMaps.keySet().iterator();
        while (keys.hasNext()) {
            String k = keys.next();
            // Deletion results are not checked, and the whole index is emptied afterwards
            // regardless.
            File temp = new File(mFileMaps.get(k));
            if (temp.exists()) {
                temp.delete();
            }
        }
        mFileMaps.clear();
    }

    public void clear(String fileName) {
        if (!mFileMaps.containsKey(fileName)) {
            return;
        }
        // remove both drops the key and returns its path, so the entry is gone before the delete
        // is tried.
        File file = new File(mFileMaps.remove(fileName));
        if (file.exists()) {
            file.delete();
        }
    }
}
