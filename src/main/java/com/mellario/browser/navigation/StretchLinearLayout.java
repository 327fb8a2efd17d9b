/*
 * Draws an opening effect: a snapshot of a cover view is split at a pointer position, and its two
 * halves slide apart to reveal this layout's first child through a triangular notch that points at
 * the pointer. Callers pass in the related views and snapshots through setRelatedView, setCoverBmp
 * and setIconBmp, then call setPointerXYAndOpen, which only switches to stretch mode and marks the
 * animation pending. The next dispatchDraw goes to show, which measures the content, starts a
 * Scroller from 0 to ANIMMAX and, on each frame, turns its progress into mScrollUp and mScrollDn,
 * the offsets the three draw methods share. close, which a touch release triggers, reverses the
 * animation, and rotateClose skips it; either way the end puts mReplace into mParent.
 */
package com.mellario.browser.navigation;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.mellario.browser.R;
import com.mellario.browser.main.MainActivity;

/**
 * Which branch show takes depends on mAnimState, while mMode only decides whether dispatchDraw
 * draws the split cover or draws the children normally.
 */
public class StretchLinearLayout extends LinearLayout {
	
	/**
	 * Not open state
	 */
	private static final int NORMAL_MODE = 0;
	
	/**
	 * open state
	 */
	private static final int STRETCH_MODE = 1;   
	
	/**
	 * Set to STRETCH_MODE by setPointerXYAndOpen, after which dispatchDraw draws through show
	 * instead of drawing the children directly.
	 */
	private int mMode = NORMAL_MODE;
	
    /**
     * Animation moving value
     */
    private int ANIMMAX = 100;

    /**
     * Animation object
     */
    private Scroller mScroller = new Scroller(getContext(), new AccelerateDecelerateInterpolator());

    /**
     * Animation moving duration
     */
    private int MOVEDURATION = 50;

    /**
     * Animation moving duration increased value
     */
    private int MOVEDURATION_ADD = 10;

    /**
     * Duration of the current open and also of the close that follows, because close reads it
     * without recomputing it.
     */
    private int mMoveDuration = MOVEDURATION;
    /**
     * Multiplied by MOVEDURATION_ADD and added to the base duration; 0 leaves the duration at
     * MOVEDURATION.
     */
    private int mMoveStep = 0;
    
    /**
     * Cover layer for drawing
     */
    private Bitmap mCoverBmp;
    
    /**
     * Position of the icon snapshot; the y value is shifted by the offset of whichever part holds
     * the icon.
     */
    private int mIconX;
    private int mIconY;
    
    /**
     * Snapshot of the icon view; setIconBmp recycles the previous bitmap before replacing it.
     */
    private Bitmap mIconBmp;
    
    private ImageView mIconView;
    
    /**
     * Container whose children are all replaced by mReplace when the close animation ends.
     */
    ViewGroup mParent;
    
    /**
     * Receives focus once the close finishes.
     */
    View mGridView;
    
    /**
     * View to replace when animation finished
     */
    View mReplace;

    /**
     * Animation state enum : none, open, close, pending
     */
    private static final int ANIM_STAT_NONE = 0;
    private static final int ANIM_STAT_OPEN = 1;
    private static final int ANIM_STAT_CLOSE = 2;
    private static final int ANIM_STAT_PENDING = 3;
    
    /**
     * PENDING defers measuring to the next draw, OPEN and CLOSE advance the Scroller on each
     * frame, and NONE only draws with the stored offsets.
     */
    private int mAnimState;

    /**
    * The distance triangular parts with the boundary
    */
    private static int BORDERMIN = 0;
    
    /**
     * stretch content
     */
    private View mStretchContent;
    
    /**
     * stretch content height
     */
    private int mContentHeight;
    
    /**
     * initial coordinates
     */
    private int mPointX;
    private int mPointY;

    /**
     * triangle width, height
     */
    private int TRIANGLE_H;
    /**
     * Kept at twice TRIANGLE_H, so each side of the notch rises one pixel for each pixel across; a
     * height of 20 gives a base from pointX - 20 to pointX + 20.
     */
    private int TRIANGLE_W;

    /**
     * current scroll offset
     */
    private int mScrollUp;

    /**
     * max scroll offset
     */
    private int mScrollUpMax;

    /**
     * current scroll offset
     */
    private int mScrollDn;

    /**
     * max scroll offset
     */
    private int mScrollDnMax;

    /**
     * true : stretch up
     * false : stretch down
     */
    private boolean mDirectionUp;

