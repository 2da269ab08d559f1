/*
 * Base screen for choosing a good or bad rating and ticking reasons for it. onPostCreate inflates
 * one checkbox per option cached in TrackingStore, putting sentiment "1" options in the positive
 * container and "0" options in the negative one, and shows only the container that matches the
 * checked radio button. Checkbox listeners keep selectedKeys in step with the ticks, while
 * switching the rating clears both the ticks and the list. onSaveInstanceState stores the radio id
 * and the keys so that onPostCreate can restore them, and readResult turns the current state into
 * a ReviewResult for subclasses.
 */
package com.priravik.driver.ui.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.priravik.driver.app.FontUtils;
import com.priravik.driver.app.TrackingStore;
import com.priravik.driver.model.ChatItem;
import com.priravik.driver.ui.utils.ToastUtils;
import com.priravik.driver.util.CollectionUtils;
import com.priravik.driver5.R;

import java.util.ArrayList;
import java.util.List;

import ru.priravik.tools.UiThread;

public abstract class ReviewActivity extends BaseActivity {

    protected RadioGroup radioGroup;
    protected ViewGroup positiveBoxes;
    protected ViewGroup negativeBoxes;
    /**
     * Keys of the ticked options. The checkbox listeners, the rating listener, state saving and
     * readResult all share this list.
     */
    protected final List<String> selectedKeys = new ArrayList<String>(1);

