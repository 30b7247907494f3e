/*
 * Draws a miniature of a level's tile grid. Each cell becomes a filled square with a grey outline,
 * and some tile kinds also get a centre dot and short inner edge lines, all chosen from the tile's
 * key string. The view always measures itself as a 128dp square. setLevel stores the LevelInfo
 * whose rows, cols and tiles onDraw reads. The screen aspect captured in setup decides whether the
 * grid is drawn turned a quarter turn.
 */
package com.beltarex.pharaohslock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

public class LevelPreviewView extends View {

    // constructors
    public LevelPreviewView(Context context) {
        super(context);
        setup(context);
    }
    public LevelPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }
    /**
     * Both constructors share this setup. The aspect is the display's width over height when the
     * view is built, e.g. 1080x1920 gives 0.5625, so a value below 1 means portrait.
     */
    private void setup(Context context) {
        this.context = context;
        this.level = null;
        this.paint = new Paint();
        paint.setStrokeWidth(1.0f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAntiAlias(true);
        paint.setSubpixelText(true);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        this.aspect = metrics.widthPixels / (float) metrics.heightPixels;
    }

    // specify the level to draw
    public void setLevel(LevelInfo level) {
        // This only stores the level and requests no redraw, so the change shows on the next
        // onDraw.
        this.level = level;
    }

    // context used to look up display metrics
    private Context context;

    // force fixed dimensions on the view
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The measure specs are ignored and the side is 128dp in pixels, e.g. density 2.0 gives
        // 256x256, the same side the level list uses for its buttons.
        int side = (int)(128 * metrics.density);
        setMeasuredDimension(side, side);
    }

    // draw the level preview
    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT);
        if (level != null) {
            // Each axis uses integer division, then takes 60% of the smaller result so the grid
            // fits with a margin; e.g. a 256px square with 4 cols and 5 rows gives min(64, 51) *
            // 0.6 = 30.6, truncated to 30.
            int cellSize = (int)(Math.min(getWidth() / level.cols, getHeight() / level.rows) * 0.6f);
            final int border = 2;
            final int boxHeight = level.rows * cellSize;
            final int boxWidth = level.cols * cellSize;
            // This centres the box: with the numbers above the grid is 120x150, so top =
            // (256-150)/2 = 53 and left = (256-120)/2 = 68.
            final int top = (getHeight() - boxHeight) / 2;
            final int left = (getWidth() - boxWidth) / 2;
            // The canvas turns -90 degrees about the view centre when a rotatable level's long
            // side runs against the screen, e.g. 5 rows by 4 cols on a landscape display; the
            // rotation stays in effect for every cell drawn after it.
            if (level.canRotate() && ((level.rows > level.cols && aspect > 1.0f) || (level.cols > level.rows && aspect < 1.0f))) {
                canvas.rotate(-90.0f, getWidth() / 2, getHeight() / 2);
            }
            for (int y = 0; y < level.rows; y++) {
                for (int x = 0; x < level.cols; x++) {
                    // Cells past the end of the tiles list keep this default colour and get
                    // neither a dot nor inset lines.
                    int color = 0x776034;
                    boolean pin = false;
                    boolean inset = false;
                    // Each square is inset by border on every side, leaving a 4px gap between
                    // neighbouring cells.
                    float squareLeft = left     + cellSize*x       + border;
                    float squareRight = left    + cellSize*x + cellSize - border;
                    float squareTop = top       + cellSize*y       + border;
                    float squareBottom = top    + cellSize*y + cellSize - border;
                    // Tiles are stored row by row, so cell (x, y) is entry cols*y + x.
                    if (level.cols * y + x < level.tiles.size()) {
                        String key = level.tiles.get(level.cols * y + x);
                        if (key.equals("normal")) {
                            color = 0x776034;
                        }
                        else if (key.equals("fixed")) {
                            color = 0x1e2842;
                        }
                        else if (key.equals("norotate") || key.equals("move")) {
                            color = 0x506031;
                        }
                        else if (key.equals("nomove") || key.equals("rotate")) {
                            color = 0x757880;
                        }
                        else if (key.equals("trap")) {
                            color = 0x6f1c1c;
                        }
                        else if (key.startsWith("pair")) {
                            color = 0x734943;
                        }
                        else if (key.equals("empty")) {
                            color = 0x000000;
                        }
                        else {
                            color = 0xff0000;
                        }
                        // A key can set both flags; normal gets both the dot and the inset lines.
                        pin = key.equals("nomove") || key.equals("rotate") || key.equals("normal") || key.startsWith("pair");
                        inset = key.equals("norotate") || key.equals("move") || key.equals("normal");
                    }
                    // Black marks an empty cell, which is skipped so the transparent background
                    // shows through. The colours above carry no alpha, so each is forced opaque
                    // before use.
                    if (color != 0x000000) {
                        color |= 0xff000000;
                        paint.setColor(color);
                        canvas.drawRect(squareLeft, squareTop, squareRight, squareBottom, paint);
                        paint.setColor(0xff888888);
                        canvas.drawLine(squareLeft, squareTop, squareRight, squareTop, paint);
                        canvas.drawLine(squareLeft, squareBottom, squareRight, squareBottom, paint);
                        canvas.drawLine(squareLeft, squareTop, squareLeft, squareBottom, paint);
                        canvas.drawLine(squareRight, squareTop, squareRight, squareBottom, paint);
                        paint.setColor(0xff000000);
                        if (pin) {
                            // The dot has a fixed 2px radius, whatever the cell size.
                            canvas.drawCircle((squareLeft+squareRight)/2.0f, (squareTop+squareBottom)/2.0f, 2, paint);
                        }
                        if (inset) {
                            // The inset lines run border pixels inside each edge and stop offset
                            // pixels short of each end, e.g. a 30px cell (26px square) gives 10px
                            // lines.
                            final int offset = 8;
                            canvas.drawLine(squareLeft+offset, squareTop+border, squareRight-offset, squareTop+border, paint);
                            canvas.drawLine(squareLeft+offset, squareBottom-border, squareRight-offset, squareBottom-border, paint);
                            canvas.drawLine(squareLeft+border, squareTop+offset, squareLeft+border, squareBottom-offset, paint);
                            canvas.drawLine(squareRight-border, squareTop+offset, squareRight-border, squareBottom-offset, paint);
                        }
                    }
                }
            }
        }
    }

    // stores the level preview to display
    private LevelInfo level;

    // allows drawing on the canvas
    private Paint paint;

    // used to rotate level preview
    private float aspect;

}
