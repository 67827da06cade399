/*
 * Shows a full-screen, frameless dialog in which the user picks one category from a list and
 * confirms it with a setup button. The categories come from the fragment arguments or from
 * updateCategories, which also supplies the IssuesFragment to notify. Tapping a row stores its
 * index in fields that the adapter reads to mark the checked row, and reveals the button. The
 * button passes that index plus 3 to IssuesFragment.doUpdateLib and saves the same number in
 * shared preferences. Orientation stays locked while the fragment exists, and pressing back
 * finishes the host activity.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvavex.svenbenny.mibkit.utils.MIBUtils;
import com.alvavex.svenbenny.whitelabelapplication.fragments.IssuesFragment;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class FullScreenBrandImageOnLibrary extends DialogFragment {

    public static final String FRAG_NAME = "FullScreenBrandImageOnLibrary";
    /**
     * Preferences file and key that hold the confirmed category number, stored as the list index
     * plus 3.
     */
    public static final String CATEGORY_NUMBER_PREF = "category_pref";
    public static final String BRAND_CATEGORY_PREF = "brand_selected_pref";
    public Button setupBtn;
    /**
     * isSelected and selectedCategoryIndex are written by the row click listener and read by
     * onBindViewHolder; no row is checked before the first tap.
     */
    public boolean isSelected;
    public int selectedCategoryIndex;
    public ArrayList<String> categoriesList;
    public ViewAdapter adapter;
    public static final String CATEGORIES_DATA = "CategoriesData";
    /**
     * Set only through updateCategories; while it is null, the setup button still saves the
     * category but starts no library update.
     */
    public IssuesFragment issuesFragment ;

    /**
     * Pins the activity to its current orientation until onDestroy; any value other than portrait,
     * undefined included, is pinned as landscape.
     */
    private void lockScreenOrientation() {
        int currentOrientation = getActivity().getResources().getConfiguration().orientation;
        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

    }
    public static FullScreenBrandImageOnLibrary newInstance(){
        return new FullScreenBrandImageOnLibrary();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        lockScreenOrientation();
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.FullScreenDialog);
        // Requires arguments that carry CATEGORIES_DATA. setStyle runs before super.onCreate
        // because the style must be set before the dialog is created.
        categoriesList = getArguments().getStringArrayList(CATEGORIES_DATA);
        super.onCreate(savedInstanceState);
    }

    private void unlockScreenOrientation() {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back finishes the whole host activity instead of only closing the dialog.
        return new Dialog(getActivity(), getTheme()){
            @Override public void onBackPressed() {
                getActivity().finish();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.full_screen_brand_image_view, container,
                false);

        RecyclerView recyclerView = view.findViewById(R.id.recyclerview_setup);

        setupBtn = view.findViewById(R.id.next_btn_setup);
        // Stays hidden and disabled until a row is tapped, so setup cannot run without a
        // selection.
        setupBtn.setEnabled(false);
        setupBtn.setVisibility(View.GONE);

        ImageView imageView = view.findViewById(R.id.brand_splash_image);
        // getIdentifier returns 0 when no drawable of that name exists, and in that case the image
        // from the layout stays.
        int initialImageTablet = getResources().getIdentifier("initial_category", "drawable", getContext().getPackageName());
        int initialImageSmartphone = getResources().getIdentifier("smartphone_initial_category", "drawable", getContext().getPackageName());
        if (MIBUtils.isTablet(getActivity())  ) {
            if(initialImageTablet!=0)
                imageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), initialImageTablet, null));

        }else{
            if(initialImageSmartphone!=0)
                imageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), initialImageSmartphone, null));
        }

        // Despite the name, this button only toggles the list container between shown and gone.
        Button spinner = view.findViewById(R.id.brand_splash_category_spinner);

        RelativeLayout viewSpinnerContainer = view.findViewById(R.id.view_spinner);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new ViewAdapter(getActivity());
        recyclerView.setAdapter(adapter);

        setupBtn.setOnClickListener((v) -> {
            dismiss();
            // The progress dialog is shown and dismissed within this same click handler, around
            // the library update and the preference write.
            ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "", getActivity().getString(R.string.loading_data_dialog), false, true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            if(issuesFragment!=null) {
                // The list index plus 3 is both passed here and stored below: the first row gives
                // 3 and the fifth gives 7.
                issuesFragment.doUpdateLib(selectedCategoryIndex+3);
            }
            SharedPreferences.Editor editor = getActivity().getSharedPreferences(BRAND_CATEGORY_PREF,
                    Context.MODE_PRIVATE).edit();
            editor.putInt(CATEGORY_NUMBER_PREF,selectedCategoryIndex + 3);
            // apply writes to disk asynchronously, but the new value can be read from the
            // preferences at once.
            editor.apply();
            progressDialog.dismiss();
        });

        spinner.setOnClickListener((v) -> {
            if(viewSpinnerContainer.getVisibility() == View.GONE){
                viewSpinnerContainer.setVisibility(View.VISIBLE);
            }else{
                viewSpinnerContainer.setVisibility(View.GONE);
            }

        });


        return view;
    }

    @Override
    public void onDestroy() {
        // Hands orientation back to the sensor, undoing the lock set in onCreate.
        unlockScreenOrientation();
        super.onDestroy();
    }

    public class ViewAdapter extends RecyclerView.Adapter<ViewAdapter.ViewHolder> {

        public LayoutInflater mInflater;

        public ViewAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        // inflates the row layout from xml when needed
        @Override
        @NotNull
        public ViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.full_screen_dialog_items, parent, false);
            return new ViewHolder(view);
        }

        // binds the data to the views in each row
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Reads the outer categoriesList field directly, so rows show whatever list
            // updateCategories or onCreate last set.
            String category = categoriesList.get(position);
            holder.viewTxt.setText(category);

            // Both branches set the radio button and the typeface, because recycled views would
            // otherwise keep an earlier row's selection.
            if (isSelected && selectedCategoryIndex == position){
                holder.toggleBtn.setChecked(true);
                holder.viewTxt.setTypeface(null, Typeface.BOLD);
            }
            else {
                holder.toggleBtn.setChecked(false);
                holder.viewTxt.setTypeface(null, Typeface.NORMAL);
            }

            holder.viewContainer.setOnClickListener((v) ->{

                setupBtn.setEnabled(true);
                // The rebind this schedules runs after the listener returns, so the rows are
                // redrawn using the index set below.
                notifyDataSetChanged();
                setupBtn.setVisibility(View.VISIBLE);
                // The index is looked up by the row's text, so with duplicate category names the
                // first match is the one selected.
                selectedCategoryIndex = categoriesList.indexOf(holder.viewTxt.getText().toString());
                isSelected=true;

            });
        }

        // total number of rows
        @Override
        public int getItemCount() {
            // A null list, before the arguments or updateCategories supply one, shows no rows.
            if (categoriesList !=null) {
                return categoriesList.size();
            }else{
                return 0;
            }
        }


        // stores and recycles views as they are scrolled off screen
        public class ViewHolder extends RecyclerView.ViewHolder {

            public LinearLayout viewContainer;
            public TextView viewTxt;
            public RadioButton toggleBtn;

            public ViewHolder(View itemView) {
                super(itemView);
                viewContainer = itemView.findViewById(R.id.dialog_view_container);
                viewTxt = itemView.findViewById(R.id.recy_dialog_txt);
                toggleBtn = itemView.findViewById(R.id.recy_dialog_radio_btn);
            }

        }

    }

    /**
     * Before onCreateView the adapter is null, and the list is then picked up when the adapter is
     * created. onCreate replaces the list with the one from the arguments, so a call made before
     * onCreate is overwritten.
     */
    public void updateCategories(ArrayList<String> categoriesList,IssuesFragment issuesFragment) {
        this.issuesFragment = issuesFragment;
        this.categoriesList = categoriesList;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

    }
}
