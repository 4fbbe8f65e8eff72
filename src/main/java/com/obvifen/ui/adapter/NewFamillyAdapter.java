/*
 * Shows incoming family requests as a list: each row binds an AddUserModel's name, a request
 * message, an avatar and a status label, and only rows with status 1 pass a tap on to the
 * OnListItemListener. The context used for colours is captured in onCreateViewHolder and read in
 * onBindViewHolder, so binding depends on RecyclerView creating a holder first. setUsers swaps in
 * a whole new list and redraws every row.
 */
package com.obvifen.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.model.AddUserModel;
import com.obvifen.service.ws.BasicService;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

public class NewFamillyAdapter extends RecyclerView.Adapter<NewFamillyAdapter.ViewHolder> {

    /**
     * Holds the caller's list by reference; setUsers replaces the reference rather than copying
     * the list.
     */
    private List<AddUserModel> mValues;
    private OnListItemListener mListener;
    /**
     * Set from the parent on every onCreateViewHolder call and null until the first holder is
     * created.
     */
    private Context mContext;

    public NewFamillyAdapter(List<AddUserModel> items, OnListItemListener listener) {
        mValues = items;
        mListener = listener;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        mContext = parent.getContext();
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.user_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The holder keeps its item so the click listener below reports the request the row
        // currently shows.
        holder.mItem = mValues.get(position);
        holder.familly_user_name.setText(mValues.get(position).fullName);
        String message = mValues.get(position).verificationInfo;
        // A null or empty verificationInfo falls back to a fixed message, so the second line is
        // never blank.
        if (TextUtils.isEmpty(message)){
            message = "请求添加您为家人";
        }
        holder.familly_user_number.setText(message);

        // A non-empty imagepath is appended to BasicService.URL and loaded with memory and disk
        // caching and rounded corners. The default head image is used while loading, for an empty
        // URI and on failure.
        if (!TextUtils.isEmpty(mValues.get(position).imagepath)) {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.mipmap.default_head_img)
                    .showImageForEmptyUri(R.mipmap.default_head_img)
                    .showImageOnFail(R.mipmap.default_head_img)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .displayer(new RoundedBitmapDisplayer(120))
                    .build();
            String imagepath = mValues.get(position).imagepath;
            Log.e("imageUrl====", imagepath);
            ImageLoader.getInstance().displayImage(BasicService.URL + imagepath, holder.iv_head, options);
        } else {
            holder.iv_head.setImageResource(R.mipmap.default_head_img);
        }

        // 1: pending, 2: added, 3: refused, 4: cancelled
        final int status = Integer.valueOf(mValues.get(position).status);
        // status must parse as an integer, or Integer.valueOf throws. Status 1 uses the
        // unauthorized colour, and statuses 2, 3 and 4 share the authorized colour.
        if (status == 1) {
            holder.add_familly_btn.setText("查看");
            holder.add_familly_btn.setTextColor(mContext.getResources().getColor(R.color.familly_request_text_color_unauthorized));
        } else if (status == 2) {
            holder.add_familly_btn.setText("已添加");
            holder.add_familly_btn.setTextColor(mContext.getResources().getColor(R.color.familly_request_text_color_authorized));
        } else if (status == 3) {
            holder.add_familly_btn.setText("已拒绝");
            holder.add_familly_btn.setTextColor(mContext.getResources().getColor(R.color.familly_request_text_color_authorized));
        } else if (status == 4) {
            holder.add_familly_btn.setText("已取消");
            holder.add_familly_btn.setTextColor(mContext.getResources().getColor(R.color.familly_request_text_color_authorized));
        }

        // Taps on the info area reach the listener only for status 1; for any other status the tap
        // does nothing.
        holder.rl_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (status == 1){
                    mListener.onItemClick(holder.mItem);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Replaces the backing list and calls notifyDataSetChanged, so every visible row rebinds.
     */
    public void setUsers(List<AddUserModel> users) {
        mValues = users;
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView iv_head;
        public final TextView familly_user_name;
        public final TextView familly_user_number;
        public final TextView add_familly_btn;
        public final RelativeLayout rl_info;
        public AddUserModel mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            iv_head = (ImageView) view.findViewById(R.id.iv_head);
            familly_user_name = (TextView) view.findViewById(R.id.familly_user_name);
            familly_user_number = (TextView) view.findViewById(R.id.familly_user_number);
            add_familly_btn = (TextView) view.findViewById(R.id.add_familly_btn);
            rl_info = (RelativeLayout) view.findViewById(R.id.rl_info);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + familly_user_name.getText() + "'";
        }
    }

    /**
     * Called for a tap on a status-1 request with the bound AddUserModel.
     */
    public interface OnListItemListener {
        void onItemClick(AddUserModel item);
    }

}
