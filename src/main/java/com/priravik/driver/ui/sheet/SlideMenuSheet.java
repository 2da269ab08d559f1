/*
 * Bottom sheet dialog holding a list driven by an adapter the caller supplies, plus an optional
 * checkbox to save the selection. onCreate inflates the content, attaches the adapter and shows
 * the checkbox only when the "save_selected" argument is true. setupDialog then places that
 * content in the dialog and sets the peek height at 48 dp per item plus 16 dp, plus another 48 dp
 * when the checkbox is shown. Dragging the sheet to hidden dismisses it.
 */
package com.priravik.driver.ui.sheet;

import android.app.Dialog;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.priravik.driver.app.FontUtils;
import com.priravik.driver5.R;

import ru.priravik.tools.ViewUtils;

public class SlideMenuSheet extends BottomSheetDialogFragment {

    private View contentView;
    private RecyclerView.Adapter adapter;
    public RecyclerView panelList;
    public CheckBox saveSelect;
    private boolean saveSelected;

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        dialog.setContentView(contentView);
        View parentView = (View) contentView.getParent();
        CoordinatorLayout.LayoutParams p = (CoordinatorLayout.LayoutParams) parentView.getLayoutParams();
        BottomSheetBehavior behavior = (BottomSheetBehavior) p.getBehavior();
        // The checkbox adds 48 dp to the height only when it is shown.
        int saveSelectCheckPx = saveSelected ? 48 : 0;
        if (behavior != null) {
            // Height is in dp: for 3 items with the checkbox, 3 * 48 + 16 + 48 = 208, which at
            // density 2.0 gives a 416 px peek height.
            int height = ((adapter != null ? adapter.getItemCount() : 0) * 48 + 16 + saveSelectCheckPx);
            behavior.setPeekHeight((int) (height * getContext().getResources().getDisplayMetrics().density));
            behavior.setBottomSheetCallback(sheetCallback);
        }
    }

    /**
     * Must be called before onCreate, which hands the adapter to the list; a later call changes
     * only the peek height computation.
     */
    public void setAdapter(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
    }

    private BottomSheetBehavior.BottomSheetCallback sheetCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            // Dragging the sheet fully hidden calls dismissAllowingStateLoss().
            if (newState == BottomSheetBehavior.STATE_HIDDEN)
                dismissAllowingStateLoss();
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
        }
    };

    /**
     * Returns false when the checkbox view was not found.
     */
    public boolean isSaveChecked(){
        return saveSelect != null ? saveSelect.isChecked() : false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contentView = View.inflate(getContext(), R.layout.fragment_slide_menu, null);
        panelList = (RecyclerView) contentView.findViewById(R.id.panel_list);
        panelList.setLayoutManager(new LinearLayoutManager(contentView.getContext()));
        // The adapter is null here if setAdapter was not called first.
        panelList.setAdapter(adapter);
        saveSelect = (CheckBox) contentView.findViewById(R.id.save_select);
        // Missing arguments count as false, which hides the checkbox.
        saveSelected =  getArguments() != null && getArguments().getBoolean("save_selected");
        ViewUtils.setVisibility(saveSelect, saveSelected ? View.VISIBLE : View.GONE);
        FontUtils.applyRegularDefault(new TextView[]{saveSelect});
    }
}
