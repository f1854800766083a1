/*
 * Image captcha generator kept as one shared instance. createBitmap draws four random characters
 * on a 200×80 bitmap and remembers them, and getCode returns the text of the latest image. A check
 * must therefore compare against the code from the same createBitmap call that produced the image
 * on screen.
 */
package com.briritra.skydream.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

public class CodeUtils {
    private static final char[] CHARS = "23456789abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ".toCharArray();
    private static final int WIDTH = 200, HEIGHT = 80, LENGTH = 4;

    private static CodeUtils instance;

    private Random random = new Random();
    /**
     * Null until the first createBitmap call; each call overwrites it.
     */
    private String code;

    public static synchronized CodeUtils getInstance() {
        if (instance == null) {
            instance = new CodeUtils();
        }
        return instance;
    }

    /**
     * 生成新的图片验证码
     */
    public Bitmap createBitmap() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < LENGTH; i++) {
            sb.append(CHARS[random.nextInt(CHARS.length)]);
        }
        code = sb.toString();

        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(238, 238, 238));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(50);
        for (int i = 0; i < LENGTH; i++) {
            paint.setColor(Color.rgb(random.nextInt(150), random.nextInt(150), random.nextInt(150)));
            // Glyph i starts at x = 20 + 45i, which gives 20, 65, 110 and 155. The baseline y
            // falls between 46 and 60, so 50-pixel text stays within the 80-pixel height. Colour
            // channels stay below 150, so the text is darker than the light grey background.
            canvas.drawText(String.valueOf(code.charAt(i)), 20 + i * 45, 60 - random.nextInt(15), paint);
        }
        // 干扰线
        for (int i = 0; i < 3; i++) {
            paint.setColor(Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256)));
            // Three lines with endpoints anywhere on the bitmap; their colours may be any value,
            // light ones included.
            canvas.drawLine(random.nextInt(WIDTH), random.nextInt(HEIGHT), random.nextInt(WIDTH), random.nextInt(HEIGHT), paint);
        }
        return bitmap;
    }

    public String getCode() {
        return code;
    }
}
