/*
 * Shows one picture full screen. The picture can be dragged, pinched or double-tapped to zoom, and
 * a single tap closes the screen. onCreate adds a MyImageView and loads it from the "picID" or
 * "picture" extra; with no network it decodes picString as a local file instead. onTouchEvent
 * sends touches inside the view to scaleWithFinger (two pointers) or moveWithFinger (one pointer),
 * which move the view's frame. It then passes every event to the GestureDetector, whose double-tap
 * listener toggles zoom using temp.
 */
package com.brilazo.mobi.activity;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import com.brilazo.Information.Infor;
import com.brilazo.collection.Image;
import com.brilazo.collection.NetUtil;
import com.brilazo.mobi.AppContext;
import com.brilazo.mobi.R;

/**
 * 图片的浏览，可对图片进行伸缩
 */
public class PictureBrowse extends BaseActivity implements
		GestureDetector.OnGestureListener {

	private MyImageView imageView;
	private float x1, y1, x2, y2;
	/**
	 * Double-tap zoom state: 1.0 at normal size, 1.5 while zoomed in.
	 */
	private double temp = 1.0;
	DisplayMetrics dm;
	/**
	 * Finger positions and distances shared with MyImageView's move and scale methods.
	 */
	private float beforeLenght, afterLenght;// 两触点距离
	private float beforeX, beforeY, beforeX1, beforeY1;// 拖动前起始触点坐标
	private float endX, endY, afterX, afterY;// 拖动后终点触点坐标
	LinearLayout layout;
	ImageView iv_cut;
	String picID;
	Image image;
    /** 网络图片的URL地址,本地图片的路径 */
	String picString;
	int mBitmapWidth = 0;
	int mBitmapHeight = 0;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		image = new Image(this);
		picID = getIntent().getStringExtra("picID");
		picString = getIntent().getStringExtra("picture");
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.picturebrowse);
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		layout = (LinearLayout) findViewById(R.id.piclayout);
		imageView = new MyImageView(this);
		layout.addView(imageView);
		mBitmapHeight = imageView.getHeight();
		mBitmapWidth = imageView.getWidth();
		// This activity is the OnGestureListener; each of its callbacks returns false, so only the
		// double-tap listener acts.
		gestureScanner = new GestureDetector(this);
		// 获取手势识别器 GestureDetactor;
		gestureScanner.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

			// Fires only for a tap not followed by a second one, so a double tap does not close
			// the screen.
			@Override
			public boolean onSingleTapConfirmed(MotionEvent arg0) {
				// 结束本Activity
				PictureBrowse.this.finish();
				Log.i("11", "11111");
				return true;
			}

			@Override
			public boolean onDoubleTapEvent(MotionEvent arg0) {
				return false;
			}

			@Override
			public boolean onDoubleTap(MotionEvent arg0) {
				// 对图片进行移动，放大缩小处理
				if (temp == 1.0) {
					// Each edge moves out by 1.5 times the width: a 100-pixel view grows to 100 +
					// 2×150 = 400.
					temp += 0.5;
					// 放大
					imageView.setScale((float) temp, 0);
				} else if (temp == 1.5) {
					// 缩小恢复
					temp = 0.375;
					// Each edge moves in by 0.375 times the current 400 pixels, which is 150,
					// bringing the width back to 100.
					imageView.setScale((float) temp, 1);
					temp = 1.0;

				}

				return false;
			}

		});

		new CallbackImpl(imageView, false);

		// picID takes precedence over picString.
		if (picID != null)
			AppContext.mImageWorker.defaultImage(R.drawable.punch).loadImage(image.getRightImage(picID, "r610"), imageView, ScaleType.FIT_CENTER); 
		else if (picString != null) {
			// The "max_" part is removed from the path before it is appended to Infor.PIC_URL.
			AppContext.mImageWorker.defaultImage(R.drawable.punch).loadImage(Infor.PIC_URL+picString.replace("max_", ""), imageView, ScaleType.FIT_CENTER);
			if (!NetUtil.isNetworkConnected(this)) {
				imageView.setImageResource(R.drawable.punch);
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageView.setImageBitmap(BitmapFactory.decodeFile(picString));
			}

		}

	}

	private GestureDetector gestureScanner;

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Only touches strictly inside the view's current bounds move or scale it; the gesture
		// detector sees every touch.
		if (event.getY() > imageView.getTop()
				&& event.getY() < imageView.getBottom()
				&& event.getX() > imageView.getLeft()
				&& event.getX() < imageView.getRight()) {
			// 判断是否有两个触点
			if (event.getPointerCount() == 2) {
				imageView.scaleWithFinger(event);
				beforeX1 += 0.01;
			} else if (event.getPointerCount() == 1) {
				imageView.moveWithFinger(event);
			}
		}
		return gestureScanner.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {

		return false;
	}

	// 继承ImageView以实现移动和缩放
	class MyImageView extends ImageView {
		/**
		 * Fraction of the current size added or removed per pinch step. num counts net growth
		 * steps: growing is allowed while num ≤ 6, so at most 7 in a row from 0, while shrinking
		 * has no limit.
		 */
		private float scale = 0.1f;// 缩放
		private int num = 0;

		public MyImageView(Context context) {
			super(context);
		}

		/**
		 * Shifts all four edges by the same offset, so the size stays the same.
		 */
		private void setLocation(int x, int y) {
			this.setFrame(this.getLeft() + x, this.getTop() + y,
					this.getRight() + x, this.getBottom() + y);
		}

		/**
		 * Flag 0 pushes each edge outward by temp times the current size, giving width
		 * w(1+2·temp); any other flag pulls the edges inward by the same amount.
		 */
		private void setScale(float temp, int flag) {
			if (flag == 0) {
				Log.i("1111111111", this.getWidth() * temp + "/////////");
				this.setFrame(this.getLeft() - (int) (this.getWidth() * temp),
						this.getTop() - (int) (this.getHeight() * temp),
						this.getRight() + (int) (this.getWidth() * temp),
						this.getBottom() + (int) (this.getHeight() * temp));
			} else {
				Log.i("222222222", this.getWidth() * temp + "/////////");
				this.setFrame(this.getLeft() + (int) (this.getWidth() * temp),
						this.getTop() + (int) (this.getHeight() * temp),
						this.getRight() - (int) (this.getWidth() * temp),
						this.getBottom() - (int) (this.getHeight() * temp));
			}
		}

		public void changeBitmap(float Scale, int flag) {
			if (flag == 0) {
				mBitmapHeight *= Scale;
				mBitmapWidth *= Scale;
			} else {
				mBitmapHeight /= Scale;
				mBitmapWidth /= Scale;
			}
		}

		/**
		 * Moves by the change since the previous MOVE event and then takes the new point as the
		 * start, so a finger going from x=100 to x=112 shifts the view 12 pixels.
		 */
		public void moveWithFinger(MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				beforeX = event.getX();
				beforeY = event.getY();
				beforeX1 = event.getX();
				beforeY1 = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				afterX = event.getX();
				afterY = event.getY();
				setLocation((int) (afterX - beforeX), (int) (afterY - beforeY));
				beforeX = afterX;
				beforeY = afterY;
				break;
			case MotionEvent.ACTION_UP:
				endX = event.getX();
				endY = event.getY();
				break;
			}
		}

		/**
		 * The distance between the two pointers is compared with the previous distance; each MOVE
		 * with a change scales by one step of scale.
		 */
		public void scaleWithFinger(MotionEvent event) {

			float moveX = event.getX(1) - event.getX(0);
			float moveY = event.getY(1) - event.getY(0);
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// 获取当前两个手指的距离
				beforeLenght = (float) Math.sqrt(moveX * moveX + moveY * moveY);
				break;
			case MotionEvent.ACTION_MOVE:
				afterLenght = (float) Math.sqrt(moveX * moveX + moveY * moveY);
				float gapLenght = afterLenght - beforeLenght;
				// With no change, the earlier distance is kept as the reference.
				if (gapLenght == 0) {
					break;
				} else if (gapLenght > 0) {
					if (num <= 6) {
						this.setScale(scale, 0);
						num++;
					}

				} else {
					this.setScale(scale, 1);
					num--;
				}
				beforeLenght = afterLenght;
				break;
			}
		}
	}
}
