/*
 * A joystick-style control: a background image with a draggable knob image on top, moved either by
 * touch or by accelerometer tilt. Each move turns the knob's offset from its rest position into
 * two 0–255 channel values, data1 (horizontal) and data2 (vertical), with 128 meaning centered.
 * Both are static fields in MyApplication, and data1 is also packed into bits through
 * MyUtils.Set_Bit_Val. The "aircraft_car" preference picks the mode: 1 keeps the knob on a
 * horizontal strip, anything else lets it move in two axes. onLayout must run before touch or
 * sensor input is handled, because it builds the hit rectangle and strip bounds; the static fields
 * are shared by every instance and read by the static resetMoveView.
 */
package com.fenbetia.util;

import static com.app.util.MyApplication.Flat_to_Phone;
import static com.app.util.MyApplication.Reght_Coordinate_x;
import static com.app.util.MyApplication.data1;
import static com.app.util.MyApplication.data2;
import static com.app.util.MyApplication.indanfan;
import static com.app.util.MyApplication.indans_fg;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.fenbetia.jianjian.R;

public class RGridLayout extends ViewGroup implements SensorEventListener {
	/**
	 * Mode flag read in the constructor; it is static, so the most recently constructed instance
	 * decides the mode for all of them, including resetMoveView.
	 */
	private static int Aircraft_Car_Status;
	private int yuan_x;
	private int yuan_y;
	private SensorManager sensormanager;
	private String TAG = "RGridLayout";
	private boolean DBG = false;
	/**
	 * Tilt-driven knob position in this view's coordinates, built up from accelerometer readings;
	 * starts at 0,0.
	 */
	private float mPosX;
	private float mPosY;
	/**
	 * Layout width, static so resetMoveView can compute the rest position without an instance.
	 */
	private static int mWidth;
	private int mHight;
	private boolean mTracking = false;
	private ImageView mAlphaView;
	private static ImageView mCenterView;
	private Rect mCenterViewRect;
	private static int mCenterViewWidth;
	private static int mCenterViewHeight;
	private int mAlphaViewWidth;
	private int mAlphaViewHeight;
	private int mCenterViewTop;
	private int mCenterViewBottom;
	private int mAlphaViewTop;
	private int mAlphaViewBottom;
	private AlphaAnimation mAlphaAnimation;
	private int mHalfCenterViewWidth;
	private int mScreenHalfWidth;
	private static MyUtils utils = null;
	private int Hand_Flag;
	public RGridLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Read from the same private "replacement" file that gx_PreferenServer writes.
		Hand_Flag = context.getSharedPreferences("replacement", Context.MODE_PRIVATE).getInt(
				"Hand_Flag", 0);
		// Any stored value other than 1, including the missing-key default 0, selects the free
		// two-axis mode.
		Aircraft_Car_Status = context.getSharedPreferences("replacement", Context.MODE_PRIVATE)
				.getInt("aircraft_car", 0);
		initViews(context);
		onAnimationStart();

	}

	public RGridLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RGridLayout(Context context) {
		this(context, null);
	}

	private int rangeTop;
	/**
	 * Horizontal bounds of the strip in mode 1. Both stay 0 until getXY runs, so until then the
	 * strict nx>rangeLeft&&nx<rangeRight tests reject every move.
	 */
	private static int rangeLeft = 0;
	private static int rangeRight = 0;
	private int rangeBottom;
	/**
	 * Resets the statics first, because they outlive any one view and would otherwise keep the
	 * sizes and bounds of an earlier instance; data1/data2 start centered at 128. The
	 * accelerometer listener registered here is removed in onDetachedFromWindow.
	 */
	private void initViews(Context context) {
		mWidth = 0;
		mCenterViewWidth = 0;
		mCenterViewHeight = 0;
		mCenterView = null;
		utils = null;
		rangeLeft = 0;
		rangeRight = 0;
		data1 = 128;
		data2 = 128;
		utils = new MyUtils();
		sensormanager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		sensormanager.registerListener(this,
		sensormanager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),//TYPE_ACCELEROMETER
		SensorManager.SENSOR_DELAY_FASTEST);
		
		

		mAlphaView = new ImageView(context);
		mCenterView = new ImageView(context);
		// Drawables depend on the mode; their natural sizes later set every layout measurement.
		if (Aircraft_Car_Status == 1) {
			mAlphaView.setImageResource(R.drawable.dirctrlbg1);
			mCenterView.setImageResource(R.drawable.yuan);
		} else {
			mAlphaView.setImageResource(R.drawable.flywaycontrolrange);
			mCenterView.setImageResource(R.drawable.btn_down);
		}

		// The background is added before the knob, so the default child drawing order paints the
		// knob on top.
		setViewsLayout(mAlphaView);
		setViewsLayout(mCenterView);
		mCenterView.setVisibility(View.VISIBLE);
	}

	private void setViewsLayout(ImageView image) {
		image.setScaleType(android.widget.ImageView.ScaleType.CENTER);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		image.setLayoutParams(lp);
		addView(image);

	}

	/**
	 * Both children are centered in the layout. Example: height 400 and knob height 80 give knob
	 * top 160 and bottom 240, so Reght_Coordinate_x = 400, which is twice the knob's vertical
	 * center. In the free mode the touch hit area is the whole background image.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		mWidth = r - l;
		mHight = b - t;
		mScreenHalfWidth = mWidth >> 1;
		getViewMeasure();
		mCenterViewTop = mHight / 2 - (mCenterViewHeight >> 1);
		mCenterViewBottom = (mHight / 2) + (mCenterViewHeight >> 1);

		mAlphaViewTop = mHight / 2 - (mAlphaViewHeight >> 1);
		mAlphaViewBottom = mHight / 2 + (mAlphaViewHeight >> 1);

		setChildViewLayout();
		if (Aircraft_Car_Status == 1) {
			getXY();
		} else {
			mCenterViewRect = new Rect(mWidth / 2 - mAlphaViewWidth / 2, mAlphaViewTop,
					mWidth / 2 + mAlphaViewWidth / 2, mAlphaViewBottom);
		}
		Reght_Coordinate_x = mCenterViewTop + mCenterViewBottom;
	}

	private static float centerWidth;
	private static float centerY;
	/**
	 * Reads child positions, so it must run after setChildViewLayout. Example: background x 100
	 * and width 300, knob width 60 and y 170 give centerY 200, strip left 120, right 100+30+300−60
	 * = 370, top 170, bottom 230.
	 */
	private void getXY() {
		centerWidth = mCenterView.getWidth();
		centerY = mCenterView.getY() + (centerWidth / 2);
		float ww = mAlphaView.getWidth();
		float hh = centerWidth;
		float xx = mAlphaView.getX() + (centerWidth / 3) ;
		float yy = centerY - (centerWidth / 2);
		
		rangeLeft = (int) xx;
		rangeTop = (int) yy;
		rangeRight = (int) (mAlphaView.getX() + (centerWidth / 2) + ww - centerWidth);
		rangeBottom = (int) (yy + hh);
		mCenterViewRect = new Rect(rangeLeft, rangeTop, rangeRight, rangeBottom);
	}

	/**
	 * UNSPECIFIED specs let each image report its drawable's natural size, whatever space the
	 * parent offers.
	 */
	private void getViewMeasure() {
		mAlphaView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mAlphaViewWidth = mAlphaView.getMeasuredWidth();
		mAlphaViewHeight = mAlphaView.getMeasuredHeight();

		mCenterView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mCenterViewWidth = mCenterView.getMeasuredWidth();
		mCenterViewHeight = mCenterView.getMeasuredHeight();
	}

	private void setChildViewLayout() {
		mAlphaView.layout(mScreenHalfWidth - mAlphaViewWidth / 2, mAlphaViewTop,
				mScreenHalfWidth + mAlphaViewWidth / 2, mAlphaViewBottom);
		mCenterView.layout(mScreenHalfWidth - mCenterViewWidth / 2, mCenterViewTop, mScreenHalfWidth
				+ mCenterViewWidth / 2, mCenterViewBottom);
	}

	@Override
	protected void onAnimationEnd() {
		super.onAnimationEnd();
		if (mAlphaAnimation != null) {
			mAlphaAnimation = null;
		}
		mAlphaView.setAnimation(null);
	}

	@Override
	protected void onAnimationStart() {
		super.onAnimationStart();
		if (mAlphaAnimation == null) {
			//淡入淡出动画
			mAlphaAnimation = new AlphaAnimation(0.0f, 1.0f);
			mAlphaAnimation.setDuration(1000);
		}

		mAlphaAnimation.setRepeatCount(AlphaAnimation.INFINITE);
	}

	/**
	 * A DOWN inside mCenterViewRect while tilt control (indans_fg) is off starts tracking and
	 * returns true, so later events come to onTouchEvent. A DOWN that misses falls through into
	 * default, and the parent's result is used.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean intercept = true;
		if (DBG) {
			Log.d(TAG, "onInterceptTouchEvent()");
		}
		final int action = ev.getAction();

		float x = ev.getX();
		float y = ev.getY();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			if (!indans_fg) {
				if (mCenterViewRect.contains((int) x, (int) y)) {
					mTracking = true;
					// Touching the knob drops the background fade.
					onAnimationEnd();
					break;
				}
			}
		default:
			intercept = super.onInterceptTouchEvent(ev);
			break;
		}
		return intercept;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handle = false;
		if (mTracking) {
			final int action = event.getAction();
			float nx = event.getX();
			float ny = event.getY();

			switch (action) {
			case MotionEvent.ACTION_MOVE:
				// Mode 1 pins y to centerY and ignores moves outside the strip, so the knob slides
				// only horizontally.
				if (Aircraft_Car_Status == 1) {
	               if(nx>rangeLeft&&nx<rangeRight){
	            	   handleMoveView(nx, centerY);   
	               }
				} else {
					handleMoveView(nx, ny);
				}
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mTracking = false;
				resetMoveView();
				break;
			}
		}

		if (DBG) {
			Log.d(TAG, "onTouchEvent()");
		}

		return mTracking ? true : handle || super.onTouchEvent(event);
	}
    private float x1;
	private float y1;
	/**
	 * 中心按钮移动的半径
	 */
	private int Radius;
    
	/**
	 * 
	 * @param x
	 *            触摸点x的坐标
	 * @param y
	 *            触摸点y的坐标
	 */
	private void handleMoveView(float x, float y) {

		// Radius is 1.5 knob widths: a knob 60 wide gives half 30 and Radius 90.
		mHalfCenterViewWidth = mCenterViewWidth >> 1;
		Radius = mCenterViewWidth + mHalfCenterViewWidth;

		// x0,y0 are the knob's resting top-left; the two half-height terms cancel, so y0 equals
		// getTop(). x1,y1 shift the touch by half the knob so the knob would sit centered under
		// the finger.
		float x0 = mWidth / 2 - mCenterViewWidth / 2;// 中心点x的坐标
		float y0 = mCenterView.getTop() + (mCenterViewHeight / 2) - mCenterViewHeight / 2;// 中心点y的坐标
        // area records which side of the rest point the shifted touch lies on; it stays 0 only
        // when the two points coincide.
        int area = 0; // 判断点（x，y）在第几象限
        x1 = x - (mCenterView.getWidth() / 2);
        y1 = y - (mCenterView.getHeight() / 2);
		
		if (x1 < x0 && y1 < y0) {
			area = 1;	// 第一象限
		} else if (x1 > x0 && y1 < y0) {
			area = 2;	// 第二象限
		} else if (x1 < x0 && y1 > y0) {
			area = 3;	// 第三象限
		} else if (x1 > x0 && y1 > y0) {
			area = 4;	// 第四象限
		} else if (x1 < x0 && y1 == y0) {
			area = 5;	// x轴负方向
		} else if (x1 == x0 && y1 < y0) {
			area = 6;	// y轴正方向
		} else if (x1 > x0 && y1 == y0) {
			area = 7;	// x轴正方向
		} else if (x1 == x0 && y1 > y0) {
			area = 8;	// y轴负方向
		}

		x1 = Math.abs(x1 - x0);
		y1 = Math.abs(y1 - y0);
		int l = (int) Math.sqrt(dist2(x1, y1));

		// 中心点移动位置坐标
		float x_f;
		float y_f;
		
		// 当小圆在大圆外，小圆外切于大圆，小圆圆心在大圆内  此时小圆圆心<=大圆半径
		if (l >= Radius + centerWidth / 2) {
			
			// Past the limit the knob is held at distance Radius + knob height/2 along the touch
			// direction. Example: knob 60, limit 120, offset 300,400 (length 500): y_f =
			// 120·400/500 = 96, x_f = 300·96/400 = 72, and 72² + 96² = 120².
			y_f = (float) Math.sqrt(Square(Radius + mCenterView.getHeight() / 2)
					* Square(y1) / (Square(x1) + Square(y1)));
			x_f = x1 * y_f / y1;
			
			
			// The offsets are magnitudes, so area restores their signs relative to x0,y0.
			if (area == 1) {
				x_f = x0 - x_f;
				y_f = y0 - y_f;
			} else if (area == 2) {
				x_f = x_f + x0;
				
				if (x_f == 0) {
					x_f = x0 + (Radius + mCenterView.getHeight() / 2);
				}

				y_f = y0 - y_f;
			} else if (area == 3) {
				x_f = x0 - x_f ;
				y_f = y_f+y0 ;
			} else if (area == 4) {
				x_f = x_f + x0;
				
				if (x_f == 0) {
					x_f = x0 + (Radius + mCenterView.getHeight() / 2);
				}

				y_f = y_f+y0;
			} else if (area == 5) {
				x_f = x0 - x_f;
				y_f = y0;
			} else if (area == 6) {
				x_f = x0;
				y_f = y0 - y_f;
			} else if (area == 7) {
				x_f = x_f+x0;
				y_f = y0;
			} else if (area == 8) {
				x_f = x0;
				y_f = y_f + y0;
			}
		} else {
			// Within the limit the knob simply follows the finger, centered under it.
			x_f = x - mCenterView.getWidth()/2;
			y_f = y - mCenterView.getHeight()/2;
		}
	    
		//中心按钮滑动的理论最大半径
		int factor = Radius + mCenterViewWidth / 3;
		// Right of rest maps to 127 + offset·128/factor, capped at 255; left maps to 128 −
		// offset·128/factor, floored at 0. Example: knob 60, factor 90 + 20 = 110, offset 55
		// right: 55·128/110 = 64, so data1 = 191.
		if (x_f > x0) {
			int Up_lnum = Math.round(((x_f - x0) * 128 / factor + 127));
			if (Up_lnum > 255) {
				Up_lnum = 255;
			}
			data1 = Up_lnum;
		} else if (x_f < x0) {
			int Up_lnum = Math.round(128 - ((x0 - x_f) * 128 / factor));
			if (Up_lnum < 0) {
				Up_lnum = 0;
			}
			data1 = Up_lnum;
		}else {
			data1 = 128;
		}
		// The vertical axis is inverted: above rest (smaller y) gives values over 128, below gives
		// values under 128.
		if (y_f > y0) {

			int Up_lnum = Math.round(128 - ((y_f - y0) * 128 / factor));
			if (Up_lnum < 0) {
				Up_lnum = 0;
			}
			data2 = Up_lnum;

		} else if (y_f < y0) {

			int Up_lnum = Math.round((y0 - y_f) * 128 / factor + 127);
			if (Up_lnum > 255) {
				Up_lnum = 255;
			}
			data2 = Up_lnum;
		} else {
			data2 = 128;
		}
		// With indanfan false the channels snap: above 160 becomes 255, below 78 becomes 0, and
		// 78–160 stays as computed. Example: 191 becomes 255.
		if (indanfan == false) {
			if (data2 > 160) {
				data2 = 255;
			} else if (data2 < (128 - 50)) {
				data2 = 0;
			}
			if (data1 > 160) {
				data1 = 255;
			} else if (data1 < (128 - 50)) {
				data1 = 0;
			}
		}

		// The knob is placed with setX/setY (translation), so its layout bounds do not change and
		// getTop() stays the rest reference.
		setCar_v();
		mCenterView.setX(x_f);
		mCenterView.setY(y_f);
		invalidate();
	}

	/**
	 * Sends data1's side of center as Set_Bit_Val(8,1,1 or 0) and its distance from 128 as a level
	 * 1–7 in steps of 18 through Set_Bit_Val(0,3,level). Example: 191 is 63 above 128, inside
	 * [182,200), so the level is 4; 255 falls to the final branch, level 7. At exactly 128 only
	 * level 0 is written.
	 */
	private void setCar_v() {
		if (data1 > 128) {
			utils.Set_Bit_Val(8, 1, 1);
			if (data1 > 128 && data1 < (128 + 18)) {
				utils.Set_Bit_Val(0, 3, 0x1);
			} else if (data1 >= (128 + 18) && data1 < (128 + 36)) {
				utils.Set_Bit_Val(0, 3, 0x2);
			} else if (data1 >= (128 + 36) && data1 < (128 + 54)) {
				utils.Set_Bit_Val(0, 3, 0x3);
			} else if (data1 >= (128 + 54) && data1 < (128 + 72)) {
				utils.Set_Bit_Val(0, 3, 0x4);
			} else if (data1 >= (128 + 72) && data1 < (128 + 90)) {
				utils.Set_Bit_Val(0, 3, 0x5);
			} else if (data1 >= (128 + 90) && data1 <= (128 + 108)) {
				utils.Set_Bit_Val(0, 3, 0x6);
			} else {
				utils.Set_Bit_Val(0, 3, 0x7);
			}
		} else if (data1 < 128) {
			utils.Set_Bit_Val(8, 1, 0);
			if (data1 > (128 - 18) && data1 < 128) {
				utils.Set_Bit_Val(0, 3, 0x1);
			} else if (data1 > (128 - 36 ) && data1<= (128 - 18)) {
				utils.Set_Bit_Val(0, 3, 0x2);
			} else if (data1 > (128-54 ) && data1 <= (128 - 36)) {
				utils.Set_Bit_Val(0, 3, 0x3);
			} else if (data1 > (128 - 72) && data1 <= (128 - 54)) {
				utils.Set_Bit_Val(0, 3, 0x4);
			} else if (data1 >(128 - 90) && data1 <= (128 - 72)) {
				utils.Set_Bit_Val(0, 3, 0x5);
			} else if (data1 > (128 - 108) && data1 <= (128 - 90)) {
				utils.Set_Bit_Val(0, 3, 0x6);
			} else {
				utils.Set_Bit_Val(0, 3, 0x7);
			}
		} else {
			utils.Set_Bit_Val(0, 3, 0);
		}
	}

	private float dist2(float dx, float dy) {
		return dx * dx + dy * dy;
	}

	private float Square(float dx) {
		return dx * dx;
	}

	/**
	 * Static, so other code can recenter the knob without a reference; it needs an instance to
	 * have been constructed and laid out, since it reads mCenterView, utils and the layout sizes.
	 * In mode 1 it also writes level 0 and moves the knob only when the rest x lies strictly
	 * inside the strip.
	 */
	public static void resetMoveView() {
		data1 = 128;
		data2 = 128;
		if (Aircraft_Car_Status == 1) {
			int x = mWidth / 2 - mCenterViewWidth / 2;
			utils.Set_Bit_Val(0, 3, 0);
			if(x>rangeLeft&&x<rangeRight){
				mCenterView.setX(mWidth / 2 - mCenterViewWidth / 2);
				mCenterView.setY(mCenterView.getTop() + (mCenterViewHeight / 2) - mCenterViewHeight / 2);	
			}
		} else {
			mCenterView.setX(mWidth / 2 - mCenterViewWidth / 2);
			mCenterView.setY(mCenterView.getTop() + (mCenterViewHeight / 2) - mCenterViewHeight / 2);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The accelerometer is let go with the screen.
		sensormanager.unregisterListener(this);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}
	/**
	 * Latest accelerometer readings, in m/s² per SensorManager's TYPE_ACCELEROMETER.
	 */
	private float mGX;
	private float mGY;
	private float mGZ;
	@Override
	public void onSensorChanged(SensorEvent event) {
		
		mGX = event.values[0];
		mGY = event.values[1];
		mGZ = event.values[2];
		// Tilt moves the knob only while indans_fg is set. Flat_to_Phone chooses the axis mapping:
		// flat uses values[0] for x, otherwise the x and y axes are swapped.
		if (indans_fg) {
			if (Aircraft_Car_Status == 1) {
				if (Flat_to_Phone) {
					mPosX -= mGX;
					mPosY += -(mGY);
				} else {
					mPosX -= -(mGY);
					mPosY += mGX;
				}
			} else {
				if (Flat_to_Phone) {
					mPosX -= mGX;
					mPosY += mGY;
				} else {
					mPosX -= -(mGY);
					mPosY += mGX;
				}
					
			}
			// Pulls the tilt point back onto a circle of Radius around the knob's rest center,
			// keeping its direction. Example: center 200,200, Radius 90, point 380,200 lies 180
			// away, so it becomes 290,200. x1 keeps the old mPosX because mPosX is replaced before
			// mPosY is computed.
			if (Math.sqrt(dist2(mPosX - mScreenHalfWidth, mPosY
					- (mCenterView.getTop() + (mCenterViewWidth / 2)))) > Radius) {
				float x1 = mPosX;
				mPosX = (float) ((Radius / (Math.sqrt(dist2(mPosX - mScreenHalfWidth, mPosY
						- (mCenterView.getTop() + (mHalfCenterViewWidth)))))) * (mPosX - (mScreenHalfWidth)) + mScreenHalfWidth);
				mPosY = (float) (Radius / (Math.sqrt(dist2(x1 - mScreenHalfWidth, mPosY
						- (mCenterView.getTop() + (mHalfCenterViewWidth)))))
						* (mPosY - (mCenterView.getTop() + (mHalfCenterViewWidth)))
						+ mCenterView.getTop() + (mHalfCenterViewWidth));
			}
			// As with touch, mode 1 uses the fixed centerY and skips points outside the strip.
			if (Aircraft_Car_Status == 1) {
               if(mPosX>rangeLeft&&mPosX<rangeRight){
            	   handleMoveView(mPosX, centerY);   
               }
			} else {
				handleMoveView(mPosX, mPosY);
			}
		}
	}
	private int check_direction(int x0 , int y0 ,int x1 ,int y1) {
        int  ret = 0;
         if(x1 < x0) {
        	 int x = x0 - x1;
             if(y1 < y0)
             {
            	 int y = y0 - y1;
            	 if(x > y)
            		 ret =1;
            	 else
            		 ret =3;
            	 
             	} else if(y1 > y0)
             	{
             		int y = y1 - y0;
                	 if(x > y)
                		 ret =1;
                	 else
                		 ret =4;
            }	
         } else if(x1 > x0)
         {
        	 int x = x1 - x0;
             if(y1 < y0)
             {
            	 int y = y0 - y1;
            	 if(x > y)
            		 ret =2;
            	 else
            		 ret =3;
            	 
             	} else if(y1 > y0)
             	{
             		int y = y1 - y0;
                	 if(x > y)
                		 ret =2;
                	 else
                		 ret =4;
            }	 
         }
         return ret;
	}
}
