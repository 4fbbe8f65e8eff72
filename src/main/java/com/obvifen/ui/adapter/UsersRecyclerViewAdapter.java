/*
 * Lists UserModel entries with name, phone and a fixed avatar, reusing the user_item layout. A tap
 * on a row's add view is reported to the OnListItemListener. setUsers appends to the list passed
 * to the constructor instead of replacing it.
 */
package com.obvifen.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.model.UserModel;

import java.util.List;

public class UsersRecyclerViewAdapter extends RecyclerView.Adapter<UsersRecyclerViewAdapter.ViewHolder> {

    /**
     * The caller's own list, held by reference, so setUsers changes that list too.
     */
    private final List<UserModel> mValues;
    private OnListItemListener mListener;

    public UsersRecyclerViewAdapter(List<UserModel> items, OnListItemListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.user_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        holder.tv_name.setText(mValues.get(position).fullName);
        holder.tv_number.setText(mValues.get(position).phone);
        // Every row gets the same built-in drawable; no image is loaded per user.
        holder.iv_head.setImageResource(R.drawable.ic_login_user);

        // The listener reads holder.mItem at tap time, so it reports the user the row is bound to
        // at that moment. It is called without a null check, so a listener must be supplied.
        holder.tv_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onItemClick(holder.mItem);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Appends rather than replaces, so repeated calls with the same users add duplicates, and a
     * null list makes addAll throw.
     */
    public void setUsers(List<UserModel> list) {
        mValues.addAll(list);
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView iv_head;
        public final TextView tv_name;
        public final TextView tv_number;
        public final TextView tv_add;
        public UserModel mItem;

        /**
         * The phone line is found by the familly_user_number id and the add view by
         * add_familly_btn, the ids that the user_item layout defines.
         */
        public ViewHolder(View view) {
            super(view);
            mView = view;
            iv_head = (ImageView) view.findViewById(R.id.iv_head);
            tv_name = (TextView) view.findViewById(R.id.familly_user_name);
            tv_number = (TextView) view.findViewById(R.id.familly_user_number);
            tv_add = (TextView) view.findViewById(R.id.add_familly_btn);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + tv_name.getText() + "'";
        }
    }

    public interface OnListItemListener {
        void onItemClick(UserModel item);
    }

}
