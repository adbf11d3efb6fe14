/*
 * Shows a full-screen PIN keypad built in code, with one dot per PIN digit and an action key that
 * either offers biometric unlock or deletes the last digit. onCreate reads the stored PIN, then
 * initialize builds every view and checks biometric support; onCreateView just returns the
 * prebuilt root. Typing fills dots until the entry reaches the PIN's length, and then the entry is
 * compared. A mismatch flashes red and clears; a match or a biometric success turns the dots
 * green. Pulse animations that end after unlock slide the dots toward each other, and the first
 * slide to finish notifies the listener.
 */
package com.sytaDor.pinlock;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.Fragment;

import com.sytaDor.AppPreferences;

import java.util.concurrent.Executor;

public class PinLockFragment extends Fragment {

    // Attributes
    private final int cornerRadius = 90;
    /**
     * ARGB colors for typed, matched, wrong and idle dots.
     */
    private final int colorActive = 0xFF4B77BE;
    private final int colorSuccess = 0xFF11B16A;
    private final int colorError = 0xFFCF000F;
    private final int colorNeutral = 0xFFD2D7D3;

    // Default pin code and texts
    private String pinCode = "0000";
    private String titleText = "Pin code";
    private String closeLabel = "close";
    private String fingerprintTitle = "Fingerprint";
    private String fingerprintDescription = "Put you finger here";
    private String cancelLabel = "Cancel";

    // Activity related components
    private AppCompatActivity activity;
    private ScreenMetrics metrics;
    private AppPreferences prefs;
    private ViewFactory viewFactory;
    private PinListener listener;

    // Fingerprint identification stuff
    private BiometricPrompt.PromptInfo promptInfo;

    // Layout components
    private StringBuilder entered = new StringBuilder();
    /**
     * One dot view per PIN digit, indexed by how many digits have been typed.
     */
    private View[] dots;
    /**
     * Sits in the keypad's bottom-right slot; its image and click action depend on whether any
     * digits are typed.
     */
    private ImageView actionButton;
    private LinearLayout root;

    // Flags
    private boolean shouldReset = false;
    private boolean fingerprintAvailable = false;
    /**
     * Once true, digit keys are ignored and each pulse that ends starts the slide-out.
     */
    private boolean unlocked = false;
    /**
     * Limits onLockDismissed to the first slide that ends, although up to four slides end.
     */
    private boolean closeNotified = false;

    private Point screenSize;

