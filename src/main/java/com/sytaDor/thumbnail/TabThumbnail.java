package com.sytaDor.thumbnail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Per-tab title, favicon and screenshot, cached on disk in a file that starts with a UTF title,
 * then a flag byte, then optional PNGs.
 */
public class TabThumbnail {

    private static final ExecutorService executor = Executors.newCachedThreadPool();
    Bitmap screenshot;
    String title;
    Bitmap favicon;
    boolean focused;
    boolean dirty;
    private final File file;

    TabThumbnail(File file) {
        this.file = file;
    }

    /**
     * Values already in memory win over values from the file, so loading never overwrites a
     * fresher capture. Any read error is ignored and leaves the fields unchanged.
     */
    void load() {
        try (DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            String undookTitle = dis.readUTF();
            if (TextUtils.isEmpty(title))
                title = undookTitle;
            byte FLAG = dis.readByte();

            // Bit 0x1 means a favicon PNG follows and bit 0x2 means a screenshot PNG follows. The
            // order must match save().
            if ((FLAG & 0x1) != 0) {
                Bitmap favicon = BitmapFactory.decodeStream(dis);
                if (favicon != null && this.favicon == null)
                    this.favicon = favicon;
            }
            if ((FLAG & 0x2) != 0) {
                Bitmap screenshot = BitmapFactory.decodeStream(dis);
                if (screenshot != null && this.screenshot == null)
                    this.screenshot = screenshot;
            }
        } catch (Throwable ignored) {
        }
    }

    void save() {
        if (!dirty)
            return;

        // References are captured on the calling thread so the background write uses the values as
        // they were at submit time.
        final String title = this.title;
        final Bitmap favicon = this.favicon;
        final Bitmap screenshot = this.screenshot;

        executor.submit(new Runnable() {
            @Override
            public void run() {
                try (DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
                    // writeUTF throws on a null title, and the catch would then drop the whole
                    // write.
                    dos.writeUTF(title);
                    byte FLAG = (byte) (((favicon != null) ? 0x1 : 0) | ((screenshot != null) ? 0x2 : 0));
                    dos.writeByte(FLAG);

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