    /**
     * paint
     */
    private Paint mPaint;

    /**
     * path
     */
    private Path mPath;

    /**
     * source area
     */
    private Rect mRectSrc = new Rect();

    /**
     * dest area
     */
    private Rect mRectDst = new Rect();
    
	public StretchLinearLayout(Context context) {
		super(context);
		init();
	}
	
	public StretchLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	/**
	 * Creates the paint and path that every draw method reuses, so drawing a frame allocates
	 * nothing.
	 */
	private void init() {
		mPaint = new Paint();
        mPath = new Path();
	}

	/**
	 * setRelatedView
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void setRelatedView(ViewGroup parent, View replace, View grid) {
    	mParent = parent;
    	mReplace = replace;
    	mGridView = grid;

    	// Software layers make these views render in software; Canvas.clipPath, which the draw
    	// methods rely on, is not supported on hardware-accelerated canvases below API 18.
    	if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.HONEYCOMB) {      
    		mParent.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    		mReplace.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    		mGridView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }
	
    public void setCoverBmp(View cover) {
        // Snapshot taken at the cover's current size, so the cover must already be laid out; a
        // zero width or height makes createBitmap throw.
        mCoverBmp = Bitmap.createBitmap(cover.getWidth(), cover.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mCoverBmp);
        cover.draw(canvas);
        Paint paint = new Paint();
        // Calling setAlpha after setColor replaces that colour's alpha, so the overlay rectangle
        // is drawn at alpha 0x3A.
        paint.setColor(0x1CC7);
        paint.setAlpha(0x3A);
        canvas.drawRect(cover.getLeft(), cover.getTop(), cover.getWidth(), cover.getHeight(), paint);
    }
    
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void setIconBmp(View icon, int iconX, int iconY, int iconWidth) {
        // If the new icon is some other view type, mIconView keeps the previous ImageView.
        if (icon instanceof ImageView) {
        	mIconView = (ImageView)icon;
        }
        
        if (mIconView != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {      
        	mIconView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        
        if (mIconBmp != null && !mIconBmp.isRecycled()) {
        	mIconBmp.recycle();
        }
        
        // Like the cover, the icon must have a non-zero size for createBitmap to succeed.
        mIconBmp = Bitmap.createBitmap(icon.getWidth(), icon.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mIconBmp);
        icon.draw(canvas);
        
        mIconX = iconX;
        mIconY = iconY;
    }
	
	/**
	 * set move step param
	 */
	public void setMoveStep(int step) {
		// Read only when an open starts, in openFolderStartAnim.
		mMoveStep = step;
	}
	
	/**
	 * set pointer xy
	 */
	public void setPointerXYAndOpen(int pointX, int pointY, boolean directionUp, int triangleH) {
		// Clears offsets left over from a previous open, so the first frame starts from zero.
		restoreStat();

        mPointX = pointX;
        mPointY = pointY;
        mDirectionUp = directionUp;

        TRIANGLE_H = triangleH;
        TRIANGLE_W = 2 * TRIANGLE_H;
        
        // Measuring waits until show calls openFolderStartAnim on the next draw, so the heights it
        // reads come from views that have been drawn at least once.
        mAnimState = ANIM_STAT_PENDING;
        mMode = STRETCH_MODE;
	}
	
	/**
	 * Whether draw background
	 */
	public boolean drawMyself() {
		return mMode == STRETCH_MODE;
	}
	
