/*
 * Draws an animated help overlay about framing a ticket: a translucent ticket shape grows, tilts,
 * skews and straightens while pairs of captions flash over it. mAnim holds the phase and mFrame
 * counts frames within it; each onDraw handles one frame of the current phase and schedules the
 * next draw with postInvalidateDelayed, so the view keeps redrawing itself without a timer.
 * toggleAnimation only resets or ends the state, and the running redraw loop picks the change up.
 * Every ticket shape comes from getTicketRect or getTicketPath, driven by a decelerating progress
 * value.
 */
package fr.drasaria.beamy.image;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

public final class TicketAnimationViewLayer extends View {
    /**
     * Fill paint shared by tickets and backgrounds; its color is set before each draw.
     */
    private final Paint mPaint = new Paint();
    /**
     * Colors are translucent at alpha 220, except mBlack, which is opaque.
     */
    private final int mRed, mGreen, mWhite, mBlack, mBadContrast;
    private final DecelerateInterpolator mDecelerateI;
    private final Paint mPaintText;

    /**
     * Width-to-height ratio of the ticket; getTicketRect keeps every rectangle at this shape.
     */
    private static final float XRATIO = 2.5f;
    
    /**
     * Phase ids: ANIM_START waits, ANIM1 to ANIM13 run in order, and ANIM_END matches no case, so
     * nothing is drawn.
     */
    private static final int ANIM_START = 0;
    private static final int ANIM_END = 999;
    private static final int ANIM1 = 1;
    private static final int ANIM2 = 2;
    private static final int ANIM3 = 3;
    private static final int ANIM4 = 4;
    private static final int ANIM5 = 5;
    private static final int ANIM6 = 6;
    private static final int ANIM7 = 7;
    private static final int ANIM8 = 8;
    private static final int ANIM9 = 9;
    private static final int ANIM10= 10;
    private static final int ANIM11= 11;
    private static final int ANIM12= 12;
    private static final int ANIM13= 13;
    
    /**
     * Frames per phase. animation9 divides by FRAME9, so ANIM10 to ANIM13 show a straight ticket
     * only while their FRAME values equal FRAME9; all are 15.
     */
    private static final int FRAME0 = 1;
    private static final int FRAME1 = 15;
    private static final int FRAME2 = 12;
    private static final int FRAME3 = 15;
    private static final int FRAME4 = 12;
    private static final int FRAME5 = 15;
    private static final int FRAME6 = 12;
    private static final int FRAME7 = 15;
    private static final int FRAME8 = 12;
    private static final int FRAME9 = 15;
    private static final int FRAME10= 15;
    private static final int FRAME11= 15;
    private static final int FRAME12= 15;
    private static final int FRAME13= 15;
    
    /**
     * Delay in ms before the next frame: 20 for moving phases, 100 for blinking ones, e.g. ANIM1
     * lasts 15 x 20 = 300 ms and ANIM2 12 x 100 = 1.2 s.
     */
    private static final int ANIMATION_DELAY1 = 20;
    private static final int ANIMATION_DELAY2 = 100;
    
    /**
     * Replaced on the first draw by a tenth of the view height.
     */
    private static final int TEXT_SIZE = 20;
    
    /**
     * Largest tilt, in degrees, of the crooked ticket in ANIM5 to ANIM7.
     */
    private static final int TILT = 15;

    private int mFrame;
    private int mAnim;
    /**
     * Taken from the first canvas with a non-zero size and kept afterwards; every shape and
     * rotation center is computed from them.
     */
    private int mWidth;
    private int mHeight;

    public TicketAnimationViewLayer(Context context, AttributeSet set) {
        super(context, set);
        mPaint.setStyle(Paint.Style.FILL);

        mRed = Color.argb(220, 255, 0, 0);
        mGreen = Color.argb(220, 0, 255, 0);
        mWhite = Color.argb(220, 255, 255, 255);
        mBlack = Color.argb(255, 0, 0, 0);
        mBadContrast = Color.argb(220, 220, 220, 220);

        mDecelerateI = new DecelerateInterpolator();

        mPaintText = new Paint();
        mPaintText.setFakeBoldText(true);
        mPaintText.setTextSize(TEXT_SIZE);
        mPaintText.setColor(Color.WHITE);
        mPaintText.setShadowLayer(1, 2, 2, Color.BLACK);
        mPaintText.setStyle(Paint.Style.FILL);
        
        // Starts idle, so nothing shows until toggleAnimation is called.
        mAnim = ANIM_END;
    }
    
