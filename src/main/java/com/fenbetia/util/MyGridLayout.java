/*
 * Draws a background image with a draggable knob image over it, both centred horizontally, and
 * turns knob drags or accelerometer tilt into control values kept in static fields of
 * MyApplication. The constructor reads a mode from the "replacement" preferences. Mode 1 moves the
 * knob along a vertical throttle track, and any other value allows free two-axis movement.
 * onLayout measures and places both children and builds mCenterViewRect, the hit area that
 * onInterceptTouchEvent checks on ACTION_DOWN before onTouchEvent tracks the gesture through a
 * handleMoveView overload, and release calls resetMoveView. Many fields are static, so the static
 * methods act on the knob of the most recently constructed instance.
 */
package com.fenbetia.util;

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

import com.app.util.MyApplication;
import com.fenbetia.jianjian.R;

public class MyGridLayout extends ViewGroup implements SensorEventListener {

	private final String TAG = "MyGridLayout";
	private static final boolean DBG = false;
	int margin = 2;// 边距
	int colums = 2;// 列数
	private int mMaxChildWidth = 0;// 孩子的最大宽度
	private int mMaxChildHeight = 0;// 孩子的最大高度
	int count = 0;
	/**
	 * Static so the static reset methods can reach it, and each new instance's initViews replaces
	 * it.
	 */
	public static ImageView mCenterView;
	private ImageView mAlphaView;
	private int mCenterViewTop;
	private int mCenterViewBottom;
	private static int mAlphaViewTop;
	private int mAlphaViewBottom;
	private Rect mCenterViewRect;

	private AlphaAnimation mAlphaAnimation;
	private static int mCenterViewWidth;
	private int mAlphaViewWidth;
	private int mAlphaViewHeight;
	private int mHalfCenterViewWidth;
	private static int mCenterViewHeight;
	private int mScreenHalfWidth;

	private static int mWidth;
	private int mHight;
	private boolean mTracking = false;
	private int Radius;
	/**
	 * Last knob top from the two-argument handleMoveView; resetMoveView(1) in manual car mode
	 * restores the knob to it unless it is still 0.
	 */
	private static int dragY = 0;
	private int yMark;
	private int ym;
	private int Accelerator_Value = 0;// 除飞机状态剩余状态调整加速变化值
	private static MyUtils utils;
	private boolean firstMove = true;
	/**
	 * Static and re-read by every constructor; 1 selects the aircraft drawables, layout and move
	 * path, any other value the car path.
	 */
	private static int Aircraft_Car_Status;// 飞机状态
	private int rectTop;
	private int rectLeft;
	private int rectRight;
	private int rectBottom;
	private float accelX;
	private float centerWidth;
	private float centerX;

	/**
	 * Knob top in aircraft mode, seeded by getXY and resetMoveView and then advanced by tilt in
	 * onSensorChanged.
	 */
	private static float mPosY;// 当前y坐标值
	private int Hand_Flag;
	private int yuan_x;
	private int yuan_y;
	private int dragX;
	private static float Left = 0;
	private static float Right = 0;
	/**
	 * Steering neutral value; the steering output runs 0 to 255 with 128 in the middle.
	 */
	private static int Left_cs = 128;
	private static int Right_cs = 128;
	/**
	 * Remembers which side of rest the last move was on, so crossing the centre first resets
	 * steering to 128.
	 */
	private boolean movedLeft = false;
	private float offsetX;
	private float offsetY;
	private float dragYScaled;

	private SensorManager sensormanager;
	private float accelY;
	private float accelZ;

	public MyGridLayout(Context context) {
		// 调用多参数的构造方法
		this(context, null);
	}

	public MyGridLayout(Context context, AttributeSet attrs) {
		// 调用三参数的构造方法，因为是在xml中实现的，都是走两参数构造，所以第三个参数给0
		this(context, attrs, 0);
	}

