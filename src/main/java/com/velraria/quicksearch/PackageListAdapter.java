/*
 * Shows AppInfo entries in a RecyclerView, narrows them by label through a Filter, and returns the
 * tapped app to the calling activity. displayedItems is what the view renders. The first getFilter
 * call copies that reference into allItems, so every later filter runs over that first list.
 * publishResults swaps displayedItems and redraws. A tap puts the package name and label into a
 * RESULT_OK intent and finishes the hosting activity.
 */
package com.velraria.quicksearch;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class PackageListAdapter extends RecyclerView.Adapter<PackageListAdapter.PackageViewHolder> implements Filterable {
    /**
     * Replaced as a whole by each filter result, never edited in place.
     */
    private List<AppInfo> displayedItems;
    /**
     * Null until the first getFilter call.
     */
    private List<AppInfo> allItems;

    PackageListAdapter(List<AppInfo> itemList) {
        displayedItems = itemList;
    }

    private void setItemClickListener(final PackageViewHolder viewHolder) {
        viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After a data change a holder may have no adapter position; the click is then
                // ignored instead of reading a wrong row.
                int pos = viewHolder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                String packageName = displayedItems.get(pos).getPackageName();
                String appName = displayedItems.get(pos).getLabel();
                // The cast requires the row to be inflated with an Activity context.
                Activity activity = (Activity) v.getContext();
                Intent result = new Intent();
                result.putExtra("package_name", packageName);
                result.putExtra("app_name", appName);
                activity.setResult(Activity.RESULT_OK, result);
                activity.finish();
            }
        });
    }

    @Override
    public int getItemCount() {
        return displayedItems.size();
    }

    @Override
    public PackageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(PackageViewHolder holder, int position) {
        AppInfo appInfo = displayedItems.get(position);
        holder.iconView.setImageDrawable(appInfo.getIcon());
        holder.appNameView.setText(appInfo.getLabel());
        holder.packageNameView.setText(appInfo.getPackageName());
    }

    public PackageViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.pkg_item, parent, false);
        PackageViewHolder viewHolder = new PackageViewHolder(itemView);
        // The listener is attached once per holder and reads the position at click time, so a
        // recycled holder reports its current row.
        setItemClickListener(viewHolder);
        return viewHolder;
    }

    @Override
    public Filter getFilter() {
        // Set only once, before any filtering runs, so a later call does not capture an already
        // narrowed list.
        if (allItems == null) {
            allItems = displayedItems;
        }

        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                String str = constraint.toString();
                List<AppInfo> matches;
                // An empty query returns the full list itself, not a copy.
                if ("".equals(str)) {
                    matches = allItems;
                } else {
                    matches = new ArrayList<>();
                    for (AppInfo item : allItems) {
                        // This is a case-sensitive substring test: "Map" matches the label "Maps",
                        // but "map" does not.
                        if (item.getLabel().contains(str)) {
                            matches.add(item);
                        }
                    }
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = matches;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The unchecked cast holds because performFiltering always stores a List of
                // AppInfo.
                displayedItems = (List<AppInfo>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    class PackageViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView appNameView;
        TextView packageNameView;
        RelativeLayout itemLayout;

        public PackageViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.pkg_icon);
            appNameView = itemView.findViewById(R.id.pkg_app_name);
            packageNameView = itemView.findViewById(R.id.pkg_package_name);
            itemLayout = itemView.findViewById(R.id.list_item_layout);
        }
    }
}
