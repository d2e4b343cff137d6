/*
 * Abstract base for Android TypeEvaluator implementations; it adds no members, so each subclass
 * supplies evaluate.
 */
package animation;

import android.animation.TypeEvaluator;

public abstract class EvaluatorBase implements TypeEvaluator {
}
