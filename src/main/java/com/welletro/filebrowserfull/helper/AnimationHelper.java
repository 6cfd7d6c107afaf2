/*
 * Builds short view animations: four horizontal slides that move a view one full parent width into
 * or out of its place, and fade helpers that run an alpha animation at once. Slide methods return
 * a new, unstarted Animation for the caller to attach, while Fade starts its animation on the
 * given view itself.
 */
package com.welletro.filebrowserfull.helper;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class AnimationHelper {

	/**
	 * Starts one parent width to the left (x fraction -1.0) and ends at the view's own position
	 * with y unchanged; every slide here lasts 250 ms and speeds up as it goes.
	 */
	public static Animation InFromLeft()
	{
		Animation inFromLeft = new TranslateAnimation(
			Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
			Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
		);
		inFromLeft.setDuration(250);
		inFromLeft.setInterpolator(new AccelerateInterpolator());

		return inFromLeft;
	}

	/**
	 * Moves from the view's own place to one parent width right (x fraction 1.0), leaving it off
	 * the right edge.
	 */
	public static Animation OutToRight()
	{
		Animation outtoRight = new TranslateAnimation(
			Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f,
			Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
		);
		outtoRight.setDuration(250);
		outtoRight.setInterpolator(new AccelerateInterpolator());

		return outtoRight;
	}

	public static Animation OutToLeft()
	{
		Animation outtoLeft = new TranslateAnimation(
			Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
			Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
		);
		outtoLeft.setDuration(250);
		outtoLeft.setInterpolator(new AccelerateInterpolator());

		return outtoLeft;
	}

	public static Animation InFromRight()
	{
		Animation inFromLeft = new TranslateAnimation(
			Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
			Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
		);
		inFromLeft.setDuration(250);
		inFromLeft.setInterpolator(new AccelerateInterpolator());

		return inFromLeft;
	}

	/**
	 * Uses alpha 0.1 to 1.0 over 533 ms, so a view faded out this way stays faintly visible.
	 */
	public static void Fade(View toFade, boolean in)
	{
		Fade(toFade, in, 0.1f, 1.0f, 533);
	}
	
	public static void Fade(View toFade, boolean in, float low, float high, long duration)
	{
		// When in is true alpha runs low to high, otherwise high to low; e.g. Fade(v, false) goes
		// from 1.0 down to 0.1.
		Animation animation = new AlphaAnimation(in ? low : high, in ? high : low);
		animation.setDuration(duration);
		// Fill-after holds the end alpha once the animation stops; without it the view snaps back
		// to its original opacity.
		animation.setFillAfter(true);
		toFade.startAnimation(animation);
	}

}
