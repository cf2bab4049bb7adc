/*
 * Encodes a string as a QR code and renders it, optionally with a centered logo, either to a JPEG
 * file or to an in-memory Bitmap. Both createQRImage overloads run the same pipeline. They reject
 * empty input and negative sizes, then encode with UTF-8, the highest error correction and no
 * margin at the requested size. They copy the bit matrix into black and white ARGB pixels and hand
 * the bitmap to addLogo when a logo is given. Encoding errors come back as false or null instead
 * of being thrown.
 */
package com.sylavik.metotv.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class QRCodeUtil {

    /**
     * 生成二维码 要转换的地址或字符串,可以是中文
     *
     * @param url
     * @param width
     * @param height
     * @return
     */
    public static boolean createQRImage(final String url, final int width,
                                        final int height,final Bitmap logoBm,String filePath) {
        // Returns true only when the bitmap was built and JPEG compression into filePath reported
        // success. An empty url, a negative size, an encoding error, a file error or a failed logo
        // step all end in false.
        try {
            // 判断URL合法性
            if (TextUtils.isEmpty(url)) {
                return false;
            }
            Map<EncodeHintType, Object> hints = new HashMap<>();
            // 字符转码格式设置
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            // 容错级别设置
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            // 空白边距设置
            hints.put(EncodeHintType.MARGIN, 0);
            // Zero passes this check; only negative sizes are rejected.
            if (width < 0 || height < 0) {
                return false;
            }
            // 生成二维矩阵,编码时指定大小,不要生成了图片以后再进行缩放,这样会模糊导致识别失败
            BitMatrix matrix = new QRCodeWriter().encode(url,
                    BarcodeFormat.QR_CODE, width, height, hints);
            // 二维矩阵转为一维像素数组,也就是一直横着排了
            int[] pixels = new int[width * height];
            // Row-major copy: pixel (x, y) lands at y * width + x, so with width 200 the module at
            // (5, 2) goes to index 405.
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (matrix.get(x, y)) {
                        pixels[y * width + x] = Color.BLACK;
                    } else {
                        pixels[y * width + x] = Color.WHITE;
                    }

                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);
            // Stride equals width because each row in the array is exactly width pixels long.
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            if (logoBm != null){
                //在二维码的中间添加一个图片
                bitmap = addLogo(bitmap,logoBm);
            }

            if (bitmap != null) {
                // try-with-resources closes the stream whether or not compression succeeds; an
                // IOException while opening or writing is caught below and yields false.
                try (FileOutputStream fos = new FileOutputStream(filePath)) {
                    if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
                        return true;
                    }
                }
            }
        } catch (WriterException | IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 生成二维码 要转换的地址或字符串,可以是中文
     *
     * @param url
     * @param width
     * @param height
     * @return
     */
    public static Bitmap createQRImage(final String url, final int width,
                                        final int height,final Bitmap logoBm) {
            // Same pipeline as the file variant, but returns the bitmap itself. It returns null
            // for an empty url, a negative size, an encoding error or a null result from addLogo.
            try {
                // 判断URL合法性
                if (TextUtils.isEmpty(url)) {
                    return null;
                }
                Map<EncodeHintType, Object> hints = new HashMap<>();
                // 字符转码格式设置
                hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
                // 容错级别设置
                hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
                // 空白边距设置
                hints.put(EncodeHintType.MARGIN, 0);
                if (width < 0 || height < 0) {
                    return null;
                }
                // 生成二维矩阵,编码时指定大小,不要生成了图片以后再进行缩放,这样会模糊导致识别失败
                BitMatrix matrix = new QRCodeWriter().encode(url,
                        BarcodeFormat.QR_CODE, width, height, hints);
                // 二维矩阵转为一维像素数组,也就是一直横着排了
                int[] pixels = new int[width * height];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        if (matrix.get(x, y)) {
                            pixels[y * width + x] = Color.BLACK;
                        } else {
                            pixels[y * width + x] = Color.WHITE;
                        }

                    }
                }
                Bitmap bitmap = Bitmap.createBitmap(width, height,
                        Bitmap.Config.ARGB_8888);
                bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
                if (logoBm != null){
                    //在二维码的中间添加一个图片
                    bitmap = addLogo(bitmap,logoBm);
                }

                if (bitmap != null) {
                    return bitmap;
                }
            } catch (WriterException e) {
                e.printStackTrace();
            }
        return null;
    }



    /**
     * Draws the QR bitmap unscaled, then scales the canvas around the image center and draws the
     * logo centered, so the logo is one fifth of the QR width wide with its aspect ratio kept.
     * Returns a new bitmap, or the untouched QR bitmap when the logo is missing or has a zero
     * dimension. Returns null when the QR bitmap is missing or empty, or when drawing throws.
     */
    private static Bitmap addLogo(Bitmap qrBitmap, Bitmap logoBitmap) {
        if (qrBitmap == null)
            return null;
        if (logoBitmap == null)
            return qrBitmap;
        int qrBitmapWidth = qrBitmap.getWidth();
        int qrBitmapHeight = qrBitmap.getHeight();
        int logoBitmapWidth = logoBitmap.getWidth();
        int logoBitmapHeight = logoBitmap.getHeight();

        if (qrBitmapWidth == 0 || qrBitmapHeight == 0)
            return null;
        if(logoBitmapWidth == 0 || logoBitmapHeight == 0)
            return qrBitmap;

        //计算图片缩放比例
        float scaleSize = qrBitmapWidth * 1.0f / 5 / logoBitmapWidth;
        Bitmap bitmap = Bitmap.createBitmap(qrBitmapWidth, qrBitmapHeight, Bitmap.Config.ARGB_8888);
        try {
            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(qrBitmap, 0, 0, null);
            // Scaling must come after the QR image is drawn so only the logo shrinks, and scaling
            // about the center keeps the centered logo centered. Example: QR 500 px and logo 200
            // px give scale 0.5, so the logo drawn at 150..350 ends up at 200..300, 100 px wide.
            canvas.scale(scaleSize, scaleSize, qrBitmapWidth / 2, qrBitmapHeight / 2);
            canvas.drawBitmap(logoBitmap, (qrBitmapWidth - logoBitmapWidth) / 2, (qrBitmapHeight - logoBitmapHeight) / 2, null);
            canvas.save();
            canvas.restore();
        } catch (Exception e) {
            bitmap = null;
            e.getStackTrace();
        }

        return bitmap;
    }

}