    /**
     * Starting resets mFrame to FRAME0; stopping leaves it as is, since the next start resets it.
     */
    public void toggleAnimation() {
        if (mAnim == ANIM_END) {
        	mAnim = ANIM_START;
        	mFrame = FRAME0;
        } else {
            mAnim = ANIM_END; 
        }
    }
    
    @Override
    public void onDraw(Canvas c) {
        // Phases that leave d and color unchanged draw white and come back after 20 ms.
        int d = ANIMATION_DELAY1;
        int color = mWhite;

        // Retrieve dimensions
        if (mWidth == 0) {
            mWidth = c.getWidth();
        }
        if (mHeight == 0) {
            mHeight = c.getHeight();
            // E.g. a 480 px tall view gets 48 px captions.
            mPaintText.setTextSize(mHeight / 10);
        }

        switch (mAnim) {
            case ANIM_START:
            	// Wait for a few frame...
                mFrame++;
                // mFrame starts at FRAME0 = 1 and becomes 2 here, so one blank 20 ms frame passes
                // before ANIM1.
                if (mFrame > FRAME0) {
                	mAnim = ANIM1; 
                	mFrame = 1;
                }
                break;
            case ANIM1:
                // Frames 1 to 15 grow the ticket from a point at the center to half the view
                // width; the post-increment leaves mFrame at 16 after the last one, which ends the
                // phase.
                Rect r1 = animation1(mFrame++);
                mPaint.setColor(color);
                c.drawRect(r1,  mPaint);

                // Loop
                if (mFrame > FRAME1) {
                    mAnim = ANIM2; 
                    mFrame = 1;
                }
                break;
            case ANIM2:
                Rect r2 = animation1(FRAME1);

                // Delay
                d = ANIMATION_DELAY2;
                // Color is picked before mFrame grows: odd frames white, even red, so 12 frames
                // give six red flashes.
                if (mFrame % 2== 0) {
                    color = mRed;
                } else {
                    color = mWhite;
                }
                mPaint.setColor(color);
                c.drawRect(r2,  mPaint);
    	        drawRotatedText(c, "Trop loin", true);
    	        drawRotatedText(c, "On ne verra rien", false);

                // Loop
                mFrame++;
                if (mFrame > FRAME2) {
                    mAnim = ANIM3; 
                    mFrame = 1;
                }
                break;

            case ANIM3:
                // Grows the ticket from half the view width to the full width.
                Rect r3 = animation3(mFrame++);
                mPaint.setColor(color);
                c.drawRect(r3,  mPaint);

                // Loop
                if (mFrame > FRAME3) {
                    mAnim = ANIM4; 
                    mFrame = 1;
                }
                break;
            case ANIM4:
                Rect r4 = animation3(FRAME3);

                // Delay
                d = ANIMATION_DELAY2;
                if (mFrame % 2 == 0) {
                    color = mRed;
                } else {
                    color = mWhite;
                }
                mPaint.setColor(color);
                c.drawRect(r4,  mPaint);
    	        drawRotatedText(c, "Trop près", true);
    	        drawRotatedText(c, "Ce sera flou", false);

                // Loop
                mFrame++;
                if (mFrame > FRAME4) {
                    mAnim = ANIM5; 
                    mFrame = 1;
                }
                break;

            case ANIM5:
                // Shrinks the ticket from nearly full width toward three quarters of the width
                // while it turns.
                Rect r5 = animation5(mFrame);

                // Rotate
                mPaint.setColor(color);
                c.save();
                // Integer math gives 15 * f / 15 = f degrees exactly, so the tilt rises one degree
                // a frame up to TILT.
                c.rotate(TILT * mFrame / FRAME5, mWidth / 2, mHeight / 2);
                c.drawRect(r5,  mPaint);
                c.restore();

                // Loop
                mFrame++;
                if (mFrame > FRAME5) {
                    mAnim = ANIM6; 
                    mFrame = 1;
                }
                break;
            case ANIM6:
                Rect r6 = animation5(FRAME5);

                // Rotate
                d = ANIMATION_DELAY2;
                c.save();
                // Only the ticket is rotated; restore runs before the captions so they are not
                // tilted.
                c.rotate(TILT, mWidth / 2, mHeight / 2);
                if (mFrame % 2 == 0) {
                    color = mRed;
                } else {
                    color = mWhite;
                }
                mPaint.setColor(color);
                c.drawRect(r6,  mPaint);
                c.restore();
    	        drawRotatedText(c, "Pas droit", true);
    	        drawRotatedText(c, "Alignez avec la grille", false);

                // Loop
                mFrame++;
                if (mFrame > FRAME6) {
                    mAnim = ANIM7; 
                    mFrame = 1;
                }
                break;

            case ANIM7:
                Path p7 = animation7(mFrame);

                // Rotate
                mPaint.setColor(color);
                c.save();
                // The tilt falls from 14 degrees at frame 1 to 0 at frame 15 while the skew grows,
                // turning the tilted ticket into a slanted one.
                c.rotate(TILT * (1.0f - mFrame / (float) FRAME7), mWidth / 2, mHeight / 2);
                c.drawPath(p7,  mPaint);
                c.restore();

                // Loop
                mFrame++;
                if (mFrame > FRAME7) {
                    mAnim = ANIM8; 
                    mFrame = 1;
                }
                break;
            case ANIM8:
                // Fully skewed ticket, held still and blinking red.
                Path p8 =animation7(FRAME7);

                d = ANIMATION_DELAY2;
                if (mFrame % 2== 0) {
                    color = mRed;
                } else {
                    color = mWhite;
                }
                mPaint.setColor(color);
                c.drawPath(p8,  mPaint);
    	        drawRotatedText(c, "Trop d'angle", true);
    	        drawRotatedText(c, "Tenez vous au dessus", false);
                
                // Loop
                mFrame++;
                if (mFrame > FRAME8) {
                    mAnim = ANIM9; 
                    mFrame = 1;
                }
                break;
                
            case ANIM9:
                // The skew shrinks back to zero, leaving a flat rectangle three quarters of the
                // view wide.
                Path p9 =animation9(mFrame);

                mPaint.setColor(color);
                c.drawPath(p9,  mPaint);
                
                // Loop
                mFrame++;
                if (mFrame > FRAME9) {
                    mAnim = ANIM10; 
                    mFrame = 1;
                }
                break;
            case ANIM10:
                Path p10 =animation9(FRAME10);
    	        
                d = ANIMATION_DELAY2;
                if (mFrame % 2== 0) {
                    // Green instead of red marks the correct position.
                    color = mGreen;
                } else {
                    color = mWhite;
                }
                mPaint.setColor(color);
                c.drawPath(p10,  mPaint);
    	        drawRotatedText(c, "Position idéale", true);
    	        drawRotatedText(c, "Aligné et droit", false);
    	        
                // Loop
                mFrame++;
                if (mFrame > FRAME10) {
                    mAnim = ANIM11; 
                    mFrame = 1;
                }
                break;
                
            case ANIM11:
                Path p11 =animation9(FRAME11);
    	        
                d = ANIMATION_DELAY2;
                // Light gray covers the whole view under the ticket, which keeps the default
                // white.
                Rect rc = new Rect(0, 0, mWidth, mHeight);
                mPaint.setColor(mBadContrast);
                c.drawRect(rc, mPaint);
                mPaint.setColor(color);
                c.drawPath(p11,  mPaint);
    	        drawRotatedText(c, "Mauvais contraste", true);
    	        drawRotatedText(c, "Le ticket doit ressortir", false);
    	        
                // Loop
                mFrame++;
                if (mFrame > FRAME11) {
                    mAnim = ANIM12; 
                    mFrame = 1;
                }
                break;
                
            case ANIM12:
                Path p12 =animation9(FRAME12);
    	        
                d = ANIMATION_DELAY2;
                Rect rd = new Rect(0, 0, mWidth, mHeight);
                // The opaque black hides whatever lies behind the view before the white ticket is
                // drawn.
                mPaint.setColor(mBlack);
                c.drawRect(rd, mPaint);
                mPaint.setColor(color);
                c.drawPath(p12,  mPaint);
    	        drawRotatedText(c, "Bon contraste", true);
    	        drawRotatedText(c, "Fond sombre et uni", false);
    	        
                // Loop
                mFrame++;
                if (mFrame > FRAME12) {
                    mAnim = ANIM13; 
                    mFrame = 1;
                }
                break;
                
            case ANIM13:
                Path p13 =animation9(FRAME13);
    	        
                d = ANIMATION_DELAY2;
                // Solid green without blinking for the last pair of captions.
                mPaint.setColor(mGreen);
                c.drawPath(p13,  mPaint);
    	        drawRotatedText(c, "Evitez les reflets", true);
    	        drawRotatedText(c, "Evitez les ombres", false);
    	        
                // Loop
                mFrame++;
                if (mFrame > FRAME13) {
                    // Back to idle; the redraw loop still runs every 20 ms, drawing nothing.
                    mAnim = ANIM_END; 
                    mFrame = 1;
                }
                break;
        }
        // Refresh: the next frame is drawn d ms later, without blocking this drawing call.
        postInvalidateDelayed(d);
    }

