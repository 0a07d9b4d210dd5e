package com.daldaren.android;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.lordabex.models.Role;
import com.lordabex.models.User;
import com.lordabex.roundedstatusavatar.RoundedAvatarView;

import java.util.List;

/**
 * Rows of the board: each user's avatar with status ring, name, comment and when the status was
 * set. A null entry is the "loading more" row at the end of the list, and users with a null id
 * are blank placeholders shown before the first page arrives.
 */
public class BoardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    static final int TYPE_USER = 0;
    static final int TYPE_LOADING = 1;

    List<User> list;
    FragmentActivity activity;
    Role role;
    String currentUserId;

    public BoardAdapter(List<User> list, FragmentActivity activity, Role role, String currentUserId) {
        this.list = list;
        this.activity = activity;
        this.role = role;
        this.currentUserId = currentUserId;
    }

    /**
     * Called when the role may have changed, so rows rebind with the new permissions.
     */
    public void setRole(Role role) {
        this.role = role;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public int getItemViewType(int position) {
        return list.get(position) == null ? TYPE_LOADING : TYPE_USER;
    }

    /**
     * Server ids are numeric. The loading row and the placeholders get negative ids of their own.
     */
    @Override
    public long getItemId(int position) {
        User user = list.get(position);
        if (user == null) return -1;
        if (user.id == null) return -2 - position;
        return Long.parseLong(user.id);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_LOADING) {
            return new RecyclerView.ViewHolder(inflater.inflate(R.layout.boardprogressrow, parent, false)) {};
        }
        return new UserViewHolder(inflater.inflate(R.layout.boardrow, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof UserViewHolder) {
            ((UserViewHolder) holder).bind(list.get(position));
        }
    }

    class UserViewHolder extends RecyclerView.ViewHolder {
        RoundedAvatarView avatar;
        TextView name;
        TextView comment;
        TextView date;

        UserViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.roundedAvatar);
            name = itemView.findViewById(R.id.name);
            comment = itemView.findViewById(R.id.comment);
            date = itemView.findViewById(R.id.date);
        }

        void bind(final User user) {
            String status = user.status == null || user.status.status == null ? "" : user.status.status;
            boolean in = status.equalsIgnoreCase("in");

            name.setText(user.name);
            // An empty comment falls back to the status label, as on the status tab.
            String commentText = user.status == null ? null : user.status.comment;
            if (commentText == null || commentText.isEmpty()) {
                commentText = user.id == null ? "" : activity.getString(in ? R.string.in : R.string.out);
            }
            comment.setText(commentText);

            // The time is shown to roles that may see when the board was updated, and always on
            // the user's own row. "by" names whoever else set the status.
            boolean showTime = user.status != null && (role.view_user_board_updated_at || (user.id != null && user.id.equals(currentUserId)));
            if (showTime) {
                String time = new DateFormat(activity, user.status.created_at).format();
                User changedBy = user.status.changed_by_user;
                if (changedBy != null && changedBy.name != null && changedBy.id != null && !changedBy.id.equals(user.id)) {
                    time = time + " " + activity.getString(R.string.by_blank, changedBy.name);
                }
                date.setText(time);
                date.setVisibility(View.VISIBLE);
            } else {
                date.setVisibility(View.GONE);
            }

            // Out rows are dimmed, as on the status tab and in the history.
            itemView.setAlpha(in || user.id == null ? 1.0f : 0.7f);
            avatar.setData(user.name == null ? " " : user.name, status, user.image_url == null ? "" : user.image_url,
                    activity.getApplicationContext());

            // Placeholders can't be opened, and opening a colleague needs the user_board role.
            if (user.id != null && role.user_board) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openUser(user);
                    }
                });
            } else {
                itemView.setOnClickListener(null);
                itemView.setClickable(false);
            }
        }
    }

    private void openUser(User user) {
        Intent intent = new Intent(activity, SelectedUserActivity.class);
        intent.putExtra("id", user.id);
        intent.putExtra("status", user.status == null ? "" : user.status.status);
        intent.putExtra("name", user.name);
        intent.putExtra("comment", user.status == null || user.status.comment == null ? "" : user.status.comment);
        intent.putExtra("image", user.image_url == null ? "" : user.image_url);
        activity.startActivity(intent);
    }
}