    /**
     * Enables or disables the radio group, both checkbox containers and each of their direct
     * children. Setting a ViewGroup's enabled state alone does not change the views inside it. Any
     * container that is null is skipped.
     */
    protected void setControlsEnabled(boolean enabled) {
        RadioGroup group = radioGroup;
        if (group != null) {
            group.setEnabled(enabled);
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                if (child != null) {
                    child.setEnabled(enabled);
                }
            }
        }
        ViewGroup checkboxes = positiveBoxes;
        if (checkboxes != null) {
            checkboxes.setEnabled(enabled);
            for (int i = checkboxes.getChildCount() - 1; i >= 0; i--) {
                View child = checkboxes.getChildAt(i);
                if (child != null) {
                    child.setEnabled(enabled);
                }
            }
        }
        checkboxes = negativeBoxes;
        if (checkboxes != null) {
            checkboxes.setEnabled(enabled);
            for (int i = checkboxes.getChildCount() - 1; i >= 0; i--) {
                View child = checkboxes.getChildAt(i);
                if (child != null) {
                    child.setEnabled(enabled);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // With these set to null, the null checks in setControlsEnabled, readResult and the rating
        // listener skip the views after destruction.
        radioGroup = null;
        positiveBoxes = null;
        negativeBoxes = null;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (contentReady) {
            RadioGroup group = (RadioGroup) findViewById(R.id.Radios);
            ViewGroup positive = (ViewGroup) findViewById(R.id.PositiveCheckBoxes);
            ViewGroup negative = (ViewGroup) findViewById(R.id.NegativeCheckBoxes);

            radioGroup = group;
            positiveBoxes = positive;
            negativeBoxes = negative;

            // Options may be null. In that case both checkbox containers are hidden and no saved
            // keys are restored.
            ChatItem[] options = TrackingStore.getCachedOptions();

            List<String> keys = selectedKeys;

            // On recreation the saved radio id is checked again before the containers are built,
            // so the visibility choice below sees the restored rating. Only a match that is a
            // RadioButton is checked.
            if (savedInstanceState != null) {
                View view = group.findViewById(savedInstanceState.getInt("like"));
                if (view instanceof RadioButton) {
                    ((RadioButton) view).setChecked(true);
                }

                if (options != null) {
                    String[] keysArray = savedInstanceState.getStringArray("keys");
                    if (!CollectionUtils.isEmpty(keysArray)) {
                        // Keys are restored in option order and only if a cached option still has
                        // that key, so saved keys with no matching option are dropped.
                        for (int i = 0; i < options.length; i++) {
                            final String key = options[i].key;
                            if (CollectionUtils.indexOfItem(keysArray, key) >= 0) {
                                keys.add(key);
                            }
                        }
                    }
                }
            }

            if (options == null) {
                positive.setVisibility(View.GONE);
                negative.setVisibility(View.GONE);
            } else {
                try {
                    final LayoutInflater inflater = getLayoutInflater();
                    for (int i = 0; i < options.length; i++) {
                        // Each option gets a freshly inflated checkbox. Its checked state comes
                        // from the restored keys before any listener is attached, so restoring
                        // does not add the keys a second time.
                        CheckBox box = (CheckBox) inflater.inflate(R.layout.review_checkbox, null, false);
                        final CheckBox checkBox = box;
                        FontUtils.applyRegularDefault(checkBox);

                        final ChatItem option = options[i];
                        final String key = option.key;
                        final String mandatory = option.mandatory;

                        checkBox.setChecked(keys.contains(key));
                        checkBox.setText(option.label);

                        // Attaching the change listener is posted through UiThread and is skipped
                        // if the activity has been destroyed by the time it runs.
                        UiThread.post(new Runnable() {

                            @Override
                            public void run() {
                                if (!destroyed) {
                                    checkBox.setOnCheckedChangeListener(new CheckChangeListener(key));
                                }
                            }

                        });

                        // An option whose sentiment is neither "1" nor "0" gets a checkbox that is
                        // never added to either container.
                        if ("1".equals(option.sentiment)) {
                            positive.addView(checkBox);
                        } else if ("0".equals(option.sentiment)) {
                            negative.addView(checkBox);
                        }
                    }

                    // Good shows the positive reasons. Bad, or no rating at all, shows the
                    // negative reasons.
                    if (group.getCheckedRadioButtonId() == R.id.Good) {
                        positive.setVisibility(View.VISIBLE);
                        negative.setVisibility(View.GONE);
                    } else {
                        positive.setVisibility(View.GONE);
                        negative.setVisibility(View.VISIBLE);
                    }
                } catch (Throwable th) {
                    ToastUtils.showToast(this, R.string.ErrorTryAgain, false);
                    contentReady = false;
                    finish();
                    return;
                }
            }

            FontUtils.applyRegularFontScale(true,
                    (TextView) group.findViewById(R.id.Good),
                    (TextView) group.findViewById(R.id.Bad)
                    );

            // The rating listener is attached last, so checking the saved radio above does not
            // fire it and wipe the restored keys.
            group.setOnCheckedChangeListener(new RatingChangeListener());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        RadioGroup group = radioGroup;
        if (group != null) {
            // When nothing is checked this stores -1, the value getCheckedRadioButtonId returns in
            // that case.
            outState.putInt("like", group.getCheckedRadioButtonId());
        }

        List<String> keys = selectedKeys;
        if (selectedKeys != null) {
            int size = selectedKeys.size();
            // The keys array is written only when it is non-empty; on restore a missing array is
            // treated like an empty one.
            if (size > 0) {
                outState.putStringArray("keys", selectedKeys.toArray(new String[size]));
            }
        }
    }

    /**
     * Builds the result from the current UI. Rating is 1 for Good, 0 for Bad, and -1 with null
     * reasons when neither is checked. Reasons joins the selected keys with commas, so keys a and
     * b give "a,b". hasMandatory is true as soon as one ticked key belongs to a cached option
     * whose mandatory field is "1".
     */
    protected ReviewResult readResult() {
        int rating = -1;
        String reasons = null;
        boolean hasMandatory = false;

        RadioGroup group = radioGroup;
        if (group != null) {
            final int checkedId = group.getCheckedRadioButtonId();
            if (checkedId == R.id.Good) {
                rating = 1;
                reasons = CollectionUtils.joinItems(",", selectedKeys).toString();
            } else if (checkedId == R.id.Bad) {
                rating = 0;
                reasons = CollectionUtils.joinItems(",", selectedKeys).toString();
            }
        }

        if (selectedKeys != null) {
            ChatItem[] options = TrackingStore.getCachedOptions();
            if (options != null) {
                for (int i = 0; i < options.length; i++) {
                    ChatItem option = options[i];
                    if (selectedKeys.contains(option.key)) {
                        if ("1".equals(option.mandatory)) {
                            hasMandatory = true;
                            break;
                        }
                    }
                }
            }
        }

        return new ReviewResult(rating, reasons, hasMandatory);
    }

    /**
     * Adds its option's key to selectedKeys when the box is ticked and removes one matching entry
     * when it is unticked.
     */
    private class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {

        private final String key;

        public CheckChangeListener(String key) {
            this.key = key;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                selectedKeys.add(key);
            } else {
                selectedKeys.remove(key);
            }
        }

    }

    /**
     * Unticks each direct CheckBox child of the container; a null container is ignored.
     */
    private static void uncheckAll(ViewGroup boxes) {
        if (boxes == null) {
            return;
        }
        for (int i = boxes.getChildCount() - 1; i >= 0; i--) {
            View child = boxes.getChildAt(i);
            if (child instanceof CheckBox) {
                ((CheckBox) child).setChecked(false);
            }
        }
    }

    /**
     * A rating switch discards every reason choice, because the positive and negative reasons are
     * kept apart, and shows the container for the new rating.
     */
    private class RatingChangeListener implements RadioGroup.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // The list is cleared before the boxes are unticked, so the remove calls the checkbox
            // listeners make find nothing. The list ends up empty either way.
            selectedKeys.clear();
            ViewGroup positive = positiveBoxes;
            ViewGroup negative = negativeBoxes;
            uncheckAll(positive);
            uncheckAll(negative);
            if (checkedId == R.id.Bad) {
                // Visibility is changed only when both containers exist, so the two are never left
                // in a mixed state.
                if (positive != null && negative != null) {
                    positive.setVisibility(View.GONE);
                    negative.setVisibility(View.VISIBLE);
                }
            } else if (checkedId == R.id.Good) {
                if (positive != null && negative != null) {
                    positive.setVisibility(View.VISIBLE);
                    negative.setVisibility(View.GONE);
                }
            }
        }

    }

    /**
     * Holds the values readResult computes. A rating of -1 means no choice was made and reasons is
     * then null.
     */
    public static class ReviewResult {

        public final int rating;
        public final String reasons;
        public final boolean hasMandatory;

        public ReviewResult(int rating, String reasons, boolean hasMandatory) {
            this.rating = rating;
            this.reasons = reasons;
            this.hasMandatory = hasMandatory;
        }

    }

}
