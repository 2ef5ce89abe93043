/*
 * Turns a RadioGroup of RadioButtons into a joined segmented control. updateBackground gives each
 * child state-dependent text colors and backgrounds, overlaps neighbours by the stroke width, and
 * installs an internal checked-change listener that animates the newly checked child to its
 * checked look and the previous one back. The color setters, setEnabled, setActivated and
 * onFinishInflate all rebuild through updateBackground. LayoutSelector supplies drawable resources
 * and per-position corner radii, and the caller's listener is kept separately and forwarded from
 * the internal one.
 */
package com.taldalio.mikucare.ui.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.taldalio.mikucare.R;

import java.util.HashMap;

@SuppressWarnings({"unused", "deprecation", "RedundantSuppression"})
public class SegmentedGroup extends RadioGroup {
    private Float mCornerRadius;
    // Maps each child's id to its checked-state transition; rebuilt on every updateBackground, so
    // each child needs a distinct id for its animation to be found.
    private HashMap<Integer, TransitionDrawable> mDrawableMap;
    private int mCheckedTextColor = -1;
    private Resources resources = getResources();
    private int mTintColor = resources.getColor(R.color.blue2);
    private int mDisabledTintColor = resources.getColor(R.color.gray4);
    // Id of the child currently showing the checked look; 0 is treated as none.
    private int mLastCheckId;
    private OnCheckedChangeListener mCheckedChangeListener;
    private LayoutSelector mLayoutSelector;
    private int mMarginDp;
    private int mUnCheckedTintColor = resources.getColor(R.color.gray1);
    private int mUnCheckedTextColor = resources.getColor(R.color.gray4);;

    public SegmentedGroup(Context context) {
        super(context);
        mMarginDp = (int) getResources().getDimension(R.dimen.radio_button_stroke_border);
        mCornerRadius = getResources().getDimension(R.dimen.radio_button_corner_radius);
        mLayoutSelector = new LayoutSelector(mCornerRadius);
    }

