/*
 * Base for the RecyclerView adapters here. Subclasses keep their rows as an ordered list of
 * sections, and every change is flattened into one list that backs item count, binding and
 * position lookups. Each row's layout resource id serves directly as its view type, so
 * onCreateViewHolder inflates that id and asks the subclass for a matching holder. A section must
 * be added with insertSection before setSection can replace it, and callers notify the
 * RecyclerView themselves after changing data.
 */
package com.taldalio.mikucare.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.taldalio.mikucare.ui.viewholders.MikuViewHolder;

import java.util.ArrayList;
import java.util.List;

// With sections
@SuppressWarnings("WeakerAccess")
abstract class MikuAdapter extends RecyclerView.Adapter<MikuViewHolder> {

    // List of sections
    private final List<List<Object>> sections;
    // Delivery all data contain at adapter. useful for screens having only 1 section.
    private final List<Object> flattenSections;
    // The position of last items on each section. We use it for get Section index of item
    private final List<Integer> sectionSize;

    MikuAdapter() {
        sections = new ArrayList<>();
        flattenSections = new ArrayList<>();
        sectionSize = new ArrayList<>();
    }

    abstract protected int layout(int index);
    abstract protected MikuViewHolder viewHolder(int layout, View view);

    @Override
    public MikuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return viewHolder(viewType, LayoutInflater
                .from(parent.getContext())
                .inflate(viewType, parent, false));
    }


    @Override
    public void onBindViewHolder(MikuViewHolder holder, int position) {
        // Binding hands the holder the raw row object, so each holder type must accept whatever
        // its section stores.
        holder.bindData(objectFromPosition(position));
    }

    Object objectFromPosition(int position) {
        return flattenSections.get(position);
    }

    @Override
    public int getItemCount() {
        return flattenSections.size();
    }

    @Override
    public final int getItemViewType(int index) {
        return layout(index);
    }

    public void cleanData() {
        // Removes every section, so the next change must be insertSection at index 0.
        sections.clear();
        digestSections();
    }

    public Object getObject(int section, int row) {
        // An out-of-range section or row, including the case of no sections at all, yields null
        // instead of throwing.
        try {
            return sections.get(section).get(row);
        } catch (Exception e) {
            return null;
        }
    }

    <T> void insertSection(int index, List<T> section) {
        // The list is copied, so later changes to the caller's list do not reach the adapter.
        sections.add(index, new ArrayList(section));
        digestSections();
    }

    <T> void setSection(int index, List<T> section) {
        // The index must already exist; List.set throws IndexOutOfBoundsException otherwise.
        sections.set(index, new ArrayList<>(section));
        digestSections();
    }

    /**
     * Rebuilds the flat list and the running end positions from scratch after every change.
     * Example: sections of sizes 1, 1, 0 and 2 give sectionSize 1, 2, 2, 4.
     */
    private void digestSections() {
        flattenSections.clear();
        sectionSize.clear();

        int index = 0;
        for (List<Object> section: sections) {
            flattenSections.addAll(section);
            index += section.size();
            sectionSize.add(index);
        }
    }

    public int getSectionIndex(int position) {
        // Returns the first section whose end exceeds position, so empty sections are skipped:
        // with ends 1, 2, 2, 4, position 2 maps to section 3. A position at or past the last end
        // returns 0.
        for (int i = 0; i < sectionSize.size(); i++) {
            if (position < sectionSize.get(i))
                return i;
        }

        return 0;
    }
}
