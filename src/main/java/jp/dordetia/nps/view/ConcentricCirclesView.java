/*
 * Draws a map scale as concentric rings: update stores a Scale and requests a redraw, onDraw
 * passes the canvas to doDrawCircle, and that method strokes a ring every scale.length() pixels
 * around a base point, labelling each ring with a multiple of scale.distance() and its unit. The
 * base point and label angle are read at draw time, so baseIs redraws at once while setTextRadiant
 * waits for the next redraw.
 */
package jp.dordetia.nps.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import jp.dordetia.nps.R;
import jp.dordetia.nps.mapscaleview.Scale;

/**
 * 
 * マップ上に同心円状のスケールを表示するクラス
 * 
 */
public class ConcentricCirclesView extends View {
	/*
	 * 定数
	 */
	/**
	 * スケールの描画する向きの定数
	 */
	public static final class SCALE_RADIANT {
		/** スケールを上方向に描画する場合の定数 */
		public static final double TOP = 1.570796326794897;
		/** スケールを左上方向に描画する場合の定数 */
		public static final double LEFT_TOP = 1.047197551196598;
		/** スケールを左方向に描画する場合の定数 */
		public static final double LEFT = 0;
		/** スケールを左下方向に描画する場合の定数 */
		public static final double LEFT_BOTTOM = 5.235987755982989;
		/** スケールを下方向に描画する場合の定数 */
		public static final double BOTTOM = Math.PI / 2 * 3;
		/** スケールを右下方向に描画する場合の定数 */
		public static final double RIGHT_BOTTOM = Math.PI / 3 * 4;
		/** スケールを右方向に描画する場合の定数 */
		public static final double RIGHT = Math.PI;
		/** スケールを右上方向に描画する場合の定数 */
		public static final double RIGHT_TOP = Math.PI / 3 * 2;
	};
	
	/** 基準点をViewの中心にする場合 */
	public static final int BASE_CENTER = 0;
	
	/** 基準点をViewの下辺の中心にする場合 */
	public static final int BASE_BOTTOM = 1;
	
	/** 基準点をViewの右辺の中心にする場合 */
	public static final int BASE_RIGHT = 2;
	
	
	
	/**
	 * Last scale given to update; while it is null, drawing returns without painting anything.
	 */
	private Scale _scale;
	
	private Canvas _canvas;
	
	/** スケールの数値を描画する角度(radiant) */
	private double _textRadiant = SCALE_RADIANT.RIGHT_TOP;
	
	/** スケールの基準点 */
	private int _baseIs = BASE_CENTER;
	
	/**
	 * アプリのコンテキスト
	 */
	protected Context _context;
	
	
	/**
	 * ConcentricCirclesViewのコンストラクタ
	 * 
	 * @param context
	 *            コンテキスト
	 */
	public ConcentricCirclesView(Context context) {
		super(context);
		this._context = context;
		this._textRadiant = SCALE_RADIANT.RIGHT_TOP;
	}
	
	public ConcentricCirclesView(Context context, double radiant) {
		super(context);
		this._context = context;
		this._textRadiant = radiant;
	}
	