	/**
     * Show animation
     */
    public void show(Canvas canvas) {
    	if(null == canvas) return;

            // Every path out of show restores this save, including the early return for PENDING.
            canvas.save();

            switch (mAnimState) {
            /* open */
            case ANIM_STAT_OPEN:
                    // Progress runs from 0 to ANIMMAX, and p scales both maximum offsets; for
                    // example, progress 50 with mScrollDnMax 300 gives mScrollDn 150.
                    if (mScroller != null && mScroller.computeScrollOffset()) {
                            int progress = mScroller.getCurrX();
                            float p = progress * 1.0f / ANIMMAX;
                            mScrollDn = (int) (mScrollDnMax * p);
                            mScrollUp = (int) (mScrollUpMax * p);
                            
                            // A negative scroll y shifts the content down, so its top follows the
                            // moved triangle base: pointY + TRIANGLE_H + mScrollUp for direction
                            // down, pointY - TRIANGLE_H + mScrollUp for up. When mScrollUp is 0,
                            // the position set in openFolderStartAnim already matches.
                            if (mScrollUp != 0 && mStretchContent != null) {
    	                    	if (!mDirectionUp)
    	                    		mStretchContent.scrollTo(0, -mPointY - TRIANGLE_H - mScrollUp);
    	                    	else
    	                    		mStretchContent.scrollTo(0, -mPointY + TRIANGLE_H - mScrollUp);
                            }
                    } else {
                            // Same value as ANIM_STAT_NONE; the offsets keep their last computed
                            // values, so later draws show the open state.
                            mAnimState = 0;
                    }
                    // Requests the next frame; once the state is NONE, show no longer requests
                    // frames by itself.
                    postInvalidate();
                    break;
            /* close */
            case ANIM_STAT_CLOSE:
                    // Same progress mapping in reverse: progress 0 gives the maximum offsets and
                    // ANIMMAX gives 0. After rotateClose the Scroller is null, so the first frame
                    // goes straight to the final branch.
                    if (mScroller != null && mScroller.computeScrollOffset()) {
                            int progress = mScroller.getCurrX();
                            float p =  progress * 1.0f / ANIMMAX;
                            mScrollDn = (int) (mScrollDnMax * (1.0f-p));
                            mScrollUp = (int) (mScrollUpMax * (1.0f-p));
                            
                            if (mScrollUp != 0 && mStretchContent != null) {
                            	if (!mDirectionUp)
                            		mStretchContent.scrollTo(0, -mPointY - TRIANGLE_H - mScrollUp);
                            	else
                            		mStretchContent.scrollTo(0, -mPointY + TRIANGLE_H - mScrollUp);
                            }
                    } else {
                            // Restore mStat variable
                            restoreStat();

                            /* Replace gridview */
                            mParent.removeAllViews();
                            // Every child of mParent is removed, then mReplace is added to fill
                            // it.
                            mParent.addView(mReplace, new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.FILL_PARENT,
            								android.widget.LinearLayout.LayoutParams.FILL_PARENT));
                            
                            // Makes the grid focusable in both normal and touch mode and requests
                            // focus in both.
                            mGridView.setFocusable(true);
                            mGridView.setFocusableInTouchMode(true);
                            mGridView.requestFocus();
                            mGridView.requestFocusFromTouch();
                            
                            mAnimState = ANIM_STAT_NONE;
                    }
                    postInvalidate();
                    break;
            case ANIM_STAT_PENDING:
                    // Measures and starts the open, which posts the next frame; nothing is drawn
                    // in this frame.
                    openFolderStartAnim();
                    canvas.restore();
                    return;
            default:
                    break;
            }

