/*
 * Builds a list dialog in code from NativeListItem entries, with a custom title on an
 * accent-coloured band and a dismiss button. newInstance keeps the title, the button text, the
 * direction and the colour in the fragment arguments. onCreateDialog reads those arguments and
 * walks the item list once, building one clickable row per item. setList must therefore come
 * before the dialog is created, while the listener is read only when a row is tapped. A tap passes
 * the row's item to the listener and then dismisses the dialog.
 */
package com.bravimex.apps.library;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * List dialog under a title in the accent colour: one row per NativeListItem (icon, title,
 * description and the extra line in its colour) and a dismiss button. The rows run side by side
 * when showHorizontal is set. Tapping a row hands its item to the listener and closes the dialog.
 */
public class NativeListDialog extends DialogFragment {

    /**
     * Starts empty, so a dialog shown without setList has only its title and its button.
     */
    private ArrayList<NativeListItem> itemList = new ArrayList<>();
    /**
     * A null listener means a row tap only dismisses the dialog.
     */
    private onDialogOptionSelectedListener optionSelectedListener = null;

    // Both callers pass false as the last flag, and nothing here depends on it.
    public static NativeListDialog newInstance(String title, String dismissButtonText, boolean showHorizontal, String accentColor, boolean unusedFlag) {
        NativeListDialog frag = new NativeListDialog();

        Bundle args = new Bundle();
        // The settings go into the arguments rather than into fields, so they outlive a re-created
        // fragment. The item list and the listener are fields and do not.
        args.putString("title", title);
        args.putString("dismiss", dismissButtonText);
        args.putBoolean("horizontal", showHorizontal);
        args.putString("accent", accentColor);
        frag.setArguments(args);

        return frag;
    }

    public void setList(ArrayList<NativeListItem> list) {
        itemList = list;
    }

    public void setOnDialogOptionSelectedListener(onDialogOptionSelectedListener listener) {
        optionSelectedListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        boolean horizontal = args.getBoolean("horizontal");
        // Scaled by screen density: at density 2.0, 12 dp gives 24 px.
        int padding = dp(12);

        LinearLayout rows = new LinearLayout(getActivity());
        rows.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        for (final NativeListItem item : itemList) {
            View row = makeRow(item);
            row.setPadding(padding, padding, padding, padding);
            row.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (optionSelectedListener != null) {
                        optionSelectedListener.onDialogOptionSelected(item);
                    }
                    dismiss();
                }
            });
            // Horizontal rows get a fixed width of 280 dp, so several sit side by side in the
            // scroller. Vertical rows fill the width.
            rows.addView(row, new LinearLayout.LayoutParams(horizontal ? dp(280) : LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        // The scroller's direction matches the rows, so a long list scrolls instead of being cut
        // off.
        FrameLayout scroller = horizontal ? new HorizontalScrollView(getActivity()) : new ScrollView(getActivity());
        scroller.addView(rows);

        TextView title = new TextView(getActivity());
        title.setText(args.getString("title"));
        title.setTextSize(20);
        title.setTextColor(Color.WHITE);
        // parseColor throws IllegalArgumentException for a colour string it can't read, so the
        // accent must be a form such as "#3F51B5".
        title.setBackgroundColor(Color.parseColor(args.getString("accent")));
        title.setPadding(padding, padding, padding, padding);

        return new AlertDialog.Builder(getActivity())
                .setCustomTitle(title)
                .setView(scroller)
                .setNegativeButton(args.getString("dismiss"), null)
                .create();
    }

    private View makeRow(NativeListItem item) {
        LinearLayout row = new LinearLayout(getActivity());

        ImageView icon = new ImageView(getActivity());
        // An address wins over the resource id. The image loader fills the view later and has to
        // be initialised before this runs, as the example and the tests do.
        if (item.iconUrl != null) {
            ImageLoader.getInstance().displayImage(item.iconUrl, icon);
        } else {
            icon.setImageResource(item.iconResource);
        }
        row.addView(icon, new LinearLayout.LayoutParams(dp(48), dp(48)));

        LinearLayout texts = new LinearLayout(getActivity());
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(dp(12), 0, 0, 0);
        addText(texts, item.title).setTypeface(Typeface.DEFAULT_BOLD);
        addText(texts, item.description);
        // The extra line is added only when present, so a row has two or three text lines, and the
        // extra line is recoloured only when a colour is given.
        if (item.extra != null) {
            TextView extra = addText(texts, item.extra);
            if (item.extraColor != null) {
                extra.setTextColor(Color.parseColor(item.extraColor));
            }
        }
        row.addView(texts);

        return row;
    }

    private TextView addText(LinearLayout parent, String text) {
        TextView tv = new TextView(getActivity());
        tv.setText(text);
        parent.addView(tv);
        return tv;
    }

    private int dp(int value) {
        // The cast truncates instead of rounding: 48 dp at density 1.33 is 63.84, which gives 63
        // px.
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    public interface onDialogOptionSelectedListener {
        void onDialogOptionSelected(NativeListItem item);
    }

}
