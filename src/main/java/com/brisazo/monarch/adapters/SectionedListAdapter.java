/*
 * Base RecyclerView adapter for lists laid out as an optional header at position 0, then the data
 * rows, then an optional add button in the last position. Subclasses keep their own data list and
 * override getItemCount to add its size to the extra rows counted here. They also implement
 * loadData, onBindItem and onItemClick, working with header-free indices. The header holder, built
 * only when the title is non-blank, wires the search field and sort buttons, owns the progress bar
 * reference and drives reload() with the current search text. onBindViewHolder is final and routes
 * each holder by its type before running the row animation.
 */
package com.brisazo.monarch.adapters;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.monarch.R;
import com.brisazo.monarch.activities.NavigationActivity;

import app.fleet.AnimationUtils;
import app.fleet.ListItemAnimator;
import app.fleet.MapUtils;

/**
 * Abstract class that facilitates creation of a RecylerAdapter.
 * Optionally handles filtering, sorting and other common functionalities
 */
public abstract class SectionedListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = SectionedListAdapter.class.getName();
    private final String title;
    private final boolean sortable;
    /**
     * When true, every item row shows its count view.
     */
    protected boolean showCount = false;
    /**
     * Derived from the title: a blank title means no header row and no index offset.
     */
    protected boolean hasHeader = false;
    protected boolean hasAddButton = false;
    protected boolean searchable = false;
    /**
     * Holds the last query, which reload() passes to loadData; it becomes null after search is
     * closed with a non-blank query.
     */
    private String searchText = "";
    /**
     * Kept from onAttachedToRecyclerView for the animations and the last-item visibility check.
     */
    private RecyclerView recyclerView;
    private ListItemAnimator animator = new ListItemAnimator();
    /**
     * Remembered so that a header bound after showProgress still shows the bar.
     */
    private boolean progressVisible;

    /**
     * Assigned by each HeaderViewHolder as it is built, and null until a header exists.
     */
    private View progressBar;

    public SectionedListAdapter(boolean showCount, String title, boolean hasAddButton, boolean searchable, boolean sortable) {
        this.showCount = showCount;
        this.hasHeader = !MapUtils.isBlank(title);
        this.title = title;
        this.hasAddButton = hasAddButton;
        this.searchable = searchable;
        this.sortable = sortable;
    }

    /**
     * Subclasses fetch rows for the given text, which may be blank or null, and refill their list.
     */
    public abstract void loadData(String searchText);

    protected abstract void onBindItem(RecyclerView.ViewHolder holder, int position);

    /**
     * position is header-free and can index the subclass list directly.
     */
    protected abstract void onItemClick(View v, int position);

    protected void onAddButtonClick(View v) {

    }

    protected void onSortByAlphabet() {
    }

    protected void onSortByRating() {
    }

    public void hideProgress() {
        // The null check covers calls made before any header exists; progressVisible keeps the
        // state for later binds.
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        progressVisible = false;
    }

    public void animateItems() {
        if (recyclerView == null || recyclerView.getChildCount() <= 0) {
            return;
        }

        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            // Each visible child runs an exit animation, with its child index passed along.
            animator.animateExit(recyclerView.getChildAt(i), i);
        }
    }

    public void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        progressVisible = true;
    }

    @Override
    public int getItemCount() {
        // Only the header and button rows are counted here, and subclasses add their data size on
        // top; a header plus an add button gives 2.
        int count = 0;

        if (hasHeader) {
            count++;
        }

        count += hasAddButton ? 1 : 0;

        return count;
    }

    @Override
    public int getItemViewType(int position) {

        // getItemCount dispatches to the subclass override, so it includes data rows. For example,
        // a header, 3 items and a button make 5 rows: position 4 is type 2, position 0 is type 0
        // and positions 1 to 3 are type 1. The button test runs first, so in an empty list with a
        // button and no header, position 0 is the button.
        if (hasAddButton && position == getItemCount() - 1) {
            return 2;
        } else if (hasHeader && position == 0) {
            return 0;
        }

        return 1;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView rv) {
        super.onAttachedToRecyclerView(rv);
        ((androidx.recyclerview.widget.SimpleItemAnimator) rv.getItemAnimator()).setSupportsChangeAnimations(false);
        this.recyclerView = rv;

    }

    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        Log.d(TAG, "[downloading]  ->  bind holder orginal " + position);
        if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).titleView.setText(Html.fromHtml(title));
            if (progressVisible) {
                // progressBar was set by this header's own constructor, so it is non-null here.
                progressBar.setVisibility(View.VISIBLE);
            }
        } else if (holder instanceof ButtonViewHolder) {
            ButtonViewHolder button = (ButtonViewHolder) holder;

            // clicked is set on every bind, so it is true from a holder's second bind on. The
            // first bind animates the entry when the last row is visible, and later binds force
            // the view fully shown, opaque and unshifted.
            if (button.clicked) {

                holder.itemView.setVisibility(View.VISIBLE);
                holder.itemView.setAlpha(1);
                holder.itemView.setTranslationY(0);
            } else if (MapUtils.isLastItemVisible(recyclerView)) {
                ListItemAnimator.animateEntry(holder.itemView, position);
            }
            button.clicked = true;
            // Returning early skips animateForPosition for the button row.
            return;
        } else {
            // The header offset is removed, so with a header adapter position 3 becomes index 2.
            onBindItem(holder, hasHeader ? position - 1 : position);

            if (searchable) {
                // Because of this cast, a searchable subclass must bind ItemViewHolder rows; the
                // title is re-highlighted against the current query on each bind.
                TextView textView = ((ItemViewHolder) holder).titleView;
                MapUtils.highlightMatches(textView, textView.getText().toString(), searchText);
            }
        }

        animator.animateForPosition(recyclerView, holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.d(TAG, "[downloading]  ->  create holder orginal" );
        // The types match getItemViewType: 0 is the header, 2 the button and 1 an item.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_list_header, parent, false);
            return new HeaderViewHolder(view);
        } else if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_add_button, parent, false);
            return new ButtonViewHolder(view);
        } else if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_list_item, parent, false);
            return new ItemViewHolder(view);
        }

        // Unknown types return null so a subclass can detect it and build its own holder, as
        // DriverListAdapter does for type 3.
        return null;
    }

    public void reload() {
        loadData(this.searchText);
    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder {

        private EditText searchEdit;
        private TextView titleView;
        private View sortAlphabeticButton;
        private View sortRatingButton;
        private View sortContainer;
        private TextWatcher searchTextWatcher;
        private View searchButton;
        private View searchCloseButton;
        private OnClickListener openSearchListener;
        private OnClickListener closeSearchListener;

        public HeaderViewHolder(View itemView) {
            super(itemView);

            // This writes the adapter's shared progressBar field, so the most recently built
            // header owns it.
            progressBar = itemView.findViewById(R.id.progress_bar);
            titleView = (TextView) itemView.findViewById(R.id.title);

            if (searchable) {
                setupSearch(itemView);
            }

            if (sortable) {
                setupSort(itemView);
            }
        }

        private void setSearchQuery(String text) {

            // Nothing happens when the old and new text are both blank (for example "" after null)
            // or equal.
            if ((MapUtils.isBlank(text) && MapUtils.isBlank(searchText)) || (text != null && text.equals(searchText))) {
                return;
            }

            // This is false when either side is null. So closing search, which passes null,
            // reloads without calling notifyDataSetChanged().
            boolean queryChanged = text != null && searchText != null && !searchText.equals(text);

            // The text is stored before reload because reload reads searchText.
            searchText = text;
            reload();

            if (queryChanged) {
                SectionedListAdapter.this.notifyDataSetChanged();
            }
        }

        private void setupSearch(final View view) {

            searchEdit = (EditText) view.findViewById(R.id.search_edittext);
            searchButton = view.findViewById(R.id.search_button);
            searchCloseButton = view.findViewById(R.id.search_button_close);

            // Only afterTextChanged acts: each edit runs a query through setSearchQuery.
            searchTextWatcher = new TextWatcher() {

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void afterTextChanged(Editable s) {
                    setSearchQuery(searchEdit.getText().toString());
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            };


            openSearchListener = new OnClickListener() {

                @Override
                public void onClick(final View v) {
                    // Taps are ignored from here until the close button's animation ends and
                    // attaches its listener, so the open action cannot re-enter mid-animation.
                    searchButton.setOnClickListener(null);
                    AnimationUtils.animateVisibility(searchButton, true);
                    AnimationUtils.animateIn(searchCloseButton, new AnimationUtils.AnimationEndListener2() {
                        @Override
                        public void onAnimationEnd() {
                            searchCloseButton.setOnClickListener(closeSearchListener);
                        }
                    });
                    AnimationUtils.animateVisibility(titleView, true);
                    AnimationUtils.animateIn(searchEdit, new AnimationUtils.AnimationEndListener2() {
                        @Override
                        public void onAnimationEnd() {
                            // Focus and the soft keyboard wait for the field's entry animation to
                            // end.
                            searchEdit.requestFocus();
                            InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT);
                        }
                    });
                    // The watcher is attached only while search is open.
                    searchEdit.addTextChangedListener(searchTextWatcher);
                }
            };

            closeSearchListener = new OnClickListener() {

                @Override
                public void onClick(View v) {

                    // This mirrors opening: the open listener is reattached only when the search
                    // button's animation ends.
                    searchCloseButton.setOnClickListener(null);
                    AnimationUtils.animateVisibility(searchCloseButton, true);
                    AnimationUtils.animateIn(searchButton, new AnimationUtils.AnimationEndListener2() {
                        @Override
                        public void onAnimationEnd() {
                            searchButton.setOnClickListener(openSearchListener);
                        }
                    });
                    AnimationUtils.animateVisibility(searchEdit, true);
                    AnimationUtils.animateIn(titleView, null);
                    if (view.getContext() instanceof NavigationActivity) {
                        ((NavigationActivity) view.getContext()).hideKeyboard();
                    }

                    // Only a non-blank query is cleared; null reloads through loadData without a
                    // notifyDataSetChanged call.
                    if (!MapUtils.isBlank(searchText)) {
                        setSearchQuery(null);
                    }

                    // The watcher is removed before the field is emptied, so clearing it does not
                    // fire another query.
                    searchEdit.removeTextChangedListener(searchTextWatcher);
                    searchEdit.setText("");
                }
            };

            searchButton.setOnClickListener(openSearchListener);
            // The field and the close button start transparent, with only the search button
            // visible.
            searchEdit.setAlpha(0f);
            searchCloseButton.setAlpha(0f);
            searchButton.setVisibility(View.VISIBLE);

        }

        private void setupSort(View view) {
            sortAlphabeticButton = view.findViewById(R.id.a_z_button);
            sortRatingButton = view.findViewById(R.id.performance_rating_button);
            sortContainer = view.findViewById(R.id.sort_contener);

            sortAlphabeticButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSortByAlphabet();
                }
            });

            sortRatingButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSortByRating();
                }
            });

            // setupSort runs only for sortable adapters, so only they show this container.
            sortContainer.setVisibility(View.VISIBLE);
        }
    }

    private class ButtonViewHolder extends RecyclerView.ViewHolder implements OnClickListener {

        /**
         * Set on every bind of this holder; onBindViewHolder reads it to choose between animating
         * the entry and resetting the view.
         */
        private boolean clicked = false;

        public ButtonViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            onAddButtonClick(v);
        }
    }

    protected class ItemViewHolder extends RecyclerView.ViewHolder implements OnClickListener {

        final TextView titleView;
        final TextView countView;

        public ItemViewHolder(View v) {
            super(v);

            titleView = (TextView) v.findViewById(R.id.txt_title);
            countView = (TextView) v.findViewById(R.id.txt_count);

            // When showCount is false the count view keeps the visibility from its layout.
            if (showCount) {
                countView.setVisibility(View.VISIBLE);
            }

            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Applies the same header offset as binding, so the subclass receives a data index.
            onItemClick(v, getAdapterPosition() - (hasHeader ? 1 : 0));
        }
    }
}
