/*
 * Turns a stream of bitmaps into a stream of saved file paths. For each emitted bitmap it makes
 * sure the Lenx folder under the public Pictures directory exists, writes the bitmap there as a
 * full-quality JPEG named by the current time to the second, and emits the file's path. A failure
 * to create the folder, open the file, or flush and close it emits that exception as the stream's
 * error instead of a path.
 */
package com.obnelor.lenx.core;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import rx.Observable;
import rx.functions.Func1;

public class PhotoSaver {
    public static final String albumPath =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath() + File.separator + "Lenx";

    // Writes each bitmap as a timestamped JPEG into the album directory and emits the file path.
    public static Observable<String> save(Observable<Bitmap> result) {
        return result.flatMap(new Func1<Bitmap, Observable<String>>() {
            @Override
            public Observable<String> call(Bitmap b) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                Date now = new Date();
                File albumDir = new File(albumPath);
                // mkdirs runs only when the folder is absent; if that also fails, the stream
                // errors with FileNotFoundException.
                if ((!albumDir.exists()) && (!albumDir.mkdirs())) {
                    return Observable.error(new FileNotFoundException("Unable to create directory"));
                }

                // Names have one-second resolution, so two bitmaps saved in the same second share
                // a name and the second write replaces the first.
                String fName = albumPath + File.separator + sdf.format(now) + ".jpg";
                File file = new File(fName);
                OutputStream outputStream = null;
                try {
                    outputStream = new FileOutputStream(file);
                } catch (FileNotFoundException e) {
                    return Observable.error(e);
                }
                // 100 is the highest JPEG quality.
                b.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                try {
                    outputStream.flush();
                    outputStream.close();
                } catch (IOException e) {
                    return Observable.error(e);
                }
                return Observable.just(file.toString());
            }
        });
    }
}
