/*
 * Lays children out in lines that wrap when the next child would pass the available length; lines
 * run across for HORIZONTAL and down for VERTICAL. onMeasure groups visible children into Line
 * objects, stores each child's offset in its LayoutParams and each line's position, then reports
 * the bounding size. onLayout only places children from that saved state, so it relies on a prior
 * measure pass. Spacing and gravity come from XML, and each child can override spacing or force a
 * line break.
 */
package com.peldavex.ui.view.linebreakLayout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.peldavex.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 流式布局：子视图按顺序排成一行，放不下时换到下一行（orientation 为 vertical 时按列排）。
 * 读取 R.styleable.FlowLayout 的 android:gravity、horizontalSpacing、verticalSpacing、orientation，
 * 以及子视图 FlowLayout_LayoutParams 的 layout_newLine、layout_horizontalSpacing、layout_verticalSpacing。
 */
public class FlowLayout extends ViewGroup {
	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;

	/**
	 * Default spacing in pixels. Each child may override either axis through its LayoutParams.
	 */
	private int horizontalSpacing = 0;
	private int verticalSpacing = 0;
	private int orientation = HORIZONTAL;
	/**
	 * Left and top unless XML sets android:gravity. It is read only in onLayout.
	 */
	private int gravity = Gravity.LEFT | Gravity.TOP;

	/** onMeasure 排好的行，onLayout 按它摆放 */
	private final List<Line> lines = new ArrayList<Line>();
	/** 所有行叠起来的厚度（横排时为总高度） */
	private int contentThickness;

	public FlowLayout(Context context) {
		this(context, null);
	}

	public FlowLayout(Context context, AttributeSet attributeSet) {
		this(context, attributeSet, 0);
	}