    public SegmentedGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMarginDp = (int) getResources().getDimension(R.dimen.radio_button_stroke_border);
        mCornerRadius = getResources().getDimension(R.dimen.radio_button_corner_radius);
        initAttrs(attrs);
        // Created after initAttrs so the radii use the corner radius from XML when one is given.
        mLayoutSelector = new LayoutSelector(mCornerRadius);
    }

    private void initAttrs(AttributeSet attrs) {
        // Attributes are read by index into the SegmentedGroup styleable, each falling back to a
        // resource default; recycle in finally returns the array even if a read throws.
        TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.SegmentedGroup, 0, 0);
        try {
            mMarginDp = (int) typedArray.getDimension(0, getResources().getDimension(R.dimen.radio_button_stroke_border));
            mCornerRadius = typedArray.getDimension(2, getResources().getDimension(R.dimen.radio_button_corner_radius));
            mTintColor = typedArray.getColor(4, getResources().getColor(R.color.blue2));
            mDisabledTintColor =typedArray.getColor(3, getResources().getColor(R.color.gray4));
            mCheckedTextColor = typedArray.getColor(1, getResources().getColor(R.color.white4));
            mUnCheckedTintColor = typedArray.getColor(6, getResources().getColor(R.color.gray1));
            mUnCheckedTextColor = typedArray.getColor(5, getResources().getColor(R.color.gray4));
        } finally {
            typedArray.recycle();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        updateBackground();
    }

    @Override
    public void setEnabled(boolean enable){
        super.setEnabled(enable);
        updateBackground();
    }

    @Override
    public void setActivated(boolean activate){
        super.setActivated(activate);
        updateBackground();
    }

    public void setTintColor(int tintColor) {
        mTintColor = tintColor;
        updateBackground();
    }

    public void setTintColor(int tintColor, int checkedTextColor) {
        mTintColor = tintColor;
        mCheckedTextColor = checkedTextColor;
        updateBackground();
    }

    public void setUnCheckedTintColor(int unCheckedTintColor, int unCheckedTextColor) {
        mUnCheckedTintColor = unCheckedTintColor;
        mUnCheckedTextColor = unCheckedTextColor;
        updateBackground();
    }

    // Only stores the color; it takes effect at the next updateBackground, for example from
    // setEnabled or setTintColor.
    public void setUnCheckedTextColor(int unCheckedTextColor) {
        mUnCheckedTextColor = unCheckedTextColor;
    }

    public void updateBackground() {
        mDrawableMap = new HashMap<>();
        int count = super.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            updateBackground(child);
            // The last child keeps its layout params. Each earlier child gets a negative end
            // margin equal to the stroke width (right when horizontal, bottom when vertical), so
            // neighbouring strokes overlap into one line. Only width, height and weight carry into
            // the new params.
            if (i == count - 1) {
                break;
            }
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            LayoutParams newParams = new LayoutParams(params.width, params.height, params.weight);

            if(getOrientation() == HORIZONTAL){
                newParams.setMargins(0, 0, -mMarginDp, 0);
            }
            else{
                newParams.setMargins(0, 0, 0, -mMarginDp);
            }

            child.setLayoutParams(newParams);
        }
    }

    @SuppressWarnings("deprecation")
    private void updateBackground(View view) {
        // Children must be RadioButtons: the view is cast to Button for its text colors and to
        // RadioButton for its checked state.
        final int selectedBackResource = mLayoutSelector.getSelected();
        final int unselectedBackResource = mLayoutSelector.getUnselected();

        // create a new text color
        ColorStateList states = new ColorStateList(new int[][]{new int[]{-android.R.attr.state_checked},
                new int[]{android.R.attr.state_checked}},
                new int[]{mUnCheckedTextColor, mCheckedTextColor});
        ((Button) view).setTextColor(states);

        // mutate() gives each child its own drawable state, so coloring one child does not recolor
        // others loaded from the same resource.
        Drawable backDrawable = resources.getDrawable(selectedBackResource).mutate();
        Drawable frontDrawable = resources.getDrawable(unselectedBackResource).mutate();
        // The checked layer is filled and stroked with the tint, or the disabled tint when the
        // group is disabled; the unchecked layer takes only that stroke and is filled with
        // mUnCheckedTintColor.
        if (isEnabled()) {
            ((GradientDrawable) backDrawable).setColor(mTintColor);
            ((GradientDrawable) backDrawable).setStroke(mMarginDp, mTintColor);
            ((GradientDrawable) frontDrawable).setStroke(mMarginDp, mTintColor);
        } else {
            ((GradientDrawable) backDrawable).setColor(mDisabledTintColor);
            ((GradientDrawable) backDrawable).setStroke(mMarginDp, mDisabledTintColor);
            ((GradientDrawable) frontDrawable).setStroke(mMarginDp, mDisabledTintColor);
        }
        ((GradientDrawable) frontDrawable).setColor(mUnCheckedTintColor);

        // Set Radius
        ((GradientDrawable) backDrawable).setCornerRadii(mLayoutSelector.getChildRadii(view, true));
        ((GradientDrawable) frontDrawable).setCornerRadii(mLayoutSelector.getChildRadii(view, false));

        // Create Drawable For Pressed State Selector
        final GradientDrawable pressedDrawableFront = (GradientDrawable) resources.getDrawable(unselectedBackResource).mutate();
        // The pressed overlay uses the tint or disabled tint at alpha 50 of 255 and is stacked on
        // the unchecked background.
        int pressedColor;
        if(isEnabled()) {
            pressedDrawableFront.setStroke(mMarginDp, mTintColor);
            pressedColor = Color.argb(50, Color.red(mTintColor), Color.green(mTintColor), Color.blue(mTintColor));
        }
        else {
            pressedDrawableFront.setStroke(mMarginDp, mDisabledTintColor);
            pressedColor = Color.argb(50, Color.red(mDisabledTintColor), Color.green(mDisabledTintColor), Color.blue(mDisabledTintColor));
        }
        pressedDrawableFront.setColor(mUnCheckedTintColor);
        pressedDrawableFront.setCornerRadii(mLayoutSelector.getChildRadii(view, false));
        pressedDrawableFront.setColor(pressedColor);

        final LayerDrawable pressedLayerDrawable = new LayerDrawable(new Drawable[] {frontDrawable, pressedDrawableFront});

        // Create TransitionDrawable For Checked State Selector
        TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[] {frontDrawable, backDrawable});

        // Show the final background since if check status will not change, onCheckedChanged will not be called.
        if (((RadioButton) view).isChecked()) {
            // Call reverseTransition(0) to show the final background
            transitionDrawable.reverseTransition(0);
            mLastCheckId = view.getId();
        }

        // Set To Stateful Selector
        StateListDrawable stateDrawable = new StateListDrawable();
        // The first matching entry wins, so the unchecked-and-pressed overlay is tested before the
        // wildcard, which matches every state and shows the transition.
        stateDrawable.addState(new int[]{-android.R.attr.state_checked, android.R.attr.state_pressed}, pressedLayerDrawable);
        stateDrawable.addState(StateSet.WILD_CARD, transitionDrawable);
        mDrawableMap.put(view.getId(), transitionDrawable);
        view.setBackground(stateDrawable);

        // Set for every child, so the last call stays. On a change it reverses the new child's
        // transition to its checked look and then the previous child's back, each over 200 ms, and
        // forwards to the caller's listener. A cleared check passes an id with no entry, which is
        // skipped.
        super.setOnCheckedChangeListener((group, checkedId) -> {
            TransitionDrawable transitionDrawable1 = mDrawableMap.get(checkedId);
            if (transitionDrawable1 != null) {
                transitionDrawable1.reverseTransition(200);
            }
            if (mLastCheckId != 0) {
                transitionDrawable1 = mDrawableMap.get(mLastCheckId);
                if (transitionDrawable1 != null) {
                    transitionDrawable1.reverseTransition(200);
                }
            }
            mLastCheckId = checkedId;
            if (mCheckedChangeListener != null) {
                mCheckedChangeListener.onCheckedChanged(group, checkedId);
            }
        });
    }

    @Override
    public void onViewRemoved(View view) {
        super.onViewRemoved(view);
        mDrawableMap.remove(view.getId());
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener) {
        // Keeps the caller's listener out of RadioGroup, whose slot stays with the internal
        // listener that forwards to it.
        mCheckedChangeListener = onCheckedChangeListener;
    }

    private class LayoutSelector {
        private final int SELECTED_LAYOUT = R.drawable.radio_checked;
        private final int UNSELECTED_LAYOUT = R.drawable.radio_unchecked;
        /**
         * Each array holds an x and y radius for top-left, top-right, bottom-right and
         * bottom-left; minRadius, 0.1 dp, makes those corners look square.
         */
        private final float R_LEFT[];
        private final float R_RIGHT[];
        private final float R_MIDDLE[];
        private final float R_DEFAULT[];
        private final float R_TOP[];
        private final float R_BOT[];
        private final float minRadius = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 0.1f, getResources().getDisplayMetrics());
        private float[] radii;
        private int children = -1;
        private int child = -1;
        private float radius;
        private float selectedRadii[];

        public LayoutSelector(float radius) {
            this.radius = radius;
            this.R_LEFT = new float[]{radius, radius, minRadius, minRadius, minRadius, minRadius, radius, radius};
            this.R_RIGHT = new float[]{minRadius, minRadius, radius, radius, radius, radius, minRadius, minRadius};
            this.R_MIDDLE = new float[]{minRadius, minRadius, minRadius, minRadius, minRadius, minRadius, minRadius, minRadius};
            this.R_DEFAULT = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
            this.R_TOP = new float[]{radius, radius, radius, radius, minRadius, minRadius, minRadius, minRadius};
            this.R_BOT = new float[]{minRadius, minRadius, minRadius, minRadius, radius, radius, radius, radius};
            this.selectedRadii = this.R_DEFAULT;
        }

        private int getChildren() {
            return getChildCount();
        }

        private int getChildIndex(View view) {
            return indexOfChild(view);
        }

        private void setChildRadii(int children, int child) {
            // Skips work when count and index match the previous call. Example with three
            // horizontal children: index 0 gets R_LEFT, 2 gets R_RIGHT, 1 gets R_MIDDLE; a lone
            // child gets R_DEFAULT.
            if (this.children == children && this.child == child)
                return;
            this.children = children;
            this.child = child;
            if (children == 1) {
                this.radii = this.R_DEFAULT;
            } else if (child == 0) {
                this.radii = (getOrientation() == HORIZONTAL) ? this.R_LEFT : this.R_TOP;
            } else if (child == children - 1) {
                this.radii = (getOrientation() == HORIZONTAL) ? this.R_RIGHT : this.R_BOT;
            } else {
                this.radii = this.R_MIDDLE;
            }
        }

        public float[] getChildRadii(View child, boolean selectedBack) {
            // The checked layer always uses selectedRadii, set to R_DEFAULT, so a checked segment
            // is rounded on every corner whatever its position.
            if (selectedBack) {
                return this.selectedRadii;
            }

            setChildRadii(getChildren(), getChildIndex(child));
            return this.radii;
        }

        public int getSelected() {
            return SELECTED_LAYOUT;
        }

        public int getUnselected() {
            return UNSELECTED_LAYOUT;
        }
    }
}
