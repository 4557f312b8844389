/*
 * Renders the app's photo overlays. Each public apply method copies the incoming bitmap into a
 * mutable ARGB_8888 bitmap and may wash it with a color resource or recolor it through a color
 * matrix. It then draws icons and text on top and returns the copy, so the caller's bitmap is not
 * drawn on. Every size comes from the image itself: private helpers take a margin from the shorter
 * side and text or icon sizes from the longer side, so overlays scale with resolution. Text is
 * laid out with StaticLayout in a font loaded from assets, and each block is placed by translating
 * the canvas inside a save/restore pair.
 */
package com.gardavex.snapmeup.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.gardavex.snapmeup.R;

public class FilterHelper {
    /**
     * Divisor of the longer side that gives the height of the large central coffee icon; 1920 / 3
     * gives 640 pixels.
     */
    private static final int CENTRAL_IMAGE_DIVIDER = 3;

    /**
     * Divisors of the longer side used as text or icon sizes, so a larger divisor gives smaller
     * output. On a 1080x1920 image they give 320, 192, 160 and 106 pixels.
     */
    private static final int TEXT_BIG = 6;
    private static final int TEXT_MEDIUM = 10;
    private static final int TEXT_NORMAL = 12;
    private static final int TEXT_SMALL = 18;

    /**
     * Divisor of the shorter side that gives the overall margin. Text layouts are narrowed by the
     * full margin and inset by half of it.
     */
    private static final int MARGIN_DIVIDER = 8;

    /**
     * Selectors for getColorMatrix; any other value leaves the matrix as identity.
     */
    private static final int COLORMATRIX_GREYSCALE = 0;
    private static final int COLORMATRIX_SEPIA = 1;

    /**
     * Public filter ids; each value equals its index in FILTERS.
     */
    public static final int FILTER_NORMAL = 0;
    public static final int FILTER_GOOD_MORNING = 1;
    public static final int FILTER_COFFEE_IMAGE = 2;
    public static final int FILTER_COFFEE_LOVE = 3;
    public static final int FILTER_HANGOVER = 4;
    public static final int FILTER_WOKE_CENTER = 5;
    public static final int FILTER_WOKE_BORDER = 6;
    public static final int FILTER_FLAWLESS = 7;
    public static final int FILTER_MONDAY_AGAIN = 8;
    public static final int FILTER_POLAROID = 9;
    public static final int FILTER_ALARM_CENTER = 10;
    public static final int FILTER_ALARM_LEFT = 11;

    /**
     * Lists the filter ids in ascending order from 0 to 11, so FILTERS[i] == i for every entry.
     */
    public static final int[] FILTERS = {
            FILTER_NORMAL,
            FILTER_GOOD_MORNING,
            FILTER_COFFEE_IMAGE,
            FILTER_COFFEE_LOVE,
            FILTER_HANGOVER,
            FILTER_WOKE_CENTER,
            FILTER_WOKE_BORDER,
            FILTER_FLAWLESS,
            FILTER_MONDAY_AGAIN,
            FILTER_POLAROID,
            FILTER_ALARM_CENTER,
            FILTER_ALARM_LEFT
    };

    /**
     * Packs the dimensions as {width, height}; every helper below reads index 0 as width and index
     * 1 as height.
     */
    private static int[] getBitmapSize(Bitmap bitmap) {
        int[] size = {bitmap.getWidth(), bitmap.getHeight()};
        return size;
    }

    /**
     * Takes one eighth of the shorter side and truncates. A 1080x1920 portrait gives 1080 / 8 =
     * 135, and a 1920x1080 landscape also gives 135, so the margin does not change with
     * orientation.
     */
    private static int getBitmapMargin(int[] size) {
        int bitmapMargin;
        if (isBitmapVertical(size)) {
            bitmapMargin = (int)(size[0]/(double)MARGIN_DIVIDER);
        } else {
            bitmapMargin = (int)(size[1]/(double)MARGIN_DIVIDER);
        }
        return bitmapMargin;
    }

