/*
 * Builds the two lists once in initView, then reloads them on every resume through two independent
 * network calls whose answers land in the adapters. The request adapter receives a fresh list each
 * time. The member adapter shares the members field, which is cleared before each fill. mView also
 * serves as a liveness flag: onDestroyView sets it to null so that answers arriving late are
 * dropped.
 */
package com.obvifen.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvifen.R;
import com.obvifen.model.AddUserModel;
import com.obvifen.model.UserModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.HttpCallback;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.activity.AddFamilyActivity;
import com.obvifen.ui.activity.AgreeActivity;
import com.obvifen.ui.activity.FamilyReportTabActivity;
import com.obvifen.ui.adapter.NewFamillyAdapter;
import com.obvifen.ui.adapter.UsersRecyclerViewAdapter;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.NetworkUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 家人 (MainActivity page 2)
 * <p/>
 * The requests other users sent to be added as family (a pending one opens AgreeActivity) and the
 * family members (a member opens its reports and location in FamilyReportTabActivity). Both lists
 * are reloaded on every resume, so an accepted request shows up on return.
 */
public class FamilyFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = "FamilyFragment";

    /**
     * Non-null only between initView and onDestroyView; both network callbacks test it before
     * touching any view.
     */
    private View mView;
    private TextView tv_add;
    private LinearLayout ll_request;
    private RecyclerView rv_request;
    private RecyclerView rv_family;
    private TextView tv_family_empty;

    private NewFamillyAdapter requestAdapter;
    private UsersRecyclerViewAdapter familyAdapter;
    /** The member adapter appends into this list, so each load clears it first. */
    private final List<UserModel> members = new ArrayList<>();

    @Override
    public View initView(LayoutInflater inflater, @Nullable ViewGroup container) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mView = inflater.inflate(R.layout.fragment_family, container, false);
        tv_add = (TextView) mView.findViewById(R.id.tv_add);
        ll_request = (LinearLayout) mView.findViewById(R.id.ll_request);
        rv_request = (RecyclerView) mView.findViewById(R.id.rv_request);
        rv_family = (RecyclerView) mView.findViewById(R.id.rv_family);
        tv_family_empty = (TextView) mView.findViewById(R.id.tv_family_empty);

        rv_request.setLayoutManager(new LinearLayoutManager(getContext()));
        rv_family.setLayoutManager(new LinearLayoutManager(getContext()));
        // Starts empty; each successful request load replaces its contents through setUsers.
        requestAdapter = new NewFamillyAdapter(new ArrayList<AddUserModel>(), new NewFamillyAdapter.OnListItemListener() {
            @Override
            public void onItemClick(AddUserModel item) {
                // Only pending requests call back.
                Intent intent = new Intent(getActivity(), AgreeActivity.class);
                // Passed under the key "AddUserModel"; the receiving activity must read the same
                // key.
                intent.putExtra("AddUserModel", item);
                startActivity(intent);
            }
        });
        // The adapter holds the members list itself, which is why loadData clears members instead
        // of handing over a new list.
        familyAdapter = new UsersRecyclerViewAdapter(members, new UsersRecyclerViewAdapter.OnListItemListener() {
            @Override
            public void onItemClick(UserModel item) {
                Intent intent = new Intent(getActivity(), FamilyReportTabActivity.class);
                intent.putExtra("FamilyItem", item);
                startActivity(intent);
            }
        });
        rv_request.setAdapter(requestAdapter);
        rv_family.setAdapter(familyAdapter);
        return mView;
    }

    @Override
    public void initEvent() {
        tv_add.setOnClickListener(this);
    }

    /**
     * Left empty: loading happens in onResume instead, which also runs when the user returns from
     * the activities this page opens.
     */
    @Override
    public void onLazyLoad() {

    }

    @Override
    public void onResume() {
        super.onResume();
        // The analytics page start here pairs with the page end in onPause.
        MobclickAgent.onPageStart(getClass().getName());
        // Runs after super.onResume, so the views from initView already exist; it reloads both
        // lists.
        loadData();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_add) {
            startActivity(new Intent(getActivity(), AddFamilyActivity.class));
        }
    }

    private void loadData() {
        // When offline, a toast is shown and both requests are skipped, so the lists keep whatever
        // they showed before.
        if (!NetworkUtils.isNetworkAvailable()) {
            Toast.makeText(getActivity(), R.string.neterror_check_appversion_fail, Toast.LENGTH_SHORT).show();
            return;
        }
        // Both requests run independently, so one list can update while the other fails.
        UserService service = new UserService(BaseApplication.getInstance());
        service.getRequestRecords(new HttpCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                // The view is gone when the answer comes after the page was left.
                if (mView == null) {
                    return;
                }
                // A null parse result becomes an empty list, which hides the request section on
                // the next line.
                List<AddUserModel> requests = parseList(response, AddUserModel[].class);
                requestAdapter.setUsers(requests);
                ll_request.setVisibility(requests.isEmpty() ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onFailure(String msg, Throwable t) {
                // On failure the list on screen is left as it was; the error is only logged.
                LogUtil.saveLog(FamilyFragment.class, null, "getRequestRecords", "fail because of:" + msg);
                Log.e(TAG, "获取家人申请失败");
            }
        });
        service.getFamillyList(new HttpCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                if (mView == null) {
                    return;
                }
                // Must come before setUsers because the adapter appends into members; without it,
                // a list of 3 members loaded twice would show 6.
                members.clear();
                familyAdapter.setUsers(parseList(response, UserModel[].class));
                // Checks members after setUsers, relying on the adapter having appended into it;
                // an empty answer shows the empty text.
                tv_family_empty.setVisibility(members.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onFailure(String msg, Throwable t) {
                LogUtil.saveLog(FamilyFragment.class, null, "getFamillyList", "fail because of:" + msg);
                Log.e(TAG, "获取家人列表失败");
            }
        });
    }

    /**
     * The body is a JSON array; an empty body is an empty list.
     */
    private static <T> List<T> parseList(AsynClient.HttpResponse response, Class<T[]> type) {
        T[] items = response.parse(type);
        // Copied into an ArrayList because Arrays.asList returns a fixed-size view; a body of two
        // objects gives an ordinary list of size 2.
        return items == null ? new ArrayList<T>() : new ArrayList<>(Arrays.asList(items));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Tells any callbacks still in flight that the view is gone; the adapters and view fields
        // stay referenced until the next initView.
        mView = null;
    }
}