    /**
     * Builds a 4x3 grid of equal-weight buttons whose tags hold their raw labels. The click
     * handlers read the tag, so the tag, not the shown text, decides each key's action. The close
     * key's label carries an <exit> marker before its HTML color, and the # slot is replaced by
     * the action button.
     */
    private LinearLayout buildKeypad(final View[] dots) {

        // Key panel
        LinearLayout keyboard = new LinearLayout(getContext());
        viewFactory.applyLayoutParams(keyboard, LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, new int[]{0, 0, 0, 0}, 1);
        keyboard.setOrientation(LinearLayout.VERTICAL);

        // Keys text
        String[][] key = {
                {"1", "2", "3"},
                {"4", "5", "6"},
                {"7", "8", "9"},
                {"<exit><font color=#a0a0a0>" + closeLabel, "0", "#"},
        };

        // Rows
        LinearLayout[] row = new LinearLayout[4];
        for (int i = 0; i < row.length; i++) {

            row[i] = viewFactory.createLinearLayout(LinearLayout.HORIZONTAL, Gravity.CENTER_HORIZONTAL);

            viewFactory.applyLayoutParams(row[i], ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, new int[]{5 * keyMargin, 0, 5 * keyMargin, 0}, 1);
            for (int j = 0; j < 3; j++) {
                // The close label is drawn smaller (textSize / 1.2) than the digits (textSize *
                // 2).
                Button button = viewFactory.createButton(key[i][j], Gravity.CENTER, (i == 3 && j == 0) ? textSize / 1.2F : textSize * 2);
                viewFactory.applyLayoutParams(button, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, new int[]{0, 0, 0, 0}, 1);
                viewFactory.applyRippleBackground(button, 0);

                // Custom view tags
                button.setTag(key[i][j]);

                // Hide the close button
                if (key[i][j].contains("exit"))
                    button.setVisibility(View.INVISIBLE);

                row[i].addView(button);

                // OnTouch feedback
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (unlocked)
                            return;
                        // Matches on the raw tag, because the button's visible text has the markup
                        // stripped by Html.fromHtml.
                        if (v.getTag().toString().contains("<exit>")) {
                            activity.getSupportFragmentManager().beginTransaction().remove(PinLockFragment.this).commit();
                        } else {
                            // Pulses and fills dot k for the k-th digit, counting from zero,
                            // before appending the digit.
                            if (entered.length() < pinCode.length()) {
                                dots[entered.length()].startAnimation(createPulseAnimation());
                                viewFactory.createRoundedBackground(dots[entered.length()],
                                        colorActive, 0, colorActive, cornerRadius);
                                entered.append(v.getTag() + "");
                            }

                            // Full pin code entered
                            if (entered.length() == pinCode.length()) {
                                // On a match, the pulse just started on the last dot ends with
                                // unlocked set, and that starts the slide-out.
                                if (entered.toString().equals(pinCode)) {
                                        unlocked = true;
                                        updateDots(colorSuccess, false);
                                } else {
                                    unlocked = false;
                                    // The red dots pulse and shouldReset is set, so the pulse end
                                    // returns them to neutral; the entry is cleared for a new
                                    // attempt.
                                    updateDots(colorError, true);
                                    try {
                                        // A NullPointerException here, as when no listener is set,
                                        // is ignored.
                                        listener.onWrongPin();
                                    } catch (NullPointerException e) {
                                        // NOP
                                    }
                                }
                            }
                        }
                        // Switches the action key between backspace and fingerprint to match the
                        // new entry length.
                        updateActionIcon();
                    }
                });
            }
            keyboard.addView(row[i]);
        }

        // Reuse 4th line's # slot for a fingerprint button
        row[3].removeViewAt(2);
        LinearLayout container = viewFactory.createLinearLayout(LinearLayout.VERTICAL,
                Gravity.CENTER);
        viewFactory.applyLayoutParams(container, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, null, 1);
        row[3].addView(container);

        // fingerprintAvailable is still false when initialize calls buildLayout, so the key starts
        // with no image and initialize sets the icon afterwards.
        actionButton = viewFactory.createImage(fingerprintAvailable
                ? com.sytaDor.R.drawable.fingerprint : 0);
        // A square of dotSpacing pixels, for example 108 on a 1080-pixel-wide screen.
        viewFactory.applyLayoutParams(actionButton, dotSpacing, dotSpacing, null, 1);
        container.addView(actionButton);

        // OnTouch feedback
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With nothing entered, show fingerprint dialog
                if (entered.length() == 0 && fingerprintAvailable) {
                    showFingerprintPrompt();
                }

                // Deletes the last digit, or does nothing when the entry is empty, then resets the
                // dot at the new length, which is the one just cleared. With 12 typed, the entry
                // becomes 1 and dot 1 goes neutral.
                entered.setLength(entered.length() == 0 ? 0 : entered.length() - 1);
                viewFactory.createRoundedBackground(dots[entered.length()], colorNeutral, 0, colorNeutral, cornerRadius);
                updateActionIcon();
            }
        });
        return keyboard;
    }

    /**
     * Makes one dotSize square drawn as a neutral rounded background, with a horizontal margin of
     * keyMargin and a vertical margin of twice that.
     */
    private View createDot() {

        View dot = viewFactory.createSpacer();
        viewFactory.applyLayoutParams(dot, dotSize, dotSize,
                new int[]{keyMargin, keyMargin * 2, keyMargin, keyMargin * 2}, 0);

        dot.setBackgroundColor(Color.RED);
        viewFactory.createRoundedBackground(dot, colorNeutral, 0, colorNeutral, cornerRadius);
        dot.setAnimation(createPulseAnimation());

        return dot;
    }

    /**
     * Order matters: the screen size must be known before computeSizes, the sizes before any view
     * is made, and the dots before the keypad whose handlers index them.
     */
    private void buildLayout() {

        metrics = new ScreenMetrics(getContext());
        viewFactory = new ViewFactory(getContext(), Typeface.create("sans-serif", Typeface.NORMAL));
        screenSize = metrics.getScreenSize(activity);
        computeSizes();

        // Root vertical layout for the entire activity
        root = viewFactory.createLinearLayout(LinearLayout.VERTICAL, Gravity.CENTER);
        viewFactory.applyLayoutParams(root, MATCH_PARENT, MATCH_PARENT, null, 0);

        // Title and dots
        LinearLayout titles = viewFactory.createLinearLayout(LinearLayout.VERTICAL, Gravity.CENTER);
        viewFactory.applyLayoutParams(titles, MATCH_PARENT, MATCH_PARENT, null, 1);

        TextView textView = viewFactory.createTextView(titleText, Gravity.CENTER, textSize);
        viewFactory.applyLayoutParams(textView, MATCH_PARENT, WRAP_CONTENT, null, 0);

        // Dot layout
        LinearLayout dotLayout = new LinearLayout(getContext());
        dotLayout.setOrientation(LinearLayout.HORIZONTAL);
        viewFactory.applyLayoutParams(dotLayout, MATCH_PARENT, WRAP_CONTENT, null, 0);
        dotLayout.setPadding(0, 0, 0, 0);
        dotLayout.setGravity(Gravity.CENTER);
        // The PIN's length fixes the number of dots and the entry length that triggers a
        // comparison.
        dots = new View[pinCode.length()];
        for (int i = 0; i < dots.length; i++) {
            dots[i] = createDot();
            dotLayout.addView(dots[i]);
        }

        titles.addView(textView);
        titles.addView(dotLayout);
        root.addView(titles);
        root.addView(buildKeypad(dots));
        root.setBackgroundColor(Color.WHITE);
    }

    private void updateActionIcon() {
        // Shows backspace while digits are typed, otherwise the fingerprint icon if biometrics
        // work, otherwise resource 0, which shows no image.
        actionButton.setImageResource( entered.length() > 0
                ? com.sytaDor.R.drawable.backspace
                : fingerprintAvailable
                ? com.sytaDor.R.drawable.fingerprint
                : 0);
    }

    /**
     * Recolors all dots, optionally pulses them, clears the entry and sets shouldReset to animate,
     * so a pulsed update is undone when its pulse ends.
     */
    private void updateDots(int color, boolean animate) {
        for (int i = 0; i < pinCode.length(); i++) {
            viewFactory.createRoundedBackground(dots[i], color, 0, color, cornerRadius);
            if (animate) {
                dots[i].startAnimation(createPulseAnimation());
            }
            entered.setLength(0);
            shouldReset = animate;
        }
    }

    private void showFingerprintPrompt() {
        // Needs API 28 for getMainExecutor; on older devices no prompt appears.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            final Executor executor = activity.getMainExecutor();
            final BiometricPrompt biometricPrompt;
            // An IllegalArgumentException from building or showing the prompt is ignored, and the
            // keypad stays in use.
            try {
                biometricPrompt = new BiometricPrompt(PinLockFragment.this, executor,
                        new BiometricPrompt.AuthenticationCallback() {
                            @Override
                            public void onAuthenticationError(final int errorCode, final CharSequence errString) {
                                super.onAuthenticationError(errorCode, errString);
                            }

                            @Override
                            public void onAuthenticationFailed() {
                                super.onAuthenticationFailed();
                            }

                            @Override
                            public void onAuthenticationSucceeded(final BiometricPrompt.AuthenticationResult result) {
                                super.onAuthenticationSucceeded(result);
                                // First colors and pulses the dots, then recolors them green with
                                // shouldReset cleared. The pulse ends therefore leave them green
                                // and, with unlocked set, start the slide-out.
                                if (!unlocked) {
                                    unlocked = true;
                                    updateDots(colorActive, true);
                                    updateDots(colorSuccess, false);
                                }
                            }
                        });

                promptInfo = new BiometricPrompt.PromptInfo.Builder()
                        .setTitle(fingerprintTitle)
                        .setDescription(fingerprintDescription)
                        .setNegativeButtonText(cancelLabel)
                        .build();

                biometricPrompt.authenticate(promptInfo);

            } catch (IllegalArgumentException e) {
                // NOP
            }
        }
    }

    /**
     * Moves a view horizontally by vector pixels over 200 ms and keeps it there. Its end notifies
     * the listener once, guarded by closeNotified.
     */
    private Animation createSlideAnimation(float vector) {
        Animation slide = new TranslateAnimation(0,
                vector, 0, 0);
        slide.setDuration(200);
        slide.setFillAfter(true);
        slide.setInterpolator(new AccelerateInterpolator());

        slide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!closeNotified) {
                    try {
                        listener.onLockDismissed();
                    } catch (NullPointerException e) {
                        // NOP
                    }
                    closeNotified = true;
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        return slide;
    }

    /**
     * Scales a view to 120% about its center and back again, 100 ms each way, because the single
     * repeat runs in reverse.
     */
    private Animation createPulseAnimation() {
        ScaleAnimation pulse = new ScaleAnimation(1.0F, 1.2F, 1.0F, 1.2F, Animation.RELATIVE_TO_SELF,
                0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        pulse.setDuration(100);
        pulse.setFillAfter(false);
        pulse.setRepeatCount(1);
        pulse.setRepeatMode(Animation.REVERSE);
        pulse.setInterpolator(new androidx.interpolator.view.animation.FastOutSlowInInterpolator());


        pulse.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // shouldReset was set by a pulsed updateDots, as after a wrong PIN; resetting
                // through updateDots also clears the flag.
                if (shouldReset) {
                    updateDots(colorNeutral, false);
                }

                if (unlocked) {
                    // Fixed offsets move the four dots toward each other. On a 1080-pixel-wide
                    // screen they are 154, 45, -63 and -168.75 pixels. Indexes 0 to 3 require a
                    // PIN of at least four digits.
                    dots[0].startAnimation(createSlideAnimation(screenSize.x / 7));
                    dots[1].startAnimation(createSlideAnimation(screenSize.x / 24));
                    dots[2].startAnimation(createSlideAnimation(-screenSize.x / 17));
                    dots[3].startAnimation(createSlideAnimation(-screenSize.x / 6.4f));
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        return pulse;
    }

    // Sizing
    private int textSize, dotSize, dotSpacing, keyMargin;

    /**
     * Sizes scale with screen width: at 1080 pixels, keyMargin is 27, dotSize 54 and dotSpacing
     * 108. textSize converts 18 dp to sp units, which gives 18 when density and scaled density are
     * equal.
     */
    private void computeSizes() {
        textSize = metrics.dpToSp(18);
        keyMargin = screenSize.x / 40;
        dotSize = screenSize.x / 20;
        dotSpacing = screenSize.x / 10;
    }

    public void initialize() {

        buildLayout();

        // Any status code without a case leaves fingerprintAvailable unchanged.
        final int biometricStatus = BiometricManager.from(activity).canAuthenticate();
        switch (biometricStatus) {
            case BiometricManager.BIOMETRIC_SUCCESS:
                fingerprintAvailable = true;
                // The key already exists because buildLayout ran first, so refreshing now shows
                // the fingerprint icon.
                if (actionButton != null)
                    updateActionIcon();
                break;
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                fingerprintAvailable = false;
                break;
        }

    }

    public void setListener(PinListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast fails unless the host is an AppCompatActivity, whose fragment manager the close
        // key uses.
        activity = (AppCompatActivity) requireActivity();

        prefs = new AppPreferences(activity);
        // The stored PIN replaces the default before the views are built, since the dot count
        // comes from its length.
        pinCode = prefs.getPinCode();

        initialize();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns the views built in onCreate instead of inflating a layout.
        return root;
    }
}
