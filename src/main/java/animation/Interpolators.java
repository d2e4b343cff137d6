/*
 * Shared animation helpers: a linear interpolator, three a_2 constants built from 1, 0 and a_2.e,
 * and float and int linear interpolation between two endpoints.
 */
package animation;

import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import z0.a_2;

public abstract class Interpolators {
   public static final LinearInterpolator LINEAR_INTERPOLATOR = new LinearInterpolator();
   public static final a_2 ONE_VALUE = new a_2(1);
   public static final a_2 ZERO_VALUE = new a_2(0);
   public static final a_2 DEFAULT_VALUE = new a_2(a_2.e);
   static {
      new DecelerateInterpolator();
   }

   public static float lerp(float a, float b, float percent) {
      return (b - a) * percent + a;
   }

   /**
    * Below min gives a, at or above max gives b, otherwise v is remapped into 0..1; e.g. a=0,
    * b=10, min=2, max=6, v=4 gives lerp(0, 10, 0.5) = 5.
    */
   public static float clampedLerp(float a, float b, float min, float max, float v) {
      return v <= min ? a : (v >= max ? b : lerp(a, b, (v - min) / (max - min)));
   }

   public static int lerpInt(int a, int b, float p) {
      // Only the offset is rounded before a is added; e.g. a=10, b=13, p=0.5 gives round(1.5)=2,
      // so 12.
      return Math.round((float) (b - a) * p) + a;
   }
}
