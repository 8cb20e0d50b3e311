/*
 * Renders a view into an ARGB_8888 bitmap and writes it as a full-quality PNG to a file path.
 */
package com.belsano.helper.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 将界面保存为图片
 */
public class ViewSaveUtils {

    public static Bitmap viewConversionBitmap(View view) {
        // Clamping to 1 keeps createBitmap from throwing for a view not yet laid out, whose size
        // is 0; such a view yields a 1x1 image.
        int w = Math.max(view.getWidth(), 1), h = Math.max(view.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * 保存为PNG，失败抛出异常
     */
    public static void saveView(Context context, View view, String path) throws IOException {
        File file = new File(path);
        if (file.getParentFile() != null) {
            // A directory that cannot be created surfaces as the exception from opening the stream
            // below.
            file.getParentFile().mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            viewConversionBitmap(view).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
