/*
 * Builds and shows a panel-themed dialog that hosts a transparent cartoon view filled from the
 * parser's cartoons, with window behaviour read from the parser's window style sheet. The
 * constructor does all the work. It lays out the content and applies window flags and cancel
 * rules. It then shows the dialog and overwrites the window attributes for animation, alpha, dim,
 * gravity, position and size. An optional timer dismisses the dialog after a number of seconds.
 */
package torsalor.anim;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import torsalor.core.style.TorsalorDrawable;
import torsalor.core.style.StyleSheet;
import torsalor.cartoon.CartoonView;

public class AnimDialog extends Dialog {

    private final AnimParser mParser;
    private final CartoonView cartoonView;

    /**
     * Must run on a thread with a Looper, because the auto-hide Handler binds to the constructing
     * thread; AnimParser creates the dialog on the UI thread.
     */
    public AnimDialog(final AnimParser parser) {
        super(parser.context, android.R.style.Theme_Panel);
        mParser = parser;
        if (mParser == null) {
            cartoonView = null;
            return;
        }
        cartoonView = new CartoonView(parser.context);
        cartoonView.setBackgroundColor(Color.TRANSPARENT);
        cartoonView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        // Copies every cartoon the parser has collected into the view before the view is placed in
        // the layout.
        mParser.addToCartoonView(cartoonView);
        final StyleSheet styleSheet = mParser.getWindowStyleSheet();
        final FrameLayout frameLayout = new FrameLayout(parser.context);
        // A transparent ColorDrawable is passed as the alternative to the style's background
        // colour.
        frameLayout.setBackgroundDrawable(TorsalorDrawable.getDrawable(parser.browser, styleSheet.background_color, new ColorDrawable(Color.TRANSPARENT)));
        frameLayout.addView(cartoonView);
        frameLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        // The value is whole seconds and must parse as an integer, or a NumberFormatException
        // aborts the constructor. For example, 3 schedules a dismiss after 3000 ms, while 0 or a
        // negative value schedules none.
        final int autoHide = Integer.parseInt(styleSheet.window_auto_hide);
        if (autoHide > 0) {
            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    AnimDialog.this.dismiss();
                }
            }, autoHide * 1000);
        }
        final Window window = getWindow();
        // Window features must be requested before setContentView below, otherwise Android throws.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        if (styleSheet.window_fullscreen.equalsIgnoreCase("fullscreen")) {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if (styleSheet.window_modeless.equals("true")) {
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        }
        if (styleSheet.window_blur_behind.equalsIgnoreCase("true")) {
            window.setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        }
        if (styleSheet.window_show_wallpaper.equalsIgnoreCase("true")) {
            window.setFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER, WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
        }
        setCancelable(styleSheet.window_cancelable.equalsIgnoreCase("true"));
        setCanceledOnTouchOutside(styleSheet.window_outside_cancelable.equalsIgnoreCase("true"));
        setContentView(frameLayout);
        // The dialog is shown before its attributes are edited, so the settings below replace
        // whatever show applied and take effect through setAttributes.
        show();
        final WindowManager.LayoutParams attributes = window.getAttributes();
        if (styleSheet.window_split_screen.equalsIgnoreCase("true")) {
            // The window is already added and apps cannot use the input-method type, so the
            // application type is kept.
            attributes.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        } else {
            attributes.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        }
        attributes.windowAnimations = styleSheet.getWindowAnimation();
        attributes.alpha = styleSheet.getAlpha();
        attributes.dimAmount = Float.parseFloat(styleSheet.window_dim_amount);
        attributes.gravity = styleSheet.getWindowGravity();
        // A negative top is measured up from the screen bottom: top -100 on an 800-pixel-high
        // screen gives y = 700. Left works the same way against the screen width.
        int y = styleSheet.getTop();
        if (y < 0) {
            y += mParser.browser.application.screenHeight;
        }
        int x = styleSheet.getLeft();
        if (x < 0) {
            x += mParser.browser.application.screenWidth;
        }
        // A zero offset leaves the window's current x or y untouched instead of writing 0.
        if (x != 0) {
            attributes.x = x;
        }
        if (y != 0) {
            attributes.y = y;
        }
        attributes.width = styleSheet.getWidth();
        attributes.height = styleSheet.getHeight();
        window.setAttributes(attributes);
    }
}