	public FlowLayout(Context context, AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);
		// Attributes that are missing keep the field defaults above, so a FlowLayout built in code
		// has no spacing.
		TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.FlowLayout, defStyle, 0);
		try {
			horizontalSpacing = a.getDimensionPixelSize(R.styleable.FlowLayout_horizontalSpacing, horizontalSpacing);
			verticalSpacing = a.getDimensionPixelSize(R.styleable.FlowLayout_verticalSpacing, verticalSpacing);
			orientation = a.getInt(R.styleable.FlowLayout_orientation, orientation);
			gravity = a.getInt(R.styleable.FlowLayout_android_gravity, gravity);
		} finally {
			a.recycle();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Content size inside the padding. In UNSPECIFIED mode the size is not a limit, and
		// wrapping is turned off along that axis.
		int sizeWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		int sizeHeight = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
		int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
		int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
		// 行的方向上可用的长度；UNSPECIFIED 时不换行
		int lineMax = orientation == HORIZONTAL ? sizeWidth : sizeHeight;
		boolean wrap = (orientation == HORIZONTAL ? modeWidth : modeHeight) != MeasureSpec.UNSPECIFIED;

		// Rebuilt on every measure; onLayout uses the lines from the last pass.
		lines.clear();
		Line line = new Line();
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			// Each child is measured against the layout's full inner size with nothing counted as
			// used, so a single child may be as wide as the layout itself.
			measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
			// The cast holds because checkLayoutParams and generateLayoutParams give every child
			// this LayoutParams type.
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
			int childLength = orientation == HORIZONTAL ? childWidth : childHeight;
			int childThickness = orientation == HORIZONTAL ? childHeight : childWidth;

			if (!line.views.isEmpty()) {
				// Trace with lineMax 100, spacing 10 and children 40, 40, 30: the second child
				// fits (40 + 10 + 40 = 90), and the third would reach 130, so it starts a new
				// line. The first child of a line never breaks, so a child longer than lineMax
				// gets a line of its own.
				boolean full = wrap && line.length + line.spacingAfterLast + childLength > lineMax;
				if (lp.newLine || full) {
					lines.add(line);
					line = new Line();
				} else {
					// The gap before a child is added only when another child joins, so a line's
					// length never includes trailing spacing.
					line.length += line.spacingAfterLast;
				}
			}
			// 子视图在行内的起点
			lp.offset = line.length;
			line.length += childLength;
			// Tracked per line, so the gap after a child is the one that child asks for.
			line.spacingAfterLast = spacingAlong(lp);
			line.thickness = Math.max(line.thickness, childThickness);
			// The gap below a line is the largest that any of its children asks for.
			line.spacingBelow = Math.max(line.spacingBelow, spacingAcross(lp));
			line.views.add(child);
		}
		if (!line.views.isEmpty()) {
			lines.add(line);
		}

		int contentLength = 0;
		contentThickness = 0;
		for (int i = 0; i < lines.size(); i++) {
			Line l = lines.get(i);
			if (i > 0) {
				// Spacing before a line comes from the line above it. Thicknesses 20 and 30 with 8
				// between give positions 0 and 28 and a total of 58.
				contentThickness += lines.get(i - 1).spacingBelow;
			}
			l.position = contentThickness;
			contentLength = Math.max(contentLength, l.length);
			contentThickness += l.thickness;
		}

		// Along the lines is width and across is height when horizontal; the two swap when
		// vertical.
		int contentWidth = orientation == HORIZONTAL ? contentLength : contentThickness;
		int contentHeight = orientation == HORIZONTAL ? contentThickness : contentLength;
		// resolveSize caps the size at an AT_MOST limit, takes an EXACTLY size as given, and keeps
		// the content size when UNSPECIFIED.
		setMeasuredDimension(
				resolveSize(contentWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(contentHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l - getPaddingLeft() - getPaddingRight();
		int height = b - t - getPaddingTop() - getPaddingBottom();
		// Turns start and end into left and right for the layout direction, so the equality tests
		// in the offset helpers match.
		int absoluteGravity = Gravity.getAbsoluteGravity(gravity, getLayoutDirection());
		int horizontalGravity = absoluteGravity & Gravity.HORIZONTAL_GRAVITY_MASK;
		int verticalGravity = absoluteGravity & Gravity.VERTICAL_GRAVITY_MASK;

		// 横排时：每一行按水平 gravity 对齐，整块按垂直 gravity 对齐；竖排时反过来
		int crossOffset = orientation == HORIZONTAL
				? verticalOffset(verticalGravity, height - contentThickness)
				: horizontalOffset(horizontalGravity, width - contentThickness);
		for (Line line : lines) {
			// Each line is aligned on its own. For example, a 90 px line in 100 px with centered
			// gravity starts 5 px in.
			int alongOffset = orientation == HORIZONTAL
					? horizontalOffset(horizontalGravity, width - line.length)
					: verticalOffset(verticalGravity, height - line.length);
			for (View child : line.views) {
				LayoutParams lp = (LayoutParams) child.getLayoutParams();
				int along = alongOffset + lp.offset;
				int cross = crossOffset + line.position;
				// Margins are added here because lp.offset and line.length already include them,
				// so the child sits inside its own margin box.
				int x = getPaddingLeft() + lp.leftMargin + (orientation == HORIZONTAL ? along : cross);
				int y = getPaddingTop() + lp.topMargin + (orientation == HORIZONTAL ? cross : along);
				child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
			}
		}
	}

	private static int horizontalOffset(int horizontalGravity, int free) {
		// Content larger than the space is never shifted back: it starts at the padding and
		// overflows past the end.
		if (free <= 0) {
			return 0;
		}
		// Any other value, including FILL_HORIZONTAL, aligns to the left.
		if (horizontalGravity == Gravity.CENTER_HORIZONTAL) {
			return free / 2;
		} else if (horizontalGravity == Gravity.RIGHT) {
			return free;
		}
		return 0;
	}

	private static int verticalOffset(int verticalGravity, int free) {
		if (free <= 0) {
			return 0;
		}
		if (verticalGravity == Gravity.CENTER_VERTICAL) {
			return free / 2;
		} else if (verticalGravity == Gravity.BOTTOM) {
			return free;
		}
		return 0;
	}

	/** 子视图之后、同一行内的间距；子视图没有设置时用布局的 */
	private int spacingAlong(LayoutParams lp) {
		if (orientation == HORIZONTAL) {
			// NO_SPACING marks an unset child value, so a child asking for exactly -1 px gets the
			// layout's spacing.
			return lp.horizontalSpacing != LayoutParams.NO_SPACING ? lp.horizontalSpacing : horizontalSpacing;
		}
		return lp.verticalSpacing != LayoutParams.NO_SPACING ? lp.verticalSpacing : verticalSpacing;
	}

	/** 子视图所在行与下一行之间的间距 */
	private int spacingAcross(LayoutParams lp) {
		if (orientation == HORIZONTAL) {
			return lp.verticalSpacing != LayoutParams.NO_SPACING ? lp.verticalSpacing : verticalSpacing;
		}
		return lp.horizontalSpacing != LayoutParams.NO_SPACING ? lp.horizontalSpacing : horizontalSpacing;
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		// Rejecting other types makes ViewGroup convert them through
		// generateLayoutParams(ViewGroup.LayoutParams) when children are added.
		return p instanceof LayoutParams;
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attributeSet) {
		return new LayoutParams(getContext(), attributeSet);
	}

	@Override
	protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		if (p instanceof MarginLayoutParams) {
			// Margins are kept when the source has them. newLine and the spacings start at their
			// defaults.
			return new LayoutParams((MarginLayoutParams) p);
		}
		return new LayoutParams(p);
	}

	/** 一行（竖排时为一列）子视图 */
	private static class Line {
		final List<View> views = new ArrayList<View>();
		/** 行的长度，含行内间距 */
		int length;
		/** 行的厚度：最高（竖排时最宽）的子视图 */
		int thickness;
		/** 行在换行方向上的起点 */
		int position;
		/**
		 * Spacing after the last child, counted into length only if another child follows.
		 */
		int spacingAfterLast;
		/**
		 * The largest cross-axis spacing any child of the line asks for, used as the gap before
		 * the next line.
		 */
		int spacingBelow;
	}

	public static class LayoutParams extends MarginLayoutParams {
		/**
		 * getDimensionPixelSize returns this value when the attribute is absent.
		 */
		static final int NO_SPACING = -1;

		/** 这个子视图从新的一行开始 */
		public boolean newLine = false;
		public int horizontalSpacing = NO_SPACING;
		public int verticalSpacing = NO_SPACING;
		/** onMeasure 算出的行内起点 */
		int offset;

		public LayoutParams(Context context, AttributeSet attributeSet) {
			super(context, attributeSet);
			// Reads only the child attributes here; width, height and margins come from the super
			// constructor.
			TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.FlowLayout_LayoutParams);
			try {
				newLine = a.getBoolean(R.styleable.FlowLayout_LayoutParams_layout_newLine, false);
				horizontalSpacing = a.getDimensionPixelSize(R.styleable.FlowLayout_LayoutParams_layout_horizontalSpacing, NO_SPACING);
				verticalSpacing = a.getDimensionPixelSize(R.styleable.FlowLayout_LayoutParams_layout_verticalSpacing, NO_SPACING);
			} finally {
				a.recycle();
			}
		}

		public LayoutParams(int width, int height) {
			super(width, height);
		}

		public LayoutParams(MarginLayoutParams source) {
			super(source);
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}
	}
}
