/*
 * Loops three voice frames, each shown for 250 ms, so one cycle lasts 750 ms. It repeats unless
 * set to one-shot and is not started here.
 */
package torsalor.up.apps.mdc;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;

import torsalor.up.R;

public class VoiceDrawable extends AnimationDrawable {
    
    public VoiceDrawable(Context context) {
        super();
        final Resources r = context.getResources();
        addFrame(r.getDrawable(R.drawable.voice1), 250);
        addFrame(r.getDrawable(R.drawable.voice2), 250);
        addFrame(r.getDrawable(R.drawable.voice3), 250);
    }
    
}