    private Rect animation1(int f) {
        // The interpolator maps f/15 to a curve that moves fast first and reaches 1 at f = 15;
        // with an 800 px view the offset ends at 200, so x = 400 - 200 = 200.
        int offset = (int) (mDecelerateI.getInterpolation(f / (float) FRAME1) * mWidth / 4f);
        return getTicketRect(mWidth / 2 - offset);
    }

    private Rect animation3(int f) {
        int offset = (int) (mDecelerateI.getInterpolation(f / (float) FRAME3) * mWidth / 4f);
        // x goes from mWidth/4 at f = 0 to 0 at f = 15, which is half to full width.
        return getTicketRect(mWidth / 4 - offset);
    }

    private Rect animation5(int f) {
        // x rises from 0 to mWidth/8, so the width falls from the full view to three quarters.
        int offset = (int) (mDecelerateI.getInterpolation(f / (float) FRAME5) * mWidth / 8f);
        return getTicketRect(offset);
    }

    private Path animation7(int f) {
        final int x = mWidth / 8;
        // The skew rises to x/2, e.g. 50 px in an 800 px view.
        int offset = (int) ((x / 2) * mDecelerateI.getInterpolation(f / (float) FRAME7));
        return getTicketPath(x, offset);
    }

    private Path animation9(int f) {
        final int x = mWidth / 8;
        // Progress is reversed, so the skew falls from x/2 to 0 at f = FRAME9.
        int offset = (int) ((x / 2) * mDecelerateI.getInterpolation(1 - f / (float) FRAME9));
        return getTicketPath(x, offset);
    }