    /**
     * Halves the margin and truncates, so an odd margin such as 135 gives 67. It is used as the
     * offset from image edges.
     */
    private static int getHalfBitmapMargin(int bitmapMargin) {
        return (int)(bitmapMargin/2.0);
    }

    /**
     * A square image counts as vertical, so its margin comes from the width and its text size from
     * the height; for a square these are equal.
     */
    private static boolean isBitmapVertical(int[] size) {
        return size[0] <= size[1];
    }

    /**
     * Divides the longer side by the divisor and truncates. For 1080x1920 and TEXT_MEDIUM this is
     * 1920 / 10 = 192 pixels, and a landscape 1920x1080 gives the same.
     */
    private static int getTextSize(int dividerType, int[] size) {
        int textSize;
        if (isBitmapVertical(size)) {
            textSize = (int) (size[1] / (double) dividerType);
        } else {
            textSize = (int) (size[0] / (double) dividerType);
        }
        return textSize;
    }

    /**
     * Builds an anti-aliased paint with the given color, pixel size and bundled font. The typeface
     * is created from assets on every call, so each paint loads it again.
     */
    private static TextPaint getPaint(Context context, int color, int textSize) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(textSize);
        paint.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/LeckerliOne.otf"));
        return paint;
    }

    /**
     * Fills the whole canvas with the white_filter color resource; how much of the photo shows
     * through depends on that color's alpha.
     */
    private static void drawLightFilter(Context context, Canvas canvas, int[] bitmapSize) {
        Rect filterRect = new Rect(0, 0, bitmapSize[0], bitmapSize[1]);
        Paint filterPaint = new Paint();
        filterPaint.setColor(context.getResources().getColor(R.color.white_filter));
        canvas.drawRect(filterRect, filterPaint);
    }

    /**
     * Redraws the bitmap at the origin through a LightingColorFilter that multiplies each RGB
     * channel by the matching channel of color and adds zero, so a channel can keep its value or
     * get darker but never brighter.
     */
    private static void drawColorFilter(Canvas canvas, Bitmap bitmap, int color) {
        Paint filterPaint = new Paint();
        filterPaint.setColorFilter(new LightingColorFilter(color, 0x000000));
        canvas.drawBitmap(bitmap, 0, 0, filterPaint);
    }

    /**
     * Redraws the bitmap at the origin through the matrix. Callers pass the same bitmap that backs
     * the canvas, so the recolored pixels are painted over the originals before any text goes on.
     */
    private static void drawColorMatrixFilter(Canvas canvas, Bitmap bitmap, ColorMatrix colorMatrix) {
        Paint filterPaint = new Paint();
        filterPaint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        canvas.drawBitmap(bitmap, 0, 0, filterPaint);
    }

    private static ColorMatrix getColorMatrix(int type) {
        ColorMatrix colorMatrix = new ColorMatrix();
        switch(type) {
            case COLORMATRIX_GREYSCALE:
                // Zero saturation maps each pixel to its luminance, giving greyscale.
                colorMatrix.setSaturation(0);
                break;
            case COLORMATRIX_SEPIA:
                // Sepia desaturates first, and postConcat applies the scale after that. The scale
                // keeps red and green and cuts blue to 80 percent, which tints the grey toward
                // yellow-brown.
                colorMatrix.setSaturation(0);
                ColorMatrix colorScale = new ColorMatrix();
                colorScale.setScale(1, 1, 0.8f, 1);
                colorMatrix.postConcat(colorScale);
                break;
        }
        return colorMatrix;
    }

    public static Bitmap applyGoodMorningFilter(Context context, Bitmap baseBitmap) {
        // A Canvas needs a mutable target, so drawing happens on this ARGB_8888 copy; the other
        // apply methods follow the same pattern.
        Bitmap bitmap = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
        int[]bitmapSize = getBitmapSize(bitmap);
        int bitmapMargin = getBitmapMargin(bitmapSize);

        //sun icon
        Bitmap bigSunIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.label_sun);
        // The sun icon is forced square at the big text size, 320x320 on a 1080x1920 image,
        // whatever the drawable's own proportions are.
        Bitmap sunIcon = Bitmap.createScaledBitmap(bigSunIcon, getTextSize(TEXT_BIG, bitmapSize),
                getTextSize(TEXT_BIG, bitmapSize), true);

        //good text
        TextPaint goodPaint = getPaint(context, context.getResources().getColor(R.color.text_white),
                getTextSize(TEXT_MEDIUM, bitmapSize));
        // The layout width is the image width minus one full margin. Translating by half the
        // margin later leaves gutters on both sides; on a 1080-wide image the text box is 945
        // pixels wide and starts at x=67. Longer text wraps inside that width.
        StaticLayout goodLayout = new StaticLayout("Good", goodPaint, bitmapSize[0] - bitmapMargin,
                Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);

        //morning text
        TextPaint morningPaint = getPaint(context, context.getResources().getColor(R.color.text_white),
                getTextSize(TEXT_MEDIUM, bitmapSize));
        StaticLayout morningLayout = new StaticLayout("Morning", morningPaint, bitmapSize[0] - bitmapMargin,
                Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);

        //calculating positions
        int sunMarginX = (int)((bitmapSize[0] - sunIcon.getWidth())/2.0) ;
        // The icon and both text lines form one block, and half the leftover height goes above it
        // so the block is vertically centered. On a 1920-high image with a 900-pixel block, the
        // sun starts at y=510. A block taller than the image gives a negative offset, and the top
        // is clipped.
        int totalTextHeight = goodLayout.getHeight() + morningLayout.getHeight() + sunIcon.getHeight();
        int sunMarginY = (int)((bitmapSize[1] - totalTextHeight)/2.0);
        int goodMarginY = sunMarginY + sunIcon.getHeight();
        // Each line starts where the one above it ends: Good below the sun, Morning below Good.
        int morningMarginY = goodMarginY + goodLayout.getHeight();

        //drawing
        Canvas mCanvas = new Canvas(bitmap);
        // The wash goes down first so the icon and text drawn after it keep their full color.
        drawLightFilter(context, mCanvas, bitmapSize);
        mCanvas.drawBitmap(sunIcon, sunMarginX, sunMarginY, null);
        // StaticLayout draws at the canvas origin, so each block is placed by translating first.
        // Restore undoes the translation so the next block's offsets start from the image origin
        // again.
        mCanvas.save();
        mCanvas.translate(getHalfBitmapMargin(bitmapMargin), goodMarginY);
        goodLayout.draw(mCanvas);
        mCanvas.restore();
        mCanvas.save();
        mCanvas.translate(getHalfBitmapMargin(bitmapMargin), morningMarginY);
        morningLayout.draw(mCanvas);
        mCanvas.restore();

        return bitmap;
    }

    public static Bitmap applyCoffeeImageFilter(Context context, Bitmap baseBitmap) {
        Bitmap bitmap = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
        int[]bitmapSize = getBitmapSize(bitmap);
        int bitmapMargin = getBitmapMargin(bitmapSize);

        //coffee icon
        Bitmap bigCoffeeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.label_coffee);
        // Keeps the drawable's aspect ratio: the height is one third of the longer side and the
        // width follows. On a 1080x1920 image an icon twice as wide as tall becomes 1280x640.
        double ratio = bigCoffeeIcon.getWidth()/(double)bigCoffeeIcon.getHeight();
        int newIconWidth = (int)Math.round(getTextSize(CENTRAL_IMAGE_DIVIDER, bitmapSize) * ratio);
        Bitmap coffeeIcon = Bitmap.createScaledBitmap(bigCoffeeIcon, newIconWidth,
                getTextSize(CENTRAL_IMAGE_DIVIDER, bitmapSize), true);

        //calculating position
        int coffeeMarginY = (int)((bitmapSize[1] - coffeeIcon.getHeight())/2.0);
        // Centers the icon on both axes; a 640x640 icon on 1080x1920 lands at (220, 640).
        int coffeeMarginX = (int)((bitmapSize[0] - coffeeIcon.getWidth())/2.0);

        //drawing
        Canvas mCanvas = new Canvas(bitmap);
        drawLightFilter(context, mCanvas, bitmapSize);
        mCanvas.drawBitmap(coffeeIcon, coffeeMarginX, coffeeMarginY, null);

        return bitmap;
    }

    public static Bitmap applyCoffeeLoveFilter(Context context, Bitmap baseBitmap) {
        Bitmap bitmap = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
        int[]bitmapSize = getBitmapSize(bitmap);
        int bitmapMargin = getBitmapMargin(bitmapSize);

        //coffee icon
        Bitmap bigCoffeeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.label_coffee);
        // Uses the same aspect-preserving scaling as the coffee image filter but at the big text
        // size, so the icon is 320 pixels tall on a 1080x1920 image.
        double ratio = bigCoffeeIcon.getWidth()/(double)bigCoffeeIcon.getHeight();
        int newIconWidth = (int)Math.round(getTextSize(TEXT_BIG, bitmapSize) * ratio);
        Bitmap coffeeIcon = Bitmap.createScaledBitmap(bigCoffeeIcon, newIconWidth,
                getTextSize(TEXT_BIG, bitmapSize), true);

        //"I Love"
        TextPaint lovePaint = getPaint(context, context.getResources().getColor(R.color.text_white),
                getTextSize(TEXT_MEDIUM, bitmapSize));
        StaticLayout loveLayout = new StaticLayout("I Love", lovePaint, bitmapSize[0] - bitmapMargin,
                Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);

        //"Coffee"
        TextPaint coffeePaint = getPaint(context, context.getResources().getColor(R.color.text_white),
                getTextSize(TEXT_MEDIUM, bitmapSize));
        StaticLayout coffeeLayout = new StaticLayout("Coffee", coffeePaint, bitmapSize[0] - bitmapMargin,
                Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);

        //calculating position
        int coffeeMarginX = (int)((bitmapSize[0] - coffeeIcon.getWidth())/2.0);
        // Stacks the icon, "I Love" and "Coffee" as one block and centers it vertically, in the
        // same way as the good-morning layout.
        int totalTextHeight = loveLayout.getHeight() + coffeeLayout.getHeight() + coffeeIcon.getHeight();
        int coffeeMarginY = (int)((bitmapSize[1] - totalTextHeight)/2.0);
        int loveMarginY = coffeeMarginY + coffeeIcon.getHeight();
        int coffeeTextMarginY = loveMarginY + loveLayout.getHeight();

        //drawing
        Canvas mCanvas = new Canvas(bitmap);
        drawLightFilter(context, mCanvas, bitmapSize);
        mCanvas.drawBitmap(coffeeIcon, coffeeMarginX, coffeeMarginY, null);
        mCanvas.save();
        mCanvas.translate(getHalfBitmapMargin(bitmapMargin), loveMarginY);
        loveLayout.draw(mCanvas);
        mCanvas.restore();
        mCanvas.save();
        mCanvas.translate(getHalfBitmapMargin(bitmapMargin), coffeeTextMarginY);
        coffeeLayout.draw(mCanvas);
        mCanvas.restore();

        return bitmap;
    }

    public static Bitmap applyHangoverFilter(Context context, Bitmap baseBitmap) {
        Bitmap bitmap = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
        int[]bitmapSize = getBitmapSize(bitmap);
        int bitmapMargin = getBitmapMargin(bitmapSize);

        //HANGOVER
        TextPaint hangoverPaint = getPaint(context, context.getResources().getColor(R.color.text_white),
                getTextSize(TEXT_MEDIUM, bitmapSize));
        // SRC_OUT keeps the source only where the destination is transparent and clears the
        // destination where the source is drawn. So the letters punch holes in the background
        // band, to the extent the band is opaque.
        hangoverPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        StaticLayout hangoverLayout = new StaticLayout("HANGOVER", hangoverPaint, bitmapSize[0] - bitmapMargin,
                Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);

        //texts as bitmap
        Bitmap centerBitmap = Bitmap.createBitmap(bitmapSize[0], hangoverLayout.getHeight()
                + bitmapMargin, Bitmap.Config.ARGB_8888);
        // The band spans the full width and is the text height plus one margin tall. Drawing the
        // text at a half-margin offset leaves about half a margin above and below it.
        Canvas centerCanvas = new Canvas(centerBitmap);
        // The background must go down before the text, because SRC_OUT only cuts where the
        // destination already has alpha; on a blank bitmap the text would simply appear.
        centerCanvas.drawColor(context.getResources().getColor(R.color.background));
        centerCanvas.save();
        centerCanvas.translate(getHalfBitmapMargin(bitmapMargin), getHalfBitmapMargin(bitmapMargin));
        hangoverLayout.draw(centerCanvas);
        centerCanvas.restore();

        //applying filters
        Canvas mCanvas = new Canvas(bitmap);
        // The photo turns greyscale before the band is drawn, so the band keeps its own color and
        // the grey photo shows through the cut-out letters. The band is then drawn at x=0 with
        // half of the leftover height above it, which centers it vertically.
        drawColorMatrixFilter(mCanvas, bitmap, getColorMatrix(COLORMATRIX_GREYSCALE));

        //calculate positions
        int marginTop = (int)((bitmapSize[1] - centerBitmap.getHeight())/2.0);
        //draw bitmap
        mCanvas.drawBitmap(centerBitmap, 0, marginTop, null);

        return bitmap;
    }

    public static Bitmap applyWokeCenterFilter(Context context, Bitmap baseBitmap) {
        Bitmap bitmap = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
        int[]bitmapSize = getBitmapSize(bitmap);
        int bitmapMargin = getBitmapMargin(bitmapSize);

        //I
        TextPaint paint = getPaint(context, context.getResources().getColor(R.color.text_white),
                getTextSize(TEXT_NORMAL, bitmapSize));
        // All four lines share one paint, so they get the same size and color: longer side / 12,
        // which is 160 pixels on 1080x1920.
        StaticLayout iLayout = new StaticLayout("I", paint, bitmapSize[0] - bitmapMargin,
                Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
        //WOKE
        StaticLayout wokeLayout = new StaticLayout("WOKE", paint, bitmapSize[0] - bitmapMargin,
                Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
        //UP LIKE
        StaticLayout upLikeLayout = new StaticLayout("UP LIKE", paint, bitmapSize[0] - bitmapMargin,
                Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
        //THIS
        StaticLayout thisLayout = new StaticLayout("THIS", paint, bitmapSize[0] - bitmapMargin,
                Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);

        //calculating position
        int totalTextHeight = iLayout.getHeight() + wokeLayout.getHeight()
                + upLikeLayout.getHeight() + thisLayout.getHeight();
        // The four lines are stacked from a vertically centered start, each beginning where the
        // previous layout's height ends.
        int iMarginY = (int)((bitmapSize[1] - totalTextHeight)/2.0);
        int wokeMarginY = iMarginY + iLayout.getHeight();
        int uplikeMarginY = wokeMarginY + wokeLayout.getHeight();
        int thisMarginY = uplikeMarginY + upLikeLayout.getHeight();

        //drawing
        Canvas mCanvas = new Canvas(bitmap);
        drawLightFilter(context, mCanvas, bitmapSize);
        mCanvas.save();
        mCanvas.translate(getHalfBitmapMargin(bitmapMargin), iMarginY);
        iLayout.draw(mCanvas);
        mCanvas.restore();
        mCanvas.save();
        mCanvas.translate(getHalfBitmapMargin(bitmapMargin), wokeMarginY);
        wokeLayout.draw(mCanvas);
        mCanvas.restore();
        mCanvas.save();
        mCanvas.translate(getHalfBitmapMargin(bitmapMargin), uplikeMarginY);
        upLikeLayout.draw(mCanvas);
        mCanvas.restore();
        mCanvas.save();
        mCanvas.translate(getHalfBitmapMargin(bitmapMargin), thisMarginY);
        thisLayout.draw(mCanvas);
        mCanvas.restore();

        return bitmap;
    }

    public static Bitmap applyWokeBorderFilter(Context context, Bitmap baseBitmap) {
        Bitmap bitmap = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
        int[]bitmapSize = getBitmapSize(bitmap);
        int bitmapMargin = getBitmapMargin(bitmapSize);

        //I WOKE UP
        TextPaint paint = getPaint(context, context.getResources().getColor(R.color.text_white),
                getTextSize(TEXT_NORMAL, bitmapSize));
        // The top and bottom captions share one paint. The top one is drawn half a margin below
        // the top edge and half a margin in from the left.
        StaticLayout topLayout = new StaticLayout("I WOKE UP", paint, bitmapSize[0] - bitmapMargin,
                Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
        //LIKE THIS
        StaticLayout bottomLayout = new StaticLayout("LIKE THIS", paint, bitmapSize[0] - bitmapMargin,
                Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);

        //calculating position
        int bottomMarginY = bitmapSize[1] - getHalfBitmapMargin(bitmapMargin) - bottomLayout.getHeight();

        //drawing
        Canvas mCanvas = new Canvas(bitmap);
        drawLightFilter(context, mCanvas, bitmapSize);
        mCanvas.save();
        mCanvas.translate(getHalfBitmapMargin(bitmapMargin), getHalfBitmapMargin(bitmapMargin));
        topLayout.draw(mCanvas);
        mCanvas.restore();
        mCanvas.save();
        // bottomMarginY puts the bottom caption's last line half a margin above the bottom edge;
        // on a 1920-high image with a 135 margin it is 1920 - 67 - the layout height.
        mCanvas.translate(getHalfBitmapMargin(bitmapMargin), bottomMarginY);
        bottomLayout.draw(mCanvas);
        mCanvas.restore();

        return bitmap;
    }

    public static Bitmap applyFlawlessFilter(Context context, Bitmap baseBitmap) {
        Bitmap bitmap = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
        int[]bitmapSize = getBitmapSize(bitmap);
        int bitmapMargin = getBitmapMargin(bitmapSize);

        //FLAWLESS
        TextPaint flawlessPaint = getPaint(context, context.getResources().getColor(R.color.text_white),
                getTextSize(TEXT_MEDIUM, bitmapSize));
        StaticLayout flawlessLayout = new StaticLayout("FLAWLESS", flawlessPaint, bitmapSize[0] - bitmapMargin,
                Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);

        //calculating position
        int flawlessMarginY = bitmapSize[1] - getHalfBitmapMargin(bitmapMargin)
                - flawlessLayout.getHeight();

        //drawing
        Canvas mCanvas = new Canvas(bitmap);
        drawLightFilter(context, mCanvas, bitmapSize);
        mCanvas.save();
        mCanvas.translate(getHalfBitmapMargin(bitmapMargin), flawlessMarginY);
        flawlessLayout.draw(mCanvas);
        mCanvas.restore();

        return bitmap;
    }

    public static Bitmap applyMondayAgainFilter(Context context, Bitmap baseBitmap) {
        Bitmap bitmap = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
        int[]bitmapSize = getBitmapSize(bitmap);
        int bitmapMargin = getBitmapMargin(bitmapSize);

        //MONDAY
        TextPaint paint = getPaint(context, context.getResources().getColor(R.color.text_white),
                getTextSize(TEXT_MEDIUM, bitmapSize));
        // MONDAY and AGAIN share one paint and are centered vertically as a two-line block.
        StaticLayout mondayLayout = new StaticLayout("MONDAY", paint, bitmapSize[0] - bitmapMargin,
                Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
        //AGAIN
        StaticLayout againLayout = new StaticLayout("AGAIN", paint, bitmapSize[0] - bitmapMargin,
                Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);

        //calculating position
        int totalTextHeight = mondayLayout.getHeight() + againLayout.getHeight();
        int mondayMarginY =  (int)((bitmapSize[1] - totalTextHeight)/2.0);
        int againMarginY = mondayMarginY + mondayLayout.getHeight();

        //drawing
        Canvas mCanvas = new Canvas(bitmap);
        // This filter has no wash: the photo turns greyscale and the white text is drawn straight
        // onto it.
        drawColorMatrixFilter(mCanvas, bitmap, getColorMatrix(COLORMATRIX_GREYSCALE));
        mCanvas.save();
        mCanvas.translate(getHalfBitmapMargin(bitmapMargin), mondayMarginY);
        mondayLayout.draw(mCanvas);
        mCanvas.restore();
        mCanvas.save();
        mCanvas.translate(getHalfBitmapMargin(bitmapMargin), againMarginY);
        againLayout.draw(mCanvas);
        mCanvas.restore();

        return bitmap;
    }

    public static Bitmap applyPolaroidFilter(Context context, Bitmap baseBitmap, String alarmTime,
                                             String alarmName) {
        Bitmap bitmap = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
        int[]bitmapSize = getBitmapSize(bitmap);
        int bitmapMargin = getBitmapMargin(bitmapSize);

        //alarm name and time at bottom
        TextPaint timePaint = getPaint(context, context.getResources().getColor(R.color.text_white),
                getTextSize(TEXT_SMALL, bitmapSize));
        // Both strings use SRC_OUT, so they are cut out of the bottom band in the same way as in
        // the hangover filter.
        timePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        // The time is ALIGN_NORMAL and the name ALIGN_OPPOSITE within the same width. Drawing both
        // at the same offset puts them on one row, at opposite ends of the band.
        StaticLayout timeLayout = new StaticLayout(alarmTime, timePaint, bitmapSize[0] - bitmapMargin,
                Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        TextPaint namePaint = getPaint(context, context.getResources().getColor(R.color.text_white),
                getTextSize(TEXT_SMALL, bitmapSize));
        namePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        StaticLayout nameLayout = new StaticLayout(alarmName, namePaint, bitmapSize[0] - bitmapMargin,
                Layout.Alignment.ALIGN_OPPOSITE, 1.0f, 0.0f, false);

        //texts as bitmap
        Bitmap bottomBitmap = Bitmap.createBitmap(bitmapSize[0], timeLayout.getHeight()
                + bitmapMargin, Bitmap.Config.ARGB_8888);
        // The band height comes from the time layout plus one margin, and both strings are drawn
        // at the same half-margin offset inside it.
        Canvas bottomCanvas = new Canvas(bottomBitmap);
        bottomCanvas.drawColor(context.getResources().getColor(R.color.background));
        bottomCanvas.save();
        bottomCanvas.translate(getHalfBitmapMargin(bitmapMargin), getHalfBitmapMargin(bitmapMargin));
        nameLayout.draw(bottomCanvas);
        bottomCanvas.restore();
        bottomCanvas.save();
        bottomCanvas.translate(getHalfBitmapMargin(bitmapMargin), getHalfBitmapMargin(bitmapMargin));
        timeLayout.draw(bottomCanvas);
        bottomCanvas.restore();

        //applying filters
        Canvas mCanvas = new Canvas(bitmap);
        // Sepia goes over the whole photo first. The band is then drawn flush with the bottom
        // edge, at y = height minus band height, so it keeps its own color.
        drawColorMatrixFilter(mCanvas, bitmap, getColorMatrix(COLORMATRIX_SEPIA));

        //draw bitmap
        mCanvas.drawBitmap(bottomBitmap, 0, bitmapSize[1] - bottomBitmap.getHeight(), null);

        return bitmap;
    }

    public static Bitmap applyAlarmCenterFilter(Context context, Bitmap baseBitmap, String alarmTime,
                                               String alarmName) {
        Bitmap bitmap = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
        int[]bitmapSize = getBitmapSize(bitmap);
        int bitmapMargin = getBitmapMargin(bitmapSize);

        //time
        TextPaint timePaint = getPaint(context, context.getResources().getColor(R.color.text_white),
                getTextSize(TEXT_BIG, bitmapSize));
        // The time uses the big size and the name the normal size, 320 and 160 pixels on
        // 1080x1920.
        StaticLayout timeLayout = new StaticLayout(alarmTime, timePaint, bitmapSize[0] - bitmapMargin,
                Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
        //name
        TextPaint namePaint = getPaint(context, context.getResources().getColor(R.color.text_white),
                getTextSize(TEXT_NORMAL, bitmapSize));
        StaticLayout nameLayout = new StaticLayout(alarmName, namePaint, bitmapSize[0] - bitmapMargin,
                Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);

        //calculating positions
        int totalTextHeight = timeLayout.getHeight() + nameLayout.getHeight();
        // The time and name are centered vertically as one block, with the name starting where the
        // time layout ends.
        int timeMarginY = (int)((bitmapSize[1] - totalTextHeight)/2.0);
        int nameMarginY = timeMarginY + timeLayout.getHeight();

        //drawing
        Canvas mCanvas = new Canvas(bitmap);
        // The wash goes down before the text so the time and name keep their full color.
        drawLightFilter(context, mCanvas, bitmapSize);
        mCanvas.save();
        mCanvas.translate(getHalfBitmapMargin(bitmapMargin), timeMarginY);
        timeLayout.draw(mCanvas);
        mCanvas.restore();
        mCanvas.save();
        mCanvas.translate(getHalfBitmapMargin(bitmapMargin), nameMarginY);
        nameLayout.draw(mCanvas);
        mCanvas.restore();

        return bitmap;
    }

    public static Bitmap applyAlarmLeftFilter(Context context, Bitmap baseBitmap, String alarmTime,
                                            String alarmName, String alarmDate) {
        Bitmap bitmap = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
        int[]bitmapSize = getBitmapSize(bitmap);
        int bitmapMargin = getBitmapMargin(bitmapSize);

        //date
        TextPaint datePaint = getPaint(context, context.getResources().getColor(R.color.text_white),
                getTextSize(TEXT_SMALL, bitmapSize));
        // All three strings are left-aligned. The date sits in the top-left corner at half a
        // margin, and the name and time are stacked upward from the bottom.
        StaticLayout dateLayout = new StaticLayout(alarmDate, datePaint, bitmapSize[0] - bitmapMargin,
                Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        //time
        TextPaint timePaint = getPaint(context, context.getResources().getColor(R.color.text_white),
                getTextSize(TEXT_BIG, bitmapSize));
        StaticLayout timeLayout = new StaticLayout(alarmTime, timePaint, bitmapSize[0] - bitmapMargin,
                Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        //name
        TextPaint namePaint = getPaint(context, context.getResources().getColor(R.color.text_white),
                getTextSize(TEXT_NORMAL, bitmapSize));
        StaticLayout nameLayout = new StaticLayout(alarmName, namePaint, bitmapSize[0] - bitmapMargin,
                Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

        //calculating position
        int nameMarginY = bitmapSize[1] - getHalfBitmapMargin(bitmapMargin) - nameLayout.getHeight();
        // The time ends where the name begins, so the pair is anchored to the bottom with half a
        // margin below the name.
        int timeMarginY = nameMarginY - timeLayout.getHeight();

        //drawing
        Canvas mCanvas = new Canvas(bitmap);
        // The wash goes down before the three text blocks; each is then placed by translating
        // within a save/restore pair.
        drawLightFilter(context, mCanvas, bitmapSize);
        mCanvas.save();
        mCanvas.translate(getHalfBitmapMargin(bitmapMargin), getHalfBitmapMargin(bitmapMargin));
        dateLayout.draw(mCanvas);
        mCanvas.restore();
        mCanvas.save();
        mCanvas.translate(getHalfBitmapMargin(bitmapMargin), timeMarginY);
        timeLayout.draw(mCanvas);
        mCanvas.restore();
        mCanvas.save();
        mCanvas.translate(getHalfBitmapMargin(bitmapMargin), nameMarginY);
        nameLayout.draw(mCanvas);
        mCanvas.restore();

        return bitmap;
    }

}
