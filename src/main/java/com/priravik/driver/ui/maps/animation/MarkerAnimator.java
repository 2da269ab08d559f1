/*
 * Moves a map marker and its circle together to a new position over 900 ms, blending positions
 * with a LatLngInterpolator. animate picks one of three ways by SDK level: ObjectAnimator on
 * property setters, a ValueAnimator driving both objects, or a Handler loop posting frames every
 * 16 ms. The ValueAnimator and Handler versions fix the start as the marker's position at call
 * time and set both objects each frame.
 */
package com.priravik.driver.ui.maps.animation;

import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Property;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class MarkerAnimator {
	
	public static void animate(final Marker marker, final Circle circle, final LatLng finalPosition, final LatLngInterpolator latLngInterpolator) {
        // Levels above 14 use ObjectAnimator, 12 to 14 use ValueAnimator, and anything lower uses
        // the Handler loop.
        if (Build.VERSION.SDK_INT > 14) {
            animateWithObjectAnimator(marker, circle, finalPosition, latLngInterpolator);
        } else if (Build.VERSION.SDK_INT > 11) {
            animateWithValueAnimator(marker, circle, finalPosition, latLngInterpolator);
        } else {
            animateWithHandler(marker, circle, finalPosition, latLngInterpolator);
        }
    }
	
	public static void animateWithHandler(final Marker marker, final Circle circle, final LatLng finalPosition, final LatLngInterpolator latLngInterpolator) {
        final LatLng startPosition = marker.getPosition();
        // Created on the calling thread, so that thread needs a Looper, normally the main thread.
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        final Interpolator interpolator = new AccelerateDecelerateInterpolator();
        final float durationInMs = 900L;

        handler.post(new Runnable() {
            long elapsed;
            
            float t;
            float v;

            @Override
            public void run() {
                elapsed = SystemClock.uptimeMillis() - start;
                // Linear progress through the 900 ms, e.g. 450 ms elapsed gives 0.5, which the
                // accelerate-decelerate curve keeps at 0.5, halfway.
                t = elapsed / durationInMs;
                v = interpolator.getInterpolation(t);

                LatLng intermediatePosition = latLngInterpolator.interpolate(v,
                        startPosition, finalPosition);

                marker.setPosition(intermediatePosition);
                circle.setCenter(intermediatePosition);


                // Stops once progress reaches 1, so at most one frame lands at or past the end.
                if (t < 1) {
                    handler.postDelayed(this, 16);
                }
            }
        });
    }
	
	@TargetApi(11)
	public static void animateWithValueAnimator(final Marker marker, final Circle circle, final LatLng finalPosition, final LatLngInterpolator latLngInterpolator) {
        final LatLng startPosition = marker.getPosition();

        ValueAnimator valueAnimator = new ValueAnimator();
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            float v;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The fraction already carries the animator's default easing, so it is passed
                // straight to the position blend.
                v = animation.getAnimatedFraction();

                LatLng newPosition = latLngInterpolator.interpolate(v,
                        startPosition, finalPosition);
                marker.setPosition(newPosition);
                circle.setCenter(newPosition);
            }
        });
        valueAnimator.setFloatValues(0, 1);
        valueAnimator.setDuration(900);
        valueAnimator.start();
    }
	
	@TargetApi(14)
	public static void animateWithObjectAnimator(final Marker marker, final Circle circle, final LatLng toPosition, final LatLngInterpolator latLngInterpolator) {

	    // Adapts the LatLngInterpolator to the TypeEvaluator that ObjectAnimator needs.
	    TypeEvaluator<LatLng> typeEvaluator = new TypeEvaluator<LatLng>() {

	        public LatLng interpolate(float fraction, LatLng startValue, LatLng endValue) {
	            return latLngInterpolator.interpolate(fraction, startValue, endValue);
	        }

	        @Override
	        public LatLng evaluate(float fraction, LatLng startValue, LatLng endValue) {
	            return interpolate(fraction, startValue, endValue);
	        }
	    };

	    // Property.of reaches the marker's position through its getter and setter by name; with
	    // one target value, ofObject reads the current value as the start.
	    Property<Marker, LatLng> property = Property.of(Marker.class, LatLng.class, "position");
	    ObjectAnimator animator = ObjectAnimator.ofObject(marker, property, typeEvaluator, toPosition);
	    animator.setDuration(900);
	    
	    Property<Circle, LatLng> property2 = Property.of(Circle.class, LatLng.class, "center");
	    // The circle animates on its own from its current center, which need not match the
	    // marker's start.
	    ObjectAnimator animator2 = ObjectAnimator.ofObject(circle, property2, typeEvaluator, toPosition);
	    animator2.setDuration(900);
	    
	    animator.start();
	    animator2.start();
	}
}
