/*
 * Shows notifications held in a JSON array, each with subject, content, a relative time and a read
 * state, plus a mark-as-read button on unread ones. The button reports the notification's id and
 * its row position to the listener. Changing the array and refreshing the row is left to that
 * listener. JSON errors are only printed, so a row whose data cannot be read is left partly bound.
 */
package com.me.balanciopro.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.me.balanciopro.R;
import com.me.balanciopro.utils.TimeUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.ViewHolder> {

    /**
     * The array is read directly on every bind and count, so the adapter must be notified after
     * the array changes.
     */
    private JSONArray notifications;
    private OnMarkAsReadListener listener;

    // Callback for marking a notification as read
    public interface OnMarkAsReadListener {
        /**
         * position is the adapter position at bind time, so the caller can refresh just that row.
         */
        void onMarkAsRead(int notificationId, int position);
    }

    // Constructor
    public NotificationAdapter(JSONArray notifications, OnMarkAsReadListener listener) {
        this.notifications = notifications;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notification, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        try {
            JSONObject notification = notifications.getJSONObject(position);

            // Set the data
            holder.subject.setText(notification.getString("user_notification_subject"));
            holder.content.setText(notification.getString("user_notification_content"));
            // created_at is passed through TimeUtils.timeAgo, so the row shows elapsed time
            // instead of the raw timestamp.
            holder.date.setText(TimeUtils.timeAgo(notification.getString("created_at")));

            // Only an integer value of 1 means read; 0 or any other number shows the notification
            // as unread.
            boolean isRead = notification.getInt("is_user_notification_read") == 1;

            // Handle the read/unread state
            holder.readIndicator.setVisibility(isRead ? View.INVISIBLE : View.VISIBLE);
            holder.markAsReadButton.setVisibility(isRead ? View.GONE : View.VISIBLE);

            // Setting the listener on every bind replaces any listener left on a recycled row. The
            // notification and position captured here belong to this row.
            holder.markAsReadButton.setOnClickListener(v -> {
                try {
                    listener.onMarkAsRead(notification.getInt("id"), position);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return notifications.length();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView subject;
        TextView content;
        TextView date;
        View readIndicator;
        Button markAsReadButton;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            subject = itemView.findViewById(R.id.notification_subject);
            content = itemView.findViewById(R.id.notification_content);
            date = itemView.findViewById(R.id.notification_date);
            readIndicator = itemView.findViewById(R.id.read_indicator);
            markAsReadButton = itemView.findViewById(R.id.mark_as_read_button);
        }
    }
}
