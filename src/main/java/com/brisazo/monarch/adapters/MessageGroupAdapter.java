/*
 * Lists conversations from two lists of MessageGroup as one RecyclerView sequence: all of the
 * first list, then a separator row, then all of the second list. The separator appears only when
 * both lists are non-empty. getItemCount, getItemViewType and getGroupAt share this position
 * arithmetic, so changing the layout in one means changing all three. Binding fills one card per
 * group with a title chosen by the grouping mode, a date, a message preview and an unread badge.
 * Taps go to a GroupActionListener with ids looked up by position.
 */
package com.brisazo.monarch.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.fleet.IconColorScheme;
import app.fleet.ListItemAnimator;
import app.fleet.MapUtils;

import com.brisazo.monarch.R;
import com.brisazo.monarch.model.MessageGroup;
import com.brisazo.monarch.views.StripedLeftRelativeLayout;

import app.fragments.MessageGroupFragment;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("SimpleDateFormat")
public class MessageGroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<MessageGroup> firstGroups = new ArrayList<>();
    private List<MessageGroup> secondGroups = new ArrayList<>();
    private GroupActionListener listener;
    private RecyclerView recyclerView;
    private ListItemAnimator animator = new ListItemAnimator();
    /**
     * Compared with MessageGroupFragment.TYPE_VEHICLES. In that mode titles show vehicle names and
     * taps report a vehicle id; in any other mode titles show driver names.
     */
    private int groupingMode;

    public MessageGroupAdapter(List<MessageGroup> firstGroups, List<MessageGroup> secondGroups,
        int groupingMode) {
        this.firstGroups = firstGroups;
        this.secondGroups = secondGroups;
        this.groupingMode = groupingMode;
    }

    private class GroupViewHolder extends RecyclerView.ViewHolder {
        StripedLeftRelativeLayout backgroundLayout;

        TextView titleView;
        TextView messageView;
        TextView dateView;
        TextView unreadView;

        /**
         * The listener is captured when the holder is created, so setGroupActionListener must be
         * called before holders exist for their taps to reach it.
         */
        GroupViewHolder(View item, final GroupActionListener groupListener) {
            super(item);
            titleView = (TextView) item.findViewById(R.id.text_view);
            dateView = (TextView) item.findViewById(R.id.date);
            unreadView = (TextView) item.findViewById(R.id.unread);
            messageView = item.findViewById(R.id.fragment_of_message);
            backgroundLayout = item.findViewById(R.id.message_background);

            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition is negative once the holder is no longer tied to a
                    // position, so such taps are ignored. All taps are also ignored when no
                    // listener was set.
                    if (groupListener != null && getAdapterPosition() >= 0) {
                        if (groupingMode == MessageGroupFragment.TYPE_VEHICLES) {
                            onVehicleGroupClicked(getAdapterPosition(), getVehicleIdAt(getAdapterPosition()));
                        } else {
                            onGroupClicked(getAdapterPosition());
                        }
                    }
                }

                private void onVehicleGroupClicked(int adapterPosition, int vehicleId) {
                    groupListener.onVehicleGroupClicked(adapterPosition, vehicleId,
                        getUserIdAt(adapterPosition));
                }

                private void onGroupClicked(int adapterPosition) {
                    groupListener.onGroupClicked(adapterPosition, getUserIdAt(adapterPosition));
                }
            });
        }
    }

    private class SeparatorViewHolder extends RecyclerView.ViewHolder {
        SeparatorViewHolder(View item) {
            super(item);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 1 is the separator row; any other type gets a group card.
        if (viewType == 1) {
            return new SeparatorViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.message_separator, parent, false));
        } else {
            return new GroupViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.message_last_list_item, parent, false),
                listener);
        }
    }

    /**
     * Maps a list position to its group and returns null for the separator slot. With two first
     * groups and three second groups, positions 0 and 1 read the first list and 2 is the
     * separator. Positions 3 to 5 read second groups 0 to 2, computed as position minus 2 minus 1.
     */
    private MessageGroup getGroupAt(int position) {
        if (MapUtils.isEmptyCollection(firstGroups)) {
            return secondGroups.get(position);
        } else {
            if (position < firstGroups.size()) {
                return firstGroups.get(position);
            } else if (position == firstGroups.size()) {
                return null;
            } else {
                return secondGroups.get(position - firstGroups.size() - 1);
            }
        }
    }

    /**
     * Returns -1 at the separator, where no group exists; getVehicleIdAt does the same.
     */
    private int getUserIdAt(int position) {
        MessageGroup group = getGroupAt(position);
        if (group == null) {
            return -1;
        }
        return group.userId;
    }

    private int getVehicleIdAt(int position) {
        MessageGroup group = getGroupAt(position);
        if (group == null) {
            return -1;
        }
        return group.vehicleID;
    }

    /**
     * Plays the exit animation on each child currently laid out, passing its index among the
     * visible children. Does nothing before attachment or when no rows are shown.
     */
    public void updateVisibleItems() {
        if (recyclerView != null && recyclerView.getChildCount() > 0) {
            for (int i = 0; i < recyclerView.getChildCount(); i++) {
                animator.animateExit(recyclerView.getChildAt(i), i);
            }
        }
    }

    /**
     * One extra row is counted for the separator only when both lists have entries: 2 and 3 groups
     * give 6 rows.
     */
    @Override
    public int getItemCount() {
        if (MapUtils.isEmptyCollection(secondGroups)) {
            return firstGroups.size();
        } else {
            if (MapUtils.isEmptyCollection(firstGroups)) {
                return secondGroups.size();
            } else {
                return firstGroups.size() + secondGroups.size() + 1;
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (firstGroups.size() == 0) {
            return 0;
        }
        if (secondGroups.size() == 0) {
            return 0;
        }
        // Type 1 marks the separator slot, which sits right after the last first-list group.
        return position == firstGroups.size() ? 1 : 0;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Takes the context from the stored RecyclerView, so binding relies on
        // onAttachedToRecyclerView having stored it first.
        Context context = recyclerView.getContext();
        if (holder instanceof GroupViewHolder) {
            GroupViewHolder viewHolder = (GroupViewHolder) holder;

            // A null group, at the separator position, leaves the card unbound.
            MessageGroup group = getGroupAt(position);
            if (group == null) {
                return;
            }

            // Blank names are replaced on the MessageGroup object itself, so the placeholder text
            // stays on the model after binding.
            if (MapUtils.isBlank(group.vehicleName)) {
                group.vehicleName = context.getString(R.string.no_vehicle_name);
            }

            if (MapUtils.isBlank(group.driverName)) {
                group.driverName = context.getString(R.string.no_driver_name);
            }

            if (groupingMode == MessageGroupFragment.TYPE_VEHICLES) {
                viewHolder.titleView.setText(group.vehicleName);
            } else {
                viewHolder.titleView.setText(group.driverName);
            }

            if (!MapUtils.isBlank(group.color)) {
                viewHolder.backgroundLayout
                    .setCardBackgroundColor(IconColorScheme.fromName(viewHolder.backgroundLayout.getContext(), group.color));
            }

            if (group.date != null) {
                viewHolder.dateView
                    .setText(MapUtils.formatDateString(viewHolder.titleView.getContext(), group.date, " "));
            } else {
                viewHolder.dateView.setText(" ");
            }

            // When isMine is set, a localized "you" prefix in the accent colour is put in front of
            // the preview and the whole text is parsed as HTML. Other previews are shown as plain
            // text.
            if (group.isMine) {
                String youPrefix = viewHolder.titleView.getContext().getResources().getString(R.string.you) + ": ";

                viewHolder.messageView.setText(
                    Html.fromHtml(MapUtils.wrapAccentColor(context, youPrefix) + group.fragmentOfMessage));
            } else {
                viewHolder.messageView.setText(group.fragmentOfMessage);
            }

            // The badge shows counts from 1 to 99 as digits and anything above 99 as two dots;
            // zero or less hides it.
            if (group.unread > 0) {
                viewHolder.unreadView.setVisibility(View.VISIBLE);
                if (group.unread > 99) {
                    viewHolder.unreadView.setText("..");
                } else {
                    viewHolder.unreadView.setText(String.valueOf(group.unread));
                }
            } else {
                viewHolder.unreadView.setVisibility(View.GONE);
            }

            MapUtils.setCardMargins(viewHolder, true, getItemCount());
        }
        // Runs for separator rows as well, so every row gets its position-based entry animation.
        animator.animateForPosition(recyclerView, holder, position);
    }

    public void setGroupActionListener(GroupActionListener listener) {
        this.listener = listener;
    }

    /**
     * Both callbacks have empty defaults, so a subclass overrides only the one for its grouping
     * mode.
     */
    public static abstract class GroupActionListener {
        public void onGroupClicked(int position, int userId) {
        }

        public void onVehicleGroupClicked(int position, int vehicleId, int userId) {
        }
    }
}