    /**
     * Moves both side edges in by y/2, shortens the left edge by y at each end and lengthens the
     * right edge by y, giving a trapezoid. Example: x = 100, y = 50 in an 800x480 view gives
     * (125,170), (675,70), (675,410), (125,310). Fill closes the open path.
     */
    private Path getTicketPath(int x, int y) {
        Rect r = getTicketRect(x);
        
        Path p = new Path();
        p.moveTo(r.left + y / 2, r.top + y);
        p.lineTo(r.right - y / 2, r.top - y);
        p.lineTo(r.right - y / 2, r.bottom + y);
        p.lineTo(r.left + y / 2, r.bottom - y);

        return p;
    }

    /**
     * Returns a rectangle centered in the view whose top-left corner lies on the line from the
     * center to the corner of a reference ticket half the view wide, so all results keep the
     * XRATIO shape. Example for 800x480: corner (200,160), slope 0.4, b = 80; x = 200 gives
     * (200,160,600,320), x = 0 gives (0,80,800,400) and x = 400 an empty rectangle.
     */
    private Rect getTicketRect(int x) {
        float ratio = XRATIO;
        
        int w = mWidth / 2;
        int h = (int) (w / ratio);
        
        Point p1 = new Point(mWidth / 2, mHeight / 2);
        Point p2 = new Point(mWidth / 2 - w / 2, mHeight / 2 - h / 2);

        // Coef
        float a = (float) (p2.y - p1.y) / (p2.x - p1.x);
        // Offset
        float b = (float) p2.y - a * p2.x;
        
        int y = (int) (a * x + b);
        
        return new Rect(x, y, mWidth - x, mHeight - y);
    }
    
    // Draws the text rotated by -90 degrees around the center, above or below it
    private void drawRotatedText(Canvas c,String text, boolean top){  
        Rect r = new Rect();
        // The measured bounds give the text size used to center it on the rotated view center.
        mPaintText.getTextBounds(text, 0, text.length(), r);
        c.save();
        c.rotate(-90, mWidth/2, mHeight/2);
        // One text height above or below, so the two captions never overlap whatever the text size.
        c.drawText(text, mWidth/2 - r.width()/2, mHeight/2 - r.height()/2 + (top?-r.height():r.height()), mPaintText);
        c.restore();
    }
}
