/*
 * Turns emoticon codes inside chat text into inline images. A static table maps each code,
 * compiled as a literal regex, to its drawable. getSmiledText wraps the text in a new Spannable.
 * Then, for each table entry in insertion order, it puts an ImageSpan over every occurrence, so
 * the view draws the image where the code's characters are.
 */
package com.peldavex.util;

import android.content.Context;
import android.text.Spannable;
import android.text.style.ImageSpan;

import com.peldavex.R;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表情: 字段 ee_N 是表情图片 ee_N 对应的文字代码。代码等长且互不相同, 不会互相误配。
 */
public class SmileUtils {
	public static final String ee_1 = "[):01]";
	public static final String ee_2 = "[):02]";
	public static final String ee_3 = "[):03]";
	public static final String ee_4 = "[):04]";
	public static final String ee_5 = "[):05]";
	public static final String ee_6 = "[):06]";
	public static final String ee_7 = "[):07]";
	public static final String ee_8 = "[):08]";
	public static final String ee_9 = "[):09]";
	public static final String ee_10 = "[):10]";
	public static final String ee_11 = "[):11]";
	public static final String ee_12 = "[):12]";
	public static final String ee_13 = "[):13]";
	public static final String ee_14 = "[):14]";
	public static final String ee_15 = "[):15]";
	public static final String ee_16 = "[):16]";
	public static final String ee_17 = "[):17]";
	public static final String ee_18 = "[):18]";
	public static final String ee_19 = "[):19]";
	public static final String ee_20 = "[):20]";
	public static final String ee_21 = "[):21]";
	public static final String ee_22 = "[):22]";
	public static final String ee_23 = "[):23]";
	public static final String ee_24 = "[):24]";
	public static final String ee_25 = "[):25]";
	public static final String ee_26 = "[):26]";
	public static final String ee_27 = "[):27]";
	public static final String ee_28 = "[):28]";
	public static final String ee_29 = "[):29]";
	public static final String ee_30 = "[):30]";
	public static final String ee_31 = "[):31]";
	public static final String ee_32 = "[):32]";
	public static final String ee_33 = "[):33]";
	public static final String ee_34 = "[):34]";
	public static final String ee_35 = "[):35]";

	/**
	 * newSpannable makes a new mutable span container on each call, so spans from one call never
	 * show up in another.
	 */
	private static final Spannable.Factory spannableFactory = Spannable.Factory.getInstance();

	/**
	 * LinkedHashMap keeps the order in which the static block adds codes, so matching always runs
	 * from ee_1 to ee_35. The keys are compiled Patterns, which compare by identity, so every code
	 * gets its own entry.
	 */
	private static final Map<Pattern, Integer> emoticons = new LinkedHashMap<Pattern, Integer>();

	static {
		// Runs once when the class loads. The number in each code matches the number in its
		// drawable name, so a new emoticon needs a constant, a drawable and a line here.
		addPattern(emoticons, ee_1, R.drawable.ee_1);
		addPattern(emoticons, ee_2, R.drawable.ee_2);
		addPattern(emoticons, ee_3, R.drawable.ee_3);
		addPattern(emoticons, ee_4, R.drawable.ee_4);
		addPattern(emoticons, ee_5, R.drawable.ee_5);
		addPattern(emoticons, ee_6, R.drawable.ee_6);
		addPattern(emoticons, ee_7, R.drawable.ee_7);
		addPattern(emoticons, ee_8, R.drawable.ee_8);
		addPattern(emoticons, ee_9, R.drawable.ee_9);
		addPattern(emoticons, ee_10, R.drawable.ee_10);
		addPattern(emoticons, ee_11, R.drawable.ee_11);
		addPattern(emoticons, ee_12, R.drawable.ee_12);
		addPattern(emoticons, ee_13, R.drawable.ee_13);
		addPattern(emoticons, ee_14, R.drawable.ee_14);
		addPattern(emoticons, ee_15, R.drawable.ee_15);
		addPattern(emoticons, ee_16, R.drawable.ee_16);
		addPattern(emoticons, ee_17, R.drawable.ee_17);
		addPattern(emoticons, ee_18, R.drawable.ee_18);
		addPattern(emoticons, ee_19, R.drawable.ee_19);
		addPattern(emoticons, ee_20, R.drawable.ee_20);
		addPattern(emoticons, ee_21, R.drawable.ee_21);
		addPattern(emoticons, ee_22, R.drawable.ee_22);
		addPattern(emoticons, ee_23, R.drawable.ee_23);
		addPattern(emoticons, ee_24, R.drawable.ee_24);
		addPattern(emoticons, ee_25, R.drawable.ee_25);
		addPattern(emoticons, ee_26, R.drawable.ee_26);
		addPattern(emoticons, ee_27, R.drawable.ee_27);
		addPattern(emoticons, ee_28, R.drawable.ee_28);
		addPattern(emoticons, ee_29, R.drawable.ee_29);
		addPattern(emoticons, ee_30, R.drawable.ee_30);
		addPattern(emoticons, ee_31, R.drawable.ee_31);
		addPattern(emoticons, ee_32, R.drawable.ee_32);
		addPattern(emoticons, ee_33, R.drawable.ee_33);
		addPattern(emoticons, ee_34, R.drawable.ee_34);
		addPattern(emoticons, ee_35, R.drawable.ee_35);
	}

	private static void addPattern(Map<Pattern, Integer> map, String smile, int resource) {
		// Pattern.quote makes the brackets, ')' and ':' literal. Without it, [):01] would be read
		// as a character class and match any single one of ')', ':', '0' or '1'.
		map.put(Pattern.compile(Pattern.quote(smile)), resource);
	}

	/**
	 * 把文字中的表情代码替换成表情图片; text 为 null 时按空文字处理。
	 */
	public static Spannable getSmiledText(Context context, String text) {
		// null becomes the empty string, which matches nothing, so an empty Spannable comes back.
		Spannable spannable = spannableFactory.newSpannable(text == null ? "" : text);
		for (Map.Entry<Pattern, Integer> entry : emoticons.entrySet()) {
			// The matcher reads the Spannable as a CharSequence. Spans do not change its
			// characters, so spans set by earlier patterns never hide text from later ones.
			Matcher matcher = entry.getKey().matcher(spannable);
			// find resumes after the previous match, so repeated codes each get their own span.
			while (matcher.find()) {
				// A new ImageSpan is made for each occurrence, because one span object can sit at
				// only one place. In hi[):02][):02], spans cover 2 to 8 and 8 to 14.
				// SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed at either edge out of the image.
				spannable.setSpan(new ImageSpan(context, entry.getValue()),
						matcher.start(), matcher.end(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return spannable;
	}
}