	public MyGridLayout(Context context, AttributeSet attrs, int defStyle) {
		// 三参数的构造方法
		super(context, attrs, defStyle);

		// Both preference values are read only once, here, so a later change takes effect only in
		// a newly built view.
		Hand_Flag = context.getSharedPreferences("replacement",
				Context.MODE_PRIVATE).getInt("Hand_Flag", 0);
		Aircraft_Car_Status = context.getSharedPreferences("replacement",
				Context.MODE_PRIVATE).getInt("aircraft_car", 0);
		// initViews adds the background before the knob, so the knob is drawn on top.
		initViews(context);
		onAnimationStart();
	}

	/**
	 * 初始化要绘制的view
	 * 
	 * @param context
	 *            上下文
	 */
	private void initViews(Context context) {

		sensormanager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);

		// Callbacks start now and continue until onDetachedFromWindow unregisters; onSensorChanged
		// ignores them unless both MyApplication flags are set.
		sensormanager.registerListener(this,
				sensormanager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_FASTEST);

		// Static, so the newest instance's MyUtils replaces the previous one.
		utils = new MyUtils();
		mAlphaView = new ImageView(context);
		mCenterView = new ImageView(context);

		dragY = 0;

		if (Aircraft_Car_Status == 1) {// 飞机设置

			mAlphaView.setImageResource(R.drawable.caracceleratorbg);
			mCenterView.setImageResource(R.drawable.yuan);

		} else {// 遥控车设置
			mAlphaView.setImageResource(R.drawable.flywaycontrolrange);
			mCenterView.setImageResource(R.drawable.btn_down);
		}
		setViewsLayout(mAlphaView);
		setViewsLayout(mCenterView);
		mCenterView.setVisibility(View.VISIBLE);
	}

	/**
	 * 为View设置LayoutParams
	 * 
	 * @param image
	 *            基础View（Image）
	 */
	private void setViewsLayout(final ImageView image) {
		// 图像居中显示，不缩放
		image.setScaleType(ImageView.ScaleType.CENTER);
		// 产生一个宽高为wrap content的LayoutParam
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// 设置ImageView的LayoutParams
		image.setLayoutParams(params);
		// 将image添加到GridLayout
		addView(image);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Aircraft mode uses only half of the width. For example, a width of 1080 gives mWidth =
		// 540, so both children centre at x = 270.
		if (Aircraft_Car_Status == 1)// 飞机设置
			mWidth = (r - l) >> 1;
		else
			mWidth = r - l;
		mHight = b - t;

		mScreenHalfWidth = mWidth >> 1;// 获得布局宽度
		// Measuring must come first because every top and bottom below uses the measured sizes.
		getViewMeasure();

		// Example: height 600 and knob height 60 give top 270; aircraft bottom is 330, and car
		// bottom is 300 + 240 = 540.
		mCenterViewTop = (mHight / 2) - (mCenterViewHeight >> 1);

		if (Aircraft_Car_Status == 1)// 飞机设置
			mCenterViewBottom = (mHight / 2) + (mCenterViewHeight >> 1);
		else
			mCenterViewBottom = mHight / 2 + (mCenterViewHeight << 2);
		mAlphaViewTop = (mHight / 2) - (mAlphaViewHeight >> 1);
		mAlphaViewBottom = (mHight / 2) + (mAlphaViewHeight >> 1);
		setChildViewLayout();
		MyApplication.Left_Coordinate_x = mAlphaViewTop;
		// The aircraft hit area is read from the laid-out background, while the car hit area is
		// computed from measured sizes around mWidth / 2.
		if (Aircraft_Car_Status == 1) {// 飞机
			getXY();
		} else
			mCenterViewRect = new Rect((mWidth / 2) - (mAlphaViewWidth / 2),
					mAlphaViewTop, (mWidth / 2) + (mAlphaViewWidth / 2),
					mAlphaViewBottom);
	}

	/**
	 * Caches the knob's centre x as the fixed x for aircraft moves, the background bounds as the
	 * vertical track limits, and the knob top as the starting tilt position. getX and getY include
	 * any translation from earlier setX or setY calls, so a relayout while the knob is displaced
	 * picks up the displaced spot.
	 */
	private void getXY() {
		centerWidth = mCenterView.getWidth();
		centerX = mCenterView.getX() + (centerWidth / 2);
		float ww = mAlphaView.getWidth();
		float hh = mAlphaView.getHeight();
		float xx = mAlphaView.getX();
		float yy = mAlphaView.getY();
		rectLeft = (int) xx;
		rectTop = (int) yy;
		rectRight = (int) (xx + ww);
		rectBottom = (int) (yy + hh);
		mCenterViewRect = new Rect(rectLeft, rectTop, rectRight, rectBottom);
		mPosY = mCenterView.getY();
	}

	private void getViewMeasure() {
		// An UNSPECIFIED spec lets each image report its own preferred size, which the layout math
		// then uses.
		mAlphaView.measure(MeasureSpec.makeMeasureSpec(0,
				MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mAlphaViewWidth = mAlphaView.getMeasuredWidth();
		mAlphaViewHeight = mAlphaView.getMeasuredHeight();

		mCenterView.measure(MeasureSpec.makeMeasureSpec(0,
				MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mCenterViewWidth = mCenterView.getMeasuredWidth();
		mCenterViewHeight = mCenterView.getMeasuredHeight();
	}

	private void setChildViewLayout() {
		// Integer halving drops a pixel on odd sizes: width 61 gives half 30, so the child gets a
		// 60-pixel box.
		mAlphaView.layout(mScreenHalfWidth - (mAlphaViewWidth / 2),
				mAlphaViewTop, mScreenHalfWidth + (mAlphaViewWidth / 2),
				mAlphaViewBottom);
		mCenterView
				.layout(mScreenHalfWidth - (mCenterViewWidth / 2),
						mCenterViewTop, mScreenHalfWidth
								+ (mCenterViewWidth / 2), mCenterViewBottom);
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
			// Prepares a fade from transparent to opaque over 1000 ms, repeated forever.
			mAlphaAnimation = new AlphaAnimation(0, 1);
			mAlphaAnimation.setDuration(1000);
		}

		mAlphaAnimation.setRepeatCount(AlphaAnimation.INFINITE);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean result = false;
		int action = ev.getAction();
		float xx = ev.getX();
		float yy = ev.getY();
		switch (action) {
		// Only ACTION_DOWN can start tracking. Aircraft mode needs indans_fg false, car mode needs
		// indans_fg or indans_Myfg true, and the touch must fall inside mCenterViewRect. Returning
		// true claims the gesture, so the following events reach onTouchEvent.
		case MotionEvent.ACTION_DOWN:
			if (Aircraft_Car_Status == 1) {
				if (!MyApplication.indans_fg
						&& mCenterViewRect.contains((int) xx, (int) yy)) {
					mTracking = true;
					onAnimationEnd();
					result = true;
					break;
				}

			} else {
				if (MyApplication.indans_fg || (MyApplication.indans_Myfg)) {
					if (mCenterViewRect.contains((int) xx, (int) yy)) {
						mTracking = true;
						onAnimationEnd();
						result = true;
						break;
					}
				}

			}
		}
		if (!result) {
			result = super.onInterceptTouchEvent(ev);
		}
		return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		float xx;
		float yy;
		if (mTracking) {
			int action = event.getAction();
			xx = event.getX();
			yy = event.getY();
			switch (action) {
			case MotionEvent.ACTION_MOVE:
				// Aircraft moves keep x fixed at the cached knob centre and act only on y strictly
				// inside the track.
				if (Aircraft_Car_Status == 1) {
					if (yy > rectTop && yy < rectBottom) {
						handleMoveView(centerX, yy, 1);
					}
				} else
					handleMoveView(xx, yy);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Tracking ends before the static reset; isY 1 lets manual car mode keep the knob
				// at its last height.
				mTracking = false;
				MyGridLayout.resetMoveView(1);
				break;
			}

		}

		// Returning true while tracking keeps MOVE and UP events coming.
		if (mTracking || super.onTouchEvent(event)) {
			result = true;
		}

		return result;
	}

	/**
	 * Car-mode move. Radius is 1.5 times the knob width, e.g. 40 gives 60. A point farther than
	 * Radius from (mScreenHalfWidth, knob top + half width) is pulled onto that circle along the
	 * line through its centre. Example: centre (200,100), finger (300,100), distance 100 gives x =
	 * 60/100 × 100 + 200 = 260, and y stays 100.
	 */
	private void handleMoveView(float x, float y) {
		int mHalfCenterViewWidth = mCenterViewWidth >> 1;
		int Radius = mCenterViewWidth + mHalfCenterViewWidth;
		if (Math.sqrt(dist2(x - mScreenHalfWidth,
				y - (mCenterView.getTop() + (mCenterViewWidth / 2)))) > Radius) {
			// 要使一个点不移出某个圆，就要让圆与该点连接的直线穿过圆心移动
			// 所以圆心设定为：中心滚动轮上方的mCenterView中心
			// 要移动到的点图片中心
			float x1 = x;
			x = (float) (Radius
					/ Math.sqrt(dist2(
							x - mScreenHalfWidth,
							y - (mCenterView.getTop() + mHalfCenterViewWidth)))
					* (x - mScreenHalfWidth) + mScreenHalfWidth);
			// x was already replaced, so x1 keeps the original x to give the same distance.
			y = (float) (Radius
					/ Math.sqrt(dist2(
							x1 - mScreenHalfWidth,
							y - (mCenterView.getTop() + mHalfCenterViewWidth)))
					* (y - (mCenterView.getTop() + mHalfCenterViewWidth)) + mCenterView
					.getTop() + mHalfCenterViewWidth);
		}

		yuan_x = mWidth / 2 - mCenterViewWidth / 2;
		// The two half-heights cancel, so yuan_y equals the knob's layout top.
		yuan_y = mCenterView.getTop() + mCenterViewHeight / 2 - mCenterViewHeight / 2;

		// Set on the first move while it is zero: knob top plus two knob heights. It stays until
		// reset elsewhere.
		if (MyApplication.Throttle_Baseline_y == 0) {
			MyApplication.Throttle_Baseline_y = mCenterView.getTop() + (mCenterViewHeight * 2);
			Log.d("yyy", "ttttt=====" + MyApplication.Throttle_Baseline_y);
		}

		// Converts the clamped centre point into the top-left corner expected by setX and setY.
		dragY = (int) y - mCenterView.getHeight() / 2;
		dragX = (int) x - mCenterView.getWidth() / 2;
		// Left of rest lowers data4 from 128 toward 0, and right of rest raises it toward 255.
		// Exactly at rest leaves data4 unchanged.
		if (yuan_x > dragX) {
			if (!movedLeft) {
				Right = 0;
				Left = 0;
				MyApplication.data4 = 128;
				Left_cs = 128;// 方向盘向左X总距离
			}

			movedLeft = true;
			// Steering scale: with a 300 px background and a 40 px knob, span = 100 and scale = 1.28.
			// Moving 50 px left gives 128 - 64 = 64, floored at 0.
			float span = (float) (mAlphaView.getWidth() - (mCenterView
					.getWidth() * 2.5)) / 2;
			float scale = 128 / span;
			Left = yuan_x - dragX;
			Left = Left_cs - Left * scale;
			int lnum = Math.round(Left);
			if (lnum >= 0) {
				MyApplication.data4 = lnum;
			} else {
				MyApplication.data4 = 0;
			}
		} else if (yuan_x < dragX) {
			if (movedLeft) {
				Right = 0;
				Left = 0;
				Left_cs = 128;
				Right_cs = 128;
				MyApplication.data4 = 128;
			}
			movedLeft = false;
			float span = (float) (mAlphaView.getWidth() - (mCenterView
					.getWidth() * 2.5)) / 2;
			float scale = 128 / span;
			Right = dragX - yuan_x;
			Right = Right_cs + Right * scale;
			int lnum = Math.round(Right);
			// Example: span 100 gives scale 1.28, and 100 px right gives 128 + 128 = 256, which is
			// held at 255.
			if (Right <= 255) {
				MyApplication.data4 = lnum;
			} else {
				MyApplication.data4 = 255;
			}
		}
		// d is how far the finger sits above the baseline. A d of 1 to 4 gives 0, and exactly
		// 2·Radius − 1 gives 255. Other values from 5 up to 2·Radius − 1 scale by 255 over the
		// background width minus 2.5 knob widths. Example: widths 300 and 40 give 1.275, and d 100
		// gives 128. A d of 0 or less, or of 2·Radius or more, leaves data3 unchanged.
		int d = MyApplication.Throttle_Baseline_y - (int) y;
		if (d > 0 && d < 5) {
			MyApplication.data3 = 0;
		} else if (d == ((Radius * 2) - 1)) {
			MyApplication.data3 = 255;
		}

		else if ((d > 1) && (d < (Radius * 2))) {
			float span = (float) ((mAlphaView.getWidth() - (mCenterView
					.getWidth() * 2.5)));
			float scale = 255 / span;
			float s = d * scale;
			int lnum = Math.round(s);
			if (s <= 255) {
				MyApplication.data3 = lnum;
			} else {
				MyApplication.data3 = 255;
			}
		}
		if (firstMove) {
			firstMove = false;
		}
		// setX and setY only translate, so getTop stays the fixed reference for later moves.
		mCenterView.setX(dragX);
		mCenterView.setY(dragY);
		invalidate();

	}

	/**
	 * Aircraft move. x0 and y0 are the knob's resting top-left, with y0 equal to its layout top.
	 * The area code records which side of rest the requested top-left lies on, so the clamped
	 * distances below can be given signs.
	 */
	private void handleMoveView(float x, float y, int i) {
		mHalfCenterViewWidth = mCenterViewWidth >> 1;
		Radius = mCenterViewWidth + mHalfCenterViewWidth;

		float x0 = mWidth / 2 - mCenterViewWidth / 2;// 油门大圆中心X坐标
		float y0 = mCenterView.getTop() + mCenterViewHeight / 2 - mCenterViewHeight / 2;// 油门大圆中心Y坐标


		offsetX = x - mCenterView.getWidth() / 2;
		offsetY = y - mCenterView.getHeight() / 2;

		int area = 0;
		if (offsetX < x0 && offsetY < y0)
			area = 1;// 一区
		else if (offsetX > x0 && offsetY < y0)
			area = 2;// 二区
		else if (offsetX < x0 && offsetY > y0)
			area = 3;// 三区
		else if (offsetX > x0 && offsetY > y0)
			area = 4;// 四区
		else if (offsetX < x0 && offsetY == y0)
			area = 5;// 左边
		else if (offsetX == x0 && offsetY < y0)
			area = 6;// 上面
		else if (offsetX > x0 && offsetY == y0)
			area = 7;// 右面
		else if (offsetX == x0 && offsetY > y0)
			area = 8;// 下面

		float dragXScaled = 0;
		offsetX = Math.abs(offsetX - x0);
		offsetY = Math.abs(offsetY - y0);

		int l = (int) Math.sqrt(dist2(offsetX, offsetY));// 手指与方向的直线距离
		// Beyond Radius plus half the knob width, the point is scaled back to distance Radius +
		// half knob height in the same direction. Example: offsets (0, 100) with limit 80 give dy
		// 80 and dx 0.
		if (l >= Radius + (centerWidth / 2)) {
			// 求终点坐标x*x+y*y=r*r;
			dragYScaled = (float) Math.sqrt((Square(Radius
					+ mCenterView.getHeight() / 2) * Square(offsetY))
					/ (Square(offsetX) + Square(offsetY)));
			dragXScaled = offsetX * dragYScaled / offsetY;// 求出两点间y距离与控件高度的比例关系。算出x距离

			// 求出第一种情况的终点坐标
			if (area == 1) {// 左上区域
				dragXScaled = x0 - dragXScaled;
				dragYScaled = y0 - dragYScaled;
			} else if (area == 2) {// 右上区域
				dragXScaled = x0 + dragXScaled;
				if (dragXScaled == 0)
					dragXScaled = x0 + (Radius + mCenterView.getHeight() / 2);
				dragYScaled = y0 - dragYScaled;
			} else if (area == 3) {// 左下区域
				dragXScaled = x0 - dragXScaled;
				dragYScaled = y0 + dragYScaled;
			} else if (area == 4) {// 右下区域
				dragXScaled = x0 + dragXScaled;
				if (dragXScaled == 0)
					dragXScaled = x0 + (Radius + mCenterView.getHeight() / 2);
				dragYScaled = y0 + dragYScaled;
			} else if (area == 5) {// 左边
				dragXScaled = x0 - dragXScaled;
				dragYScaled = y0;
			} else if (area == 6) {// 上面
				dragXScaled = x0;
				dragYScaled = y0 - dragYScaled;
			} else if (area == 7) {// 右面
				dragXScaled = x0 + dragXScaled;
				dragYScaled = y0;
			} else if (area == 8) {// 下面
				dragXScaled = x0;
				dragYScaled = y0 + dragYScaled;
			}
		} else {// 第二种情况
			// Inside the limit the knob follows the finger directly.
			dragXScaled = x - mCenterView.getWidth() / 2;
			dragYScaled = y - mCenterView.getHeight() / 2;

		}
		// Example: knob width 60 gives Radius 90 and factor 110, so 55 px from rest gives round(55
		// × 31 / 110) = 16. The cap of 31 fits the five bits written below.
		int factor = Radius + mCenterViewWidth / 3;

		// Below rest sets bits 9, 20 and 21 of Car_val, and above rest clears them. At rest data3
		// is 0 and those bits are left as they were.
		if (dragYScaled > y0) {// 档位向下
			utils.Set_Bit_Val(9, 1, 1);
			utils.Set_Bit_Val(20, 1, 1);
			utils.Set_Bit_Val(21, 1, 1);

			int Up_lnum = Math
					.round(((dragYScaled - y0) * 31f) / factor);
			if (Up_lnum > 31) {
				Up_lnum = 31;
			}
			MyApplication.data3 = Up_lnum;

		} else if (dragYScaled < y0) {// 档位向上
			utils.Set_Bit_Val(9, 1, 0);
			utils.Set_Bit_Val(20, 1, 0);
			utils.Set_Bit_Val(21, 1, 0);

			int Up_lnum = Math
					.round(((y0 - dragYScaled) * 31f) / factor);

			if (Up_lnum > 31) {
				Up_lnum = 31;
			}
			MyApplication.data3 = Up_lnum;
		} else {// 刹车
			MyApplication.data3 = 0;
		}

		// Writes data3 into bits 3 to 7 of MyApplication.Car_val.
		utils.Set_Bit_Val(3, 5, MyApplication.data3);

		mCenterView.setX(dragXScaled);
		mCenterView.setY(dragYScaled);
		invalidate();
	}

	// 返回两个数的平方和
	private float dist2(float dx, float dy) {
		return dx * dx + dy * dy;
	}

	private float Square(float dx) {
		return dx * dx;
	}

	/**
	 * Recentres steering and the knob's x. Aircraft mode returns the knob to its layout top,
	 * zeroes data3 and resyncs mPosY so tilt restarts from rest. In car mode, automatic mode parks
	 * the knob two heights above its top with data3 at 128. Manual mode keeps the last dragY when
	 * isY is 1 and uses the layout top otherwise. Throttle bits 3 to 7, 20 and 21 are cleared, and
	 * bit 9 is left as it was.
	 */
	public static void resetMoveView(int isY) {

		MyApplication.data4 = 128;
		Right = 0;
		Left = 0;
		Left_cs = 128;// 方向盘向左X总距离
		Right_cs = 128;// 方向盘向右X总距离
		mCenterView.setX(mWidth / 2 - (mCenterViewWidth / 2)); // 设置滚动轮X坐标
		if (Aircraft_Car_Status == 1) {// 如果是飞机
			mCenterView.setY(mCenterView.getTop() + mCenterViewHeight / 2
					- mCenterViewHeight / 2); // 设置滚动轮y坐标
			MyApplication.data3 = 0;
			mPosY = mCenterView.getY();
		} else {// 如果是遥控车
			if (MyApplication.AutomaticMode) {// 手自动切换
				MyApplication.data3 = 128;
				mCenterView.setY(mCenterView.getTop() - mCenterViewHeight * 2); // 设置滚动轮y坐标
			} else {
				if (isY == 1) {
					if (dragY != 0) {
						mCenterView.setY(dragY); // 设置滚动轮y坐标
					}
				} else
					mCenterView.setY(mCenterView.getTop()); // 设置滚动轮y坐标
			}
		}
		utils.Set_Bit_Val(3, 5, 0);
		utils.Set_Bit_Val(20, 1, 0);
		utils.Set_Bit_Val(21, 1, 0);
	}

	/**
	 * Recentres steering and returns the knob to its layout top; x is left as it was.
	 */
	public static void intMoveView() {
		MyApplication.data4 = 128;
		mCenterView.setY(mCenterView.getTop());
	}

	/**
	 * Sets both outputs to 128 and parks the knob at rest x, two heights above its top, as
	 * automatic-mode reset does.
	 */
	public static void intMoveZY() {
		MyApplication.data4 = 128;
		MyApplication.data3 = 128;
		int parkedY = mCenterView.getTop() - mCenterViewHeight * 2;
		mCenterView.setX(mWidth / 2 - (mCenterViewWidth / 2));
		mCenterView.setY(parkedY); // 设置滚动轮y坐标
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

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Tilt is integrated: each event adds one axis, values[1] in landscape or values[0] in
		// portrait, to mPosY. The result is then held within the background's top and bottom.
		// Example: 200 + 2.5 gives 202.5. Only aircraft mode moves the knob, and only while mPosY
		// lies strictly inside the track.
		accelX = event.values[0];
		accelY = event.values[1];
		accelZ = event.values[2];
		if (MyApplication.indans_fg && MyApplication.indans_Myfg) {
			if (MyApplication.Flat_to_Phone) {// 横屏
				mPosY = mPosY + accelY;
				if (mPosY < mAlphaViewTop) {
					mPosY = mAlphaViewTop;
					accelY = mAlphaViewTop;
				}
				if (mPosY > mAlphaViewBottom) {
					mPosY = mAlphaViewBottom;
					accelY = mAlphaViewTop;
				}
			} else {// 竖屏
				mPosY = mPosY + accelX;
				if (mPosY < mAlphaViewTop) {
					mPosY = mAlphaViewTop;
					accelY = mAlphaViewTop;
				}
				if (mPosY > mAlphaViewBottom) {
					mPosY = mAlphaViewBottom;
					accelY = mAlphaViewTop;
				}
			}
			if (Aircraft_Car_Status == 1) {// 如果是飞机
				if (mPosY > rectTop && mPosY < rectBottom) {
					// mPosY is the knob's top; the move takes its centre, as a finger gives.
					handleMoveView(centerX, mPosY + mCenterViewHeight / 2, 1);
				}

			}
		}

	}
}
