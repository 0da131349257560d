/*
 * Loads the dialogs' entrance animation from its resource. Each call inflates a new Animation, so
 * every dialog can attach its own end listener.
 */
package anim;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import jp.co.kintetsudept.app.kintetsudept.R;

/**
 * The dialogs' entrance animation. Each dialog enables its buttons when the animation ends.
 */
public class AnimationFactory {
    public static Animation create(Context context) {
        return AnimationUtils.loadAnimation(context, R.anim.dialog_animation);
    }
}