            /* draw Up | top and middle | down part */
            if (!mDirectionUp) {
	            // Each part reads the offsets computed above; the notch is cut into the part that
	            // holds the pointer, the upper part for down and the lower part for up.
	            drawUpPart(canvas);
	            drawMiddlePart(canvas);
	            drawDownPart(canvas);
            } else {
            	drawDownPart(canvas);
            	drawMiddlePart(canvas);
            	drawUpPart(canvas);
            }
            canvas.restore();
        
    }
 
    /**
     * open folder animation
     */
    private void openFolderStartAnim() {
    	
    	// The parent's height limits how far the content may extend before both parts have to
    	// move.
    	int Height = ((ViewGroup)getParent()).getHeight();
    	
    	/* Get stretch content */
    	mStretchContent = getChildAt(0);

    	// The parts open by the height of the inner wrapper, not by the height of the whole child.
    	mContentHeight = mStretchContent.findViewById(R.id.stretchcntwrap).getHeight();
    	
    	/* estimated end of the content; down: the positive direction, up: the negative direction */
    	int contentHeightMax;
    	
    	// In every branch below, mScrollDnMax - mScrollUpMax equals mContentHeight, which is the
    	// gap between the parts when fully open.
    	if (!mDirectionUp) {
    		contentHeightMax = mPointY + mContentHeight;
    		
    		// Content fits below the pointer, so only the lower part moves; for example, Height
    		// 1000, pointY 500 and content 300 give 800 < 1000, so mScrollDnMax is 300 and
    		// mScrollUpMax is 0.
    		if ((Height - BORDERMIN - contentHeightMax) > 0) {
    			mScrollDnMax = mContentHeight;
    			mScrollUpMax = 0;
    		} else {
    			// Does not fit: when getScreenDirection() returns true, the pointer row is raised
    			// to 40 and the lower part takes the rest (pointY 500 and content 300 give
    			// mScrollUpMax -460 and mScrollDnMax -160). Otherwise the lower part stops at the
    			// parent's bottom (Height 700 gives mScrollDnMax 200 and mScrollUpMax -100).
    			if (MainActivity.getScreenDirection()) {
    				if (mPointY > 40) {
    					mScrollDnMax = mContentHeight - (mPointY - 40);
    					mScrollUpMax = -(mPointY - 40);
    				} else {
		    			mScrollDnMax = mContentHeight;
		    			mScrollUpMax = 0;
    				}
    			} else {
	    			mScrollDnMax = Height - BORDERMIN - mPointY;
	    			mScrollUpMax = Height - BORDERMIN - contentHeightMax;
    			}
    		}
    	} else {
    		// Direction up: the content would end at pointY and start mContentHeight above it.
    		contentHeightMax = mPointY - mContentHeight;
    		
    		// Content fits above the pointer, so only the upper part moves, upward by the content
    		// height.
    		if ((contentHeightMax - BORDERMIN) > 0) {
    			mScrollDnMax = 0;
    			mScrollUpMax = -mContentHeight;
    		} else {
    			// Does not fit: when getScreenDirection() returns true, a pointer above Height -
    			// 40 is lowered to that row. Otherwise the content is pinned to the top; for
    			// example, pointY 200 and content 300 give mScrollUpMax -200 and mScrollDnMax 100.
    			if (MainActivity.getScreenDirection()) {
    				if (mPointY < Height - 40) {
    					mScrollUpMax = -mContentHeight + (Height - 40 - mPointY);
    					mScrollDnMax = Height - 40 - mPointY;
    				} else {
		    			mScrollDnMax = 0;
		    			mScrollUpMax = -mContentHeight;
    				}
    			} else {
	    			mScrollUpMax = BORDERMIN - mPointY;
	    			mScrollDnMax = BORDERMIN - contentHeightMax;
    			}
    		}
    	}

    	/* Init content position */
    	if (!mDirectionUp) {
    		// Puts the content's top at the triangle base before the first frame, using the same
    		// formula as show with an offset of 0.
    		mStretchContent.scrollTo(0, -mPointY - TRIANGLE_H);
    	} else {
    		mStretchContent.scrollTo(0, -mPointY + TRIANGLE_H);
    	}
    	
        /* Prepare animiation */
        mScroller.abortAnimation();
        // With step 3 every open runs 50 + 30 = 80 ms; close reuses the same mMoveDuration.
        mMoveDuration = MOVEDURATION + MOVEDURATION_ADD * mMoveStep;
        // Progress is tracked on x, from 0 to ANIMMAX; y stays 0.
        mScroller.startScroll(0, 0, ANIMMAX, 0, mMoveDuration);
        mAnimState = ANIM_STAT_OPEN;
        postInvalidate();
    }
    
    /**
     * restore mStat every variable
     */
    private void restoreStat() {
        mAnimState = ANIM_STAT_NONE;
        mScrollDn = 0;
        mScrollUp = 0;
    }
    
    /**
     * draw Up part
     */
    private void drawUpPart(Canvas canvas) {
        /* defence null pointer */
        if (null == mCoverBmp
                || null == mRectSrc
                || null == mRectDst
                || null == mPath) {
            return;
        }
        
        /* define some local variable for quick use */
        Bitmap bmp = mCoverBmp;
        Rect src = mRectSrc;
        Rect dst = mRectDst;
        Paint paint = mPaint;
        int pointX = mPointX;
        int pointY = mPointY;
        Path path = mPath;
        int scrollUp = mScrollUp;
        int triangleH = TRIANGLE_H;
        int triangleW = TRIANGLE_W;
        
        // Direction down: the cover above pointY is drawn shifted by mScrollUp, so -mScrollUp rows
        // fall off its top; pointY 500 and mScrollUp -100 copy source rows 100..500 to rows
        // 0..400.
        if (!mDirectionUp) {
	        int w = getWidth();
	        /* Set Dest&Src rect */
	        dst.left = 0;
	        dst.right = w;
	        dst.top = 0;
	        dst.bottom = pointY + scrollUp;
	        src.left = 0;
	        src.right = w;
	        src.top = -scrollUp;
	        src.bottom = pointY;
	        
	        canvas.save();
	        canvas.drawBitmap(bmp, src, dst, paint);
	        canvas.restore();
	        
	        /* set path */
	        /* triangle below */
	        int y = pointY + triangleH + scrollUp;
	        // The polygon covers the band with the notch triangle cut out, its apex at the moved
	        // pointer row; clipping to it lets the middle part show through the notch.
	        path.reset();
	        path.moveTo(0, y);
	        int x = pointX - triangleW / 2;
	        path.lineTo(x, y);
	        path.lineTo(pointX, pointY + scrollUp);
	        x = pointX + triangleW / 2;
	        path.lineTo(x, y);
	        path.lineTo(w, y);
	        path.lineTo(w, 0);
	        path.lineTo(0, 0);
	        path.close();
	        
	        /* set Dest&Src rect */
	        canvas.save();
	        // The band of triangleH rows under pointY moves with the upper part and is clipped to
	        // that polygon.
	        dst.left = 0;
	        dst.right = w;
	        dst.top = pointY + scrollUp;
	        dst.bottom = y;
	        src.left = 0;
	        src.right = w;
	        src.top = pointY;
	        src.bottom = y - scrollUp;
	        
	        /* draw */
	        canvas.clipPath(path);
	        canvas.drawBitmap(bmp, src, dst, paint);
	        canvas.restore();
        } else {
        	// Direction up: the notch belongs to the lower part, so the upper part is a plain copy
        	// of the rows above pointY - triangleH.
        	int w = getWidth();
        	int y = pointY - triangleH + scrollUp;
        	/* Set Dest&Src rect */
        	dst.left = 0;
        	dst.right = w;
        	dst.top = 0;
        	dst.bottom = y;
        	src.left = 0;
        	src.right = w;
        	src.top = -scrollUp;
        	src.bottom = pointY - triangleH;
        	
        	canvas.save();
        	canvas.drawBitmap(bmp, src, dst, paint);
        	canvas.restore();
        }
        
        // In the down direction the icon moves with the upper part.
        if (!mDirectionUp && null != mIconBmp) {
        	canvas.save();
        	canvas.drawBitmap(mIconBmp, mIconX, mIconY + mScrollUp , null);
        	canvas.restore();
        }
    }
    
    /**
     * draw middle part
     */
    private void drawMiddlePart(Canvas canvas) {
    	int w = getWidth();
    	canvas.save();
    	
    	int y;
    	int x;
    	
    	// The clip is a rectangle of height mScrollDn - mScrollUp plus the notch triangle; for
    	// direction down the triangle rises from the rectangle's top to the pointer.
    	if (!mDirectionUp) {
	    	/* create path */
	    	mPath.reset();
	    	y = mPointY + TRIANGLE_H + mScrollUp;
	    	mPath.moveTo(0, y);				// start point && first line
	    	x = mPointX - TRIANGLE_W / 2;	
	    	mPath.lineTo(x, y);				// v-line
	    	mPath.lineTo(mPointX, mPointY + mScrollUp);	// up-line
	    	x = mPointX + TRIANGLE_W / 2;
	    	mPath.lineTo(x, y);				// down-line
	    	mPath.lineTo(w, y);				// v-line
	    	y += mScrollDn - mScrollUp;
	    	mPath.lineTo(w, y);
	    	mPath.lineTo(0, y);
	    	mPath.close();
	    	
	    	/* Set clip path */
	    	canvas.clipPath(mPath);
    	} else {
    		/* create path */
	    	mPath.reset();
	    	// Direction up: the rectangle starts at the upper part's bottom, and the triangle
	    	// hangs from its lower edge with its apex at pointY + mScrollDn.
	    	y = mPointY - TRIANGLE_H + mScrollUp;
	    	mPath.moveTo(0, y);
	    	mPath.lineTo(w, y);
	    	y += mScrollDn - mScrollUp;
	    	mPath.lineTo(w, y);
	    	int xl = mPointX - TRIANGLE_W / 2;
	    	int xr = mPointX + TRIANGLE_W / 2;
	    	mPath.lineTo(xr, y);				// v-line
	    	mPath.lineTo(mPointX, mPointY + mScrollDn);	// up-line
	    	mPath.lineTo(xl, y);				// down-line
	    	mPath.lineTo(0, y);
	    	mPath.close();		
	    	
	    	/* Set clip path */
	    	canvas.clipPath(mPath);
    	}
    	// In stretch mode the children are drawn only here, so they show only inside this clip.
    	super.dispatchDraw(canvas);	// draw child view
    	canvas.restore();
    }
    
    /**
     * draw down part
     */
    private void drawDownPart(Canvas canvas) {
    	/* defence null pointer */
        if (mCoverBmp == null) {
        	return;
        }
        
        /* local variable */
        Bitmap bmp = mCoverBmp;
        Rect src = mRectSrc;
        Rect dst = mRectDst;
        Paint paint = mPaint;
        Path path = mPath;
        int pointX = mPointX;
        int pointY = mPointY;
        int scrollDn = mScrollDn;
        int triangleH = TRIANGLE_H;
            
    	// Direction down: cover rows from pointY + triangleH to the bottom are drawn shifted down
    	// by mScrollDn.
    	if (!mDirectionUp) {
            int w = getWidth();
            int h = getHeight();
            int y = pointY + triangleH + scrollDn;
            
            /* set Dest&Src rect */
            src.left = 0;
            src.right = w;
            src.top = pointY + triangleH;
            src.bottom = h - scrollDn;
            dst.left = 0;
            dst.right = w;
            dst.top = y;
            dst.bottom = h;
            /* draw */
            canvas.save();
            canvas.drawBitmap(bmp, src, dst, paint);
            canvas.restore();
    	} else {
            int w = getWidth();
            int h = getHeight();
            int y = pointY - triangleH + scrollDn;
            
            /* create path */
        	mPath.reset();
        	// Direction up: the band of triangleH rows above pointY moves with the lower part,
        	// with the notch triangle cut out of it so that the middle part's triangle fills that
        	// area.
        	mPath.moveTo(0, y);				// start point && first line
	    	int x = pointX - TRIANGLE_W / 2;	
	    	mPath.lineTo(x, y);				// v-line
	    	mPath.lineTo(pointX, pointY + scrollDn);	// up-line
	    	x = pointX + TRIANGLE_W / 2;
	    	mPath.lineTo(x, y);				// down-line
	    	mPath.lineTo(w, y);				// v-line
	    	mPath.lineTo(w, pointY + scrollDn);
	    	mPath.lineTo(0, pointY + scrollDn);
	    	mPath.close();
	    	
	    	/* draw trigon */
	    	canvas.save();
        	canvas.clipPath(path);
            src.left = 0;
            src.right = w;
            src.top = pointY - triangleH;
            src.bottom = pointY;
            dst.left = 0;
            dst.right = w;
            dst.top = y;
            dst.bottom = pointY + scrollDn;
            canvas.drawBitmap(bmp, src, dst, paint);
            canvas.restore();
            
        	/* draw other part */
            /* set Dest&Src rect */
            src.left = 0;
            src.right = w;
            src.top = pointY;
            src.bottom = h - scrollDn;
            dst.left = 0;
            dst.right = w;
            dst.top = pointY + scrollDn;
            dst.bottom = h;
            /* draw */
            canvas.save();
            canvas.drawBitmap(bmp, src, dst, paint);
            canvas.restore();
    	}

    	// In the up direction the icon moves with the lower part.
    	if (mDirectionUp && null != mIconBmp) {
    		canvas.drawBitmap(mIconBmp, mIconX, mIconY + mScrollDn , null);
    	}
    }
	
    /**
     * close folder animation, move triangular to top/bottom 
     */
    public void close() {
        /* close stretch bar */
        mScroller.abortAnimation();
        // Restarts from progress 0, which show's close case maps to the maximum offsets, so a
        // close that interrupts a running open jumps to the fully open state first.
        mScroller.startScroll(0, 0, ANIMMAX, 0, mMoveDuration);
        mAnimState = ANIM_STAT_CLOSE;
        postInvalidate();
    }
    
    /**
     * rotate close
     */
    public void rotateClose() {
        // Without a Scroller, the close case in show goes directly to its final branch on the next
        // draw and swaps in mReplace without animating.
        mScroller = null;
        mAnimState = ANIM_STAT_CLOSE;
        postInvalidate();
    }
    
	/**
	 * the process to draw the background
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (drawMyself()) {
			show(canvas);
		} else {
			super.dispatchDraw(canvas);
		}
	}
    
    /**
     * Whether animiting
     */
    public boolean isAnimating() {
        // PENDING also counts as animating, so touches are ignored from setPointerXYAndOpen until
        // the open finishes.
        return mAnimState != ANIM_STAT_NONE;
    }
    
    /**
     * Touch event
     */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
        if (isAnimating()) {
            /* Not handle */
            return false;
        }
        
		// Returning true keeps the gesture on this view so that its ACTION_UP arrives; any release
		// while idle starts close.
		super.onTouchEvent(event);
		/* close stretch bar when up first */
		if (event.getAction() == MotionEvent.ACTION_UP) {
			close();
		}

		return true;
	}
}