	public ConcentricCirclesView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this._context = context;
		this._textRadiant = SCALE_RADIANT.RIGHT_TOP;
	}

	public ConcentricCirclesView(Context context, AttributeSet attrs) {
		// The chained three-argument constructor also resets the label angle to RIGHT_TOP.
		this(context, attrs, 0);
		this._context = context;
	}
	
	public ConcentricCirclesView(Context context, AttributeSet attrs, double radiant) {
		this(context, attrs, 0);
		this._context = context;
		// Overrides the RIGHT_TOP angle already set by the chained constructor.
		this._textRadiant = radiant;
	}
	
	/**
	 * 
	 * スケールを表示するときの向きを設定する
	 * 
	 * @param radiant
	 *            スケールの数値を描画する角度(radiant)
	 */
	public void setTextRadiant(double radiant) {
		// Requests no redraw, so the new angle appears only on the next onDraw.
		this._textRadiant = radiant;
	}
	
	/*
	 * (非 Javadoc)
	 * 
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		this._canvas = canvas;
		this.doDrawCircle(canvas, _scale);
	}
	
	/**
	 * スケールの基準点を変更する
	 * 
	 * @param baseIs
	 *            BASE_CENTER / BASE_BOTTOM / BASE_RIGHT のいずれか
	 */
	public void baseIs(int baseIs) {
		_baseIs = baseIs;
		// invalidate is the UI-thread redraw request, unlike postInvalidate in update.
		invalidate();
	}
	
	
	public void update(Scale scale) {
		if (scale == null) {
			return;
		}
		// Stored even when too short to trigger a redraw, so any later redraw still uses this
		// scale.
		this._scale = scale;
		
		// A step of 10 pixels or less stores the scale without requesting a redraw; postInvalidate
		// also lets update be called off the UI thread.
		if (scale.length() > 10.0f) {
			postInvalidate();
		}
	}
	

	/**
	 * スケールを地図上に表示する
	 * 
	 * @param canvas
	 *            描画するキャンバス
	 * @param scale
	 *            スケール情報
	 */
	private void doDrawCircle(final Canvas canvas, Scale scale) {
		if (scale == null) {
			return;
		}
		
		final int width = this.getWidth();
		final int height = this.getHeight();
		
		// 1スケールの長さを切り捨て
		final int length = (int) scale.length();
		
		// 長さが0以下だと円の半径が増えずループが終わらない
		if (length <= 0) {
			return;
		}
		
		final Paint circlePaint = new Paint();
		circlePaint.setColor(Color.DKGRAY);
		circlePaint.setStyle(Paint.Style.STROKE);
		circlePaint.setAlpha(200);
		circlePaint.setStrokeWidth(_context.getResources().getDimension(R.dimen.circle_scale_line_width));
		circlePaint.setAntiAlias(true);
		
		final Paint textPaint = new Paint();
		textPaint.setColor(Color.DKGRAY);
		textPaint.setTextSize(_context.getResources().getDimension(R.dimen.circle_scale_font_size));
		textPaint.setAlpha(200);
		textPaint.setAntiAlias(true);
		
		final double radiant = this._textRadiant;
		
		int centerX;
		int centerY;
		
		if (_baseIs == BASE_BOTTOM) {
			// ベースが下辺中央
			centerX = width / 2;
			// Integer division runs first: height 800 gives 800/4*3 = 600, and height 802 also
			// gives 600.
			centerY = height / 4 * 3;
		} else if (_baseIs == BASE_RIGHT) {
			// ベースが右辺中央
			centerX = width / 4 * 3;
			centerY = height / 2;
		} else {
			// デフォルトは中央
			centerX = width / 2;
			centerY = height / 2;
		}
		
		int count = 1;
		
		// 最初の目盛りが1未満なら小数点以下2桁で表示する
		Boolean kakData = null;

		// Radii run length, 2×length, … while below the view height, whatever the base point or
		// width; length 100 and height 350 give rings at 100, 200 and 300.
		for (int circleScale = length; circleScale < height; circleScale += length) {
			final double curcleR = circleScale;
			
			circlePaint.setPathEffect(null);
			canvas.drawCircle(centerX, centerY, (float) curcleR, circlePaint);
			
			final double diffX = curcleR * Math.cos(radiant);
			// The label is placed along the text angle, with angle 0 moving it left of centre; the
			// vertical offset uses r − 30, so it sits 30 sine-scaled pixels nearer the centre's
			// height than the ring.
			final double diffY = (curcleR - 30) * Math.sin(radiant);
			
			// Distance is rounded to two decimals before multiplying by the ring number: 0.254
			// becomes 0.25, so rings read 0.25, 0.50, 0.75.
			float scaleM = (Math.round(this._scale.distance() * 100) / 100f) * count;
			
			if(kakData == null) {
				// Only the first ring decides the format: below 1, every label gets two decimals;
				// otherwise each is truncated, so 1.5 × 3 = 4.5 shows as 4.
				kakData = scaleM < 1;
			}
			
			String displayScale = (int)scaleM+_scale.unit();
			
			if (kakData) {
				displayScale = String.format("%.2f%s", scaleM, _scale.unit());
			}
			
			canvas.drawText(displayScale, (float) (centerX - diffX), (float) (centerY - diffY), textPaint);
			
			count++;
		}

	}
}
