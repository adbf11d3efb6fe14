/*
 * Holds one tab's title, favicon and screenshot, and persists them to the tab's own file. The file
 * holds a UTF title, a flags byte, then one PNG for each image present, and load reads them back
 * in that order. load only fills fields that are still empty, so values captured in memory win
 * over the disk copy. save writes only while dirty is set, and does the writing on a shared thread
 * pool.
 */
package com.sytaDor.thumbnail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TabThumbnail {

    /**
     * Shared by every instance; a cached pool creates threads as needed and reuses idle ones.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    Bitmap screenshot;
    String title;
    Bitmap favicon;
    boolean focused;
    /**
     * Set by the updater when fresh content is captured; save does nothing while it is false.
     */
    boolean dirty;
    private final File file;

    TabThumbnail(File file) {
        this.file = file;
    }

    void load() {
        // Any failure, such as a missing file or a truncated PNG, is swallowed; fields set before
        // the failure keep their new values.
        try (DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            String savedTitle = dis.readUTF();
            if (TextUtils.isEmpty(title))
                title = savedTitle;
            byte flags = dis.readByte();

            // Bit 0x1 means a favicon PNG follows and bit 0x2 means a screenshot PNG follows. The
            // order must match save(). Each PNG is read up to its end alone, so the next one is
            // left for its own decode.
            if ((flags & 0x1) != 0) {
                byte[] png = readPng(dis);
                Bitmap favicon = BitmapFactory.decodeByteArray(png, 0, png.length);
                if (favicon != null && this.favicon == null)
                    this.favicon = favicon;
            }
            if ((flags & 0x2) != 0) {
                byte[] png = readPng(dis);
                Bitmap screenshot = BitmapFactory.decodeByteArray(png, 0, png.length);
                if (screenshot != null && this.screenshot == null)
                    this.screenshot = screenshot;
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Reads the 8-byte PNG signature, then each chunk (length, type, data, CRC) up to IEND.
     */
    private static byte[] readPng(DataInputStream dis) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        out.writeLong(dis.readLong());
        int type;
        do {
            int length = dis.readInt();
            type = dis.readInt();
            // The chunk length counts only the data, so 4 more bytes are read for the CRC; the
            // IEND chunk has length 0 and reads just its 4 CRC bytes.
            byte[] dataAndCrc = new byte[length + 4];
            dis.readFully(dataAndCrc);
            out.writeInt(length);
            out.writeInt(type);
            out.write(dataAndCrc);
        } while (type != 0x49454E44); // "IEND"
        return png.toByteArray();
    }

    void save() {
        if (!dirty)
            return;

        // Fields are copied before submitting, so the background write sees the values as they
        // were at this call.
        final String title = this.title;
        final Bitmap favicon = this.favicon;
        final Bitmap screenshot = this.screenshot;

        executor.submit(new Runnable() {
            @Override
            public void run() {
                try (DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
                    dos.writeUTF(title);
                    // For example, a favicon with no screenshot gives flags 0x1, and load then
                    // reads one PNG.
                    byte flags = (byte) (((favicon != null) ? 0x1 : 0) | ((screenshot != null) ? 0x2 : 0));
                    dos.writeByte(flags);

                    if (favicon != null)
                        favicon.compress(Bitmap.CompressFormat.PNG, 100, dos);

                    if (screenshot != null)
                        screenshot.compress(Bitmap.CompressFormat.PNG, 100, dos);

                } catch (Throwable ignored) {
                }
            }
        });
    }
}
