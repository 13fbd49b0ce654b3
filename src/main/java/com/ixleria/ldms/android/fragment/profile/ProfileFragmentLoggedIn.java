/*
 * Builds the logged-in profile page as an expandable list of four groups that stay expanded. The
 * first is an info row with the user's avatar, name, mail and interest, followed by user, service
 * and configuration action groups. getStore fixes the group and row order, ProfileListAdapter
 * draws it, and the child click listener maps the same positions to handler methods, so all three
 * must change together. Handlers either open activities directly or first call the user, comment
 * or home services. Logout and some errors clear the user and restart or recreate the host
 * activity.
 */
package com.ixleria.ldms.android.fragment.profile;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.ixleria.ldms.android.App;
import com.ixleria.ldms.android.R;
import com.ixleria.ldms.android.activity.BoughtServicesActivity;
import com.ixleria.ldms.android.activity.MainActivity;
import com.ixleria.ldms.android.activity.MyCommentsActivity;
import com.ixleria.ldms.android.activity.SettingsActivity;
import com.ixleria.ldms.android.activity.ThemesPickerActivity;
import com.ixleria.ldms.android.activity.UserFormActivity;
import com.ixleria.ldms.android.adapter.main.ViewPagerStatefulAdapter;
import com.ixleria.ldms.android.api.ClientAPI;
import com.ixleria.ldms.android.api.model.ServiceException;
import com.ixleria.ldms.android.api.model.comments.Comment;
import com.ixleria.ldms.android.api.model.home.ItemValue;
import com.ixleria.ldms.android.api.model.home.MetaData;
import com.ixleria.ldms.android.api.model.home.ServiceType;
import com.ixleria.ldms.android.api.model.user.BoughtService;
import com.ixleria.ldms.android.api.service.common.RequestQueue;
import com.ixleria.ldms.android.api.service.common.ScreenLocker;
import com.ixleria.ldms.android.api.service.common.ServiceCallback;
import com.ixleria.ldms.android.api.service.common.ServiceErrorCode;
import com.ixleria.ldms.android.api.service.model.Meta;
import com.ixleria.ldms.android.listener.LoadingListener;
import com.ixleria.ldms.android.utils.CustomToast;
import com.ixleria.ldms.android.view.BuyingDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ProfileFragmentLoggedIn extends Fragment {
    /**
     * Name of group 0, which getGroupView never shows because that group draws an empty view.
     */
    private static final String INFO_GROUP = "info_group";
    /**
     * getGroupView and getChildView compare against this position to pick the info layouts.
     */
    private static final int INFO_GROUP_POSITION = 0;
    /**
     * Kept from onCreateView for the adapter, which setUpListView builds again on each resume.
     */
    private LayoutInflater inflater;
    private View view;
    /**
     * Fetched on the first buy click and reused afterwards. getServiceTypes relies on it being
     * set.
     */
    private MetaData metaData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is kept in a field because setUpListView, which also runs from onResume,
        // finds the list in it.
        view = inflater.inflate(R.layout.profile_fragment_logged_in, container, false);
        this.inflater = inflater;

        setUpLayout();

        return view;
    }

    @Override
    public void onResume() {
        // Rebuilding the list on resume shows user data that changed while another screen was
        // open.
        setUpLayout();
        super.onResume();
    }

    private void setUpLayout() {
        // The info row reads App.USER fields, so without a user the list is not built. The parent
        // ProfileFragment swaps this fragment out in that case.
        if (App.USER != null) {
            setUpListView();
        }
    }

    private void setUpListView() {
        ExpandableListView listView = (ExpandableListView) view.findViewById(R.id.actions_list);
        // Removes the default expand arrow, since the groups stay open and act only as headers.
        listView.setGroupIndicator(null);
        // A new adapter with a freshly built store each time, so labels come from the current
        // resources.
        listView.setAdapter(new ProfileListAdapter(this.inflater, getStore()));

        // There are four groups, matching getStore. Each is opened once here, and the group click
        // listener below keeps it from collapsing.
        listView.expandGroup(0);
        listView.expandGroup(1);
        listView.expandGroup(2);
        listView.expandGroup(3);

        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Returning true consumes the click, so a group never collapses.
                return true;
            }
        });

        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Positions follow the order in getStore. Group 1 holds edit, comments and logout;
                // group 2 holds buy, bought and themes; group 3 holds settings. Group 0 is the info
                // row and has no action.
                switch (groupPosition) {
                    case 1: {
                        switch (childPosition) {
                            case 0 : {
                                onEditProfile();
                                break;
                            }
                            case 1 : {
                                onComments();
                                break;
                            }
                            case 2 : {
                                onLogout();
                                break;
                            }
                        }
                        break;
                    }
                    case 2 : {
                        switch (childPosition) {
                            case 0 : {
                                onBuyRights();
                                break;
                            }
                            case 1 : {
                                onBoughts();
                                break;
                            }
                            case 2 : {
                                startActivity(new Intent(getActivity(), ThemesPickerActivity.class));
                                break;
                            }
                        }
                        break;
                    }
                    case 3 : {
                        if (childPosition == 0) {
                           onSettings();
                        }
                        break;
                    }
                }
                // The click counts as handled for every position, including the info row, which
                // has no action.
                return true;
            }
        });

    }

    private void onLogout() {
        // Confirmation dialog: only the positive button calls the logout service, and cancelling
        // just dismisses it.
        new AlertDialog.Builder(getActivity())
                .setCancelable(true)
                .setTitle(R.string.notification)
                .setMessage(R.string.log_out_confirmation)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        ClientAPI.getUserService().logout(getActivity(), new ServiceCallback<com.ixleria.ldms.android.api.model.Void>() {
                            @Override
                            public void onResponse(com.ixleria.ldms.android.api.model.Void response, Meta meta) {
                                // On success the local user state is cleared through App, and the
                                // host activity is restarted with its own intent, so every page is
                                // rebuilt as logged out.
                                App.onLogout(getActivity().getApplication());
                                dialog.dismiss();
                                // The intent is read before finish so the same activity, with the
                                // same extras, starts again.
                                Intent intent = getActivity().getIntent();
                                getActivity().finish();
                                startActivity(intent);
                            }

                            @Override
                            public void onError(ServiceException e) {
                                // NOT_ACCEPTABLE gets the same local cleanup and restart as a
                                // success. Other errors go to the callback's default handling.
                                if (e.getCode() == ServiceErrorCode.NOT_ACCEPTABLE) {
                                    App.onLogout(getActivity().getApplication());
                                    dialog.dismiss();
                                    Intent intent = getActivity().getIntent();
                                    getActivity().finish();
                                    startActivity(intent);
                                } else {
                                    super.onError(e);
                                }
                            }
                        });

                    }
                })
                .create().show();
    }

    private void onSettings() {
        // Request code 0 is the one onActivityResult checks for the recreate flag.
        startActivityForResult(new Intent(getActivity(), SettingsActivity.class), 0);
    }

    private void onComments() {

        // MANUAL loading with the profile page as listener lets that page's overlay show during
        // the request.
        ClientAPI.getCommentService().getMyComments(getActivity(), ScreenLocker.LoadingType.MANUAL, getLoadingListener(), new ServiceCallback<List<Comment>>() {
            @Override
            public void onResponse(List<Comment> myComments, Meta meta) {
                // Each returned comment gets the current user attached before the whole list goes
                // to MyCommentsActivity as one Serializable extra.
                for (Comment comment : myComments) {
                    comment.setUser(App.USER);
                }
                Intent intent = new Intent(getActivity(), MyCommentsActivity.class);
                intent.putExtra("comments", (Serializable) myComments);
                startActivity(intent);
            }

            @Override
            public void onError(ServiceException e) {
                // On FORBIDDEN the user is asked to log in, logged out locally through App, and
                // the host activity is recreated so the tab shows the logged-out layout.
                if (e.getCode() == ServiceErrorCode.FORBIDDEN) {
                    new CustomToast(getActivity(), getResources().getString(R.string.please_login));
                    App.onLogout(getActivity().getApplication());
                    getActivity().recreate();
                } else {
                    super.onError(e);
                }
            }
        });
    }

    // The profile page of the main view pager shows the loading overlay
    private LoadingListener getLoadingListener() {
        // The host must be MainActivity and its PROFILE page a LoadingListener, or the casts fail.
        return (LoadingListener) ((MainActivity) getActivity()).getViewPagerAdapter().getRegisteredFragment(ViewPagerStatefulAdapter.PROFILE);
    }

    private void onBoughts() {
        ClientAPI.getUserService().getBoughtServices(getActivity(), ScreenLocker.LoadingType.MANUAL, getLoadingListener(), new ServiceCallback<List<BoughtService>>() {
            @Override
            public void onResponse(List<BoughtService> services, Meta meta) {
                Intent intent = new Intent(getActivity(), BoughtServicesActivity.class);
                intent.putExtra("services", (Serializable) services);
                startActivity(intent);
            }

            @Override
            public void onError(ServiceException e) {
                // A null exception or null code gets a generic error toast. FORBIDDEN or
                // UNAUTHORIZED only sets App.USER to null, shows a login toast and recreates the
                // activity. Any other code goes to the default handling.
                if (e != null && e.getCode() != null) {
                    if (e.getCode() == ServiceErrorCode.FORBIDDEN || e.getCode() == ServiceErrorCode.UNAUTHORIZED) {
                        App.USER = null;
                        new CustomToast(getActivity(), -1, R.string.please_login);
                        getActivity().recreate();
                    } else {
                        super.onError(e);
                    }
                } else {
                    new CustomToast(getActivity(), -1, R.string.unknown_error);
                }
            }
        });
    }

    private void onBuyRights() {

        // The metadata is fetched once and kept in the field for later buy clicks.
        if (metaData == null) {
            metaData = ClientAPI.getHomeService().getMetaData();
        }
        new BuyingDialog(getActivity(), getServiceTypes(), null);
    }

    /**
     * Copies the metadata's service types in order, leaving out the one keyed ONE_DOC. For
     * example, keys A, ONE_DOC, B give A, B. It needs metaData set, which onBuyRights does first.
     */
    private List<ServiceType> getServiceTypes() {
        List<ServiceType> serviceTypes = new ArrayList<>();
        for (ServiceType serviceType : metaData.getServiceTypes()) {
            if (!serviceType.getKey().equals("ONE_DOC")) {
                serviceTypes.add(serviceType);
            }
        }

        return serviceTypes;
    }

    private void onEditProfile() {
        startActivity(new Intent(getActivity(), UserFormActivity.class));
    }

    /**
     * Builds the four groups in the order the click listener and INFO_GROUP_POSITION expect: info
     * with one placeholder action, user with three rows, service with three and configuration with
     * one.
     */
    private List<ProfileActionGroup> getStore() {
        List<ProfileActionGroup> store = new ArrayList<>();
        List<ProfileAction> infoGroupActions = new ArrayList<>();
        List<ProfileAction> userGroupActions = new ArrayList<>();
        List<ProfileAction> serviceGroupActions = new ArrayList<>();
        List<ProfileAction> configureGroupActions = new ArrayList<>();


        // The zero ids are never resolved, because the info group's child goes through
        // getInfoChildView, which ignores the action.
        infoGroupActions.add(new ProfileAction(0, 0, 0));
        userGroupActions.add(new ProfileAction(R.string.edit_profile, R.drawable.edit_black, R.drawable.expand));
        userGroupActions.add(new ProfileAction(R.string.comments, R.drawable.my_comments_black, R.drawable.expand));
        userGroupActions.add(new ProfileAction(R.string.logout, R.drawable.sign_out_black, R.drawable.expand));

        serviceGroupActions.add(new ProfileAction(R.string.buy, R.drawable.buy_black, R.drawable.expand));
        serviceGroupActions.add(new ProfileAction(R.string.boughts, R.drawable.list_black, R.drawable.expand));
        serviceGroupActions.add(new ProfileAction(R.string.thematic_subscription, R.drawable.list_black, R.drawable.expand));

        configureGroupActions.add(new ProfileAction(R.string.settings, R.drawable.setting_black, R.drawable.expand));

        store.add(new ProfileActionGroup(INFO_GROUP, infoGroupActions));
        store.add(new ProfileActionGroup(getResources().getString(R.string.user), userGroupActions));
        store.add(new ProfileActionGroup(getResources().getString(R.string.service), serviceGroupActions));
        store.add(new ProfileActionGroup(getResources().getString(R.string.configuration), configureGroupActions));
        return store;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a SettingsActivity result (request code 0) whose data has recreate_parent set to
        // true restarts the host activity with its own intent.
        if (requestCode == 0 && data != null) {
            if (data.getBooleanExtra("recreate_parent", false)) {
                Intent intent = getActivity().getIntent();
                getActivity().finish();
                startActivity(intent);
            }
        }
    }

    /**
     * One row: a string resource for the label and drawable resources for the left and right
     * icons.
     */
    private class ProfileAction {
        int resource;
        int drawableLeft;
        int drawableRight;

        public ProfileAction(int resource, int drawableLeft, int drawableRight) {
            this.drawableLeft = drawableLeft;
            this.drawableRight = drawableRight;
            this.resource = resource;
        }

    }

    /**
     * Empty tag type that marks a recycled view as the info group's header, so getInfoGroupView
     * can recognise and reuse it.
     */
    private class ProfileInfoGroupHolder {
    }

    private class ProfileActionGroupHolder {
        TextView groupName;
        View topView;
    }

    /**
     * Child views of the info row, looked up once per inflated view and reused on recycling.
     */
    private class ProfileInfoHolder {
        NetworkImageView avatarView;
        TextView nameView;
        TextView interestView;
        TextView extraInfoView;
    }

    private class ProfileActionHolder {
        Button button;
    }

    /**
     * A header name plus its ordered actions. An action's index in the list is the child position
     * the click listener switches on.
     */
    private class ProfileActionGroup {
        private List<ProfileAction> actions;
        private String groupName;

        public ProfileActionGroup(String groupName, List<ProfileAction> actions) {
            setGroupName(groupName);
            setActions(actions);
        }

        public List<ProfileAction> getActions() {
            return actions;
        }

        public void setActions(List<ProfileAction> actions) {
            this.actions = actions;
        }

        public String getGroupName() {
            return groupName;
        }

        public void setGroupName(String groupName) {
            this.groupName = groupName;
        }
    }

    /**
     * Serves the store to the list view. Group 0 gets an empty header and the user-info child, and
     * every other group gets a named header and one button row per action.
     */
    private class ProfileListAdapter extends BaseExpandableListAdapter {
        private LayoutInflater inflater;
        private List<ProfileActionGroup> store;

        public ProfileListAdapter(LayoutInflater inflater, List<ProfileActionGroup> store) {
            this.inflater = inflater;
            this.store = store;
        }

        @Override
        public int getGroupCount() {
            return store.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return store.get(groupPosition).getActions().size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return store.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return store.get(groupPosition).getActions().get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Every id is 0 and hasStableIds returns false, so the list view is told not to rely
            // on ids.
            return 0;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // Group 0 draws an empty view instead of a header, so the info row appears without a
            // title.
            if (groupPosition == INFO_GROUP_POSITION) {
                return getInfoGroupView(convertView, parent);
            }

            ProfileActionGroupHolder holder;

            // Recycled views can come from the info group, so the tag type is checked before
            // reuse, and a mismatching view is replaced by a fresh inflate.
            if (convertView == null || !(convertView.getTag() instanceof ProfileActionGroupHolder)) {

                convertView = inflater.inflate(R.layout.profile_action_group_item, parent, false);

                holder = new ProfileActionGroupHolder();
                holder.groupName = (TextView) convertView.findViewById(R.id.group_name);
                holder.topView = convertView.findViewById(R.id.top_view);
                convertView.setTag(holder);
            } else {
                holder = (ProfileActionGroupHolder) convertView.getTag();
            }
            ProfileActionGroup group = (ProfileActionGroup) getGroup(groupPosition);
            holder.groupName.setText(group.getGroupName());

            return convertView;
        }

        private View getInfoGroupView(View convertView, ViewGroup parent) {
            if (convertView == null || !(convertView.getTag() instanceof ProfileInfoGroupHolder)) {
                convertView = inflater.inflate(R.layout.empty_view, parent, false);
                convertView.setTag(new ProfileInfoGroupHolder());
            }
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            if (groupPosition == INFO_GROUP_POSITION) {
                return getInfoChildView(convertView, parent);
            }
            ProfileActionHolder holder;
            // The same tag check keeps an info-row view from being reused as an action row.
            if (convertView == null || !(convertView.getTag() instanceof ProfileActionHolder)) {
                convertView = inflater.inflate(R.layout.profile_actions_item, parent, false);
                holder = new ProfileActionHolder();
                holder.button = (Button) convertView.findViewById(R.id.action);
                convertView.setTag(holder);
            } else {
                holder = (ProfileActionHolder) convertView.getTag();
            }

            ProfileAction profileAction = ((ProfileActionGroup) getGroup(groupPosition)).getActions().get(childPosition);
            holder.button.setText(getResources().getString(profileAction.resource));
            // The first row rounds its top corners and the last row its bottom ones, 5dp each,
            // which is 10px at density 2.0. A group with a single row rounds all four corners.
            float firstTopRadius = (childPosition == 0) ? pxFromDp(5) : 0;
            float lastBottomRadius = (isLastChild) ? pxFromDp(5) : 0;

            // The button background, or its current state, must be a GradientDrawable, or this
            // cast fails. It is mutated first, so the radii stay with this row's button.
            GradientDrawable drawable = ((GradientDrawable) holder.button.getBackground().mutate().getCurrent());
            // setCornerRadii takes x,y pairs for top-left, top-right, bottom-right and
            // bottom-left, so the first four values set the top corners and the last four the
            // bottom ones.
            drawable.setCornerRadii(new float[] {firstTopRadius, firstTopRadius, firstTopRadius, firstTopRadius, lastBottomRadius, lastBottomRadius, lastBottomRadius, lastBottomRadius});

            // Both icons are drawn at their intrinsic size. The left one comes from the action,
            // and in getStore the right one is the expand drawable for every row.
            holder.button.setCompoundDrawablesWithIntrinsicBounds(
                    getResources().getDrawable(profileAction.drawableLeft), null, getResources().getDrawable(profileAction.drawableRight), null);

            return convertView;
        }

        private View getInfoChildView(View convertView, ViewGroup parent) {
            ProfileInfoHolder holder;
            if (convertView == null || !(convertView.getTag() instanceof ProfileInfoHolder)) {
                convertView = inflater.inflate(R.layout.profile_info, parent, false);
                holder = new ProfileInfoHolder();
                holder.avatarView = (NetworkImageView) convertView.findViewById(R.id.avatar_view);
                holder.nameView = (TextView) convertView.findViewById(R.id.name_view);
                holder.interestView = (TextView) convertView.findViewById(R.id.interest_view);
                holder.extraInfoView = (TextView) convertView.findViewById(R.id.extra_info_view);
                convertView.setTag(holder);
            } else {
                holder = (ProfileInfoHolder) convertView.getTag();
            }

            // The default image shows while loading and when no URL is set, and a URL is set only
            // when the user has an avatar.
            holder.avatarView.setDefaultImageResId(R.drawable.profile_photo);
            if (App.USER.getAvatar() != null) {
                holder.avatarView.setImageUrl(App.USER.getAvatar().getValue(), RequestQueue.getInstance(getActivity()).getImageLoader());
            }

            holder.nameView.setText(App.USER.getFullName());
            holder.extraInfoView.setText(App.USER.getMail());

            // Shows the display value of the interest whose key equals the user's interest key. If
            // none matches, the view keeps whatever text it had.
            for (ItemValue interest : ClientAPI.getHomeService().getMetaData().getInterests()) {
                if (interest.getKey().equals(App.USER.getInterest())) {
                    holder.interestView.setText(interest.getValue());
                    break;
                }
            }

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Every row is selectable so that the child click listener receives its clicks.
            return true;
        }

        /**
         * Converts dp to pixels with the display density, so 5dp at density 3.0 gives 15px.
         */
        private float pxFromDp(final float dp) {
            return dp * getActivity().getResources().getDisplayMetrics().density;
        }

    }
}
