/*
 * Builds the account drawer list as eight fixed sections on top of MikuAdapter: profile,
 * my-devices header, my devices, add device, shared header, shared devices, footer and navigation.
 * The constructor fills every section with placeholder rows. takeUser, takeDevices and
 * showReferrals later replace whole sections by index and redraw the list. layout maps each row to
 * a layout id by its section, and in the profile and device sections by whether the row is still
 * the placeholder. viewHolder turns that id into a holder and passes the shared delegate to the
 * interactive rows.
 */
package com.taldalio.mikucare.ui.adapters;

import android.view.View;

import com.taldalio.mikucare.R;
import com.taldalio.mikucare.models.Device;
import com.taldalio.mikucare.models.User;
import com.taldalio.mikucare.ui.adapters.data.AccountDrawerData;
import com.taldalio.mikucare.ui.viewholders.AccountDrawerNavViewHolder;
import com.taldalio.mikucare.ui.viewholders.AddDeviceViewHolder;
import com.taldalio.mikucare.ui.viewholders.DeviceHeaderViewHolder;
import com.taldalio.mikucare.ui.viewholders.DeviceViewHolder;
import com.taldalio.mikucare.ui.viewholders.EmptyViewHolder;
import com.taldalio.mikucare.ui.viewholders.MikuViewHolder;
import com.taldalio.mikucare.ui.viewholders.UserViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AccountDrawerAdapter extends MikuAdapter {

    /**
     * Section constants double as indices into MikuAdapter's section list, so they must stay
     * contiguous from 0 and match the order in which the constructor inserts the sections.
     */
    private static final int SECTION_PROFILE = 0;

    private static final int SECTION_MY_DEVICES_HEADER = 1;
    private static final int SECTION_MY_DEVICES = 2;

    private static final int SECTION_ADD_DEVICE = 3;

    private static final int SECTION_SHARED_DEVICES_HEADER = 4;
    private static final int SECTION_SHARED_DEVICES = 5;
    private static final int SECTION_SHARED_DEVICES_FOOTER = 6;

    private static final int SECTION_NAV = 7;

    /**
     * Kept as a field so takeDevices can put this same header row back after hiding it with an
     * empty list.
     */
    private final List<Object> sharedDevicesHeaderSection = new ArrayList<>();
    /**
     * Placeholder row, compared by identity in layout, so a section shows an empty view until real
     * data replaces it.
     */
    private final Object dummyObject = true;
    private final Delegate delegate;

    public AccountDrawerAdapter(Delegate delegate) {
        this.delegate = delegate;

        // Sections are inserted in ascending order, so each add lands at the index named by its
        // constant; inserting out of order would shift the sections already added.
        List<Object> data = new ArrayList<>();
        data.add(dummyObject);
        insertSection(SECTION_PROFILE, data);

        data = new ArrayList<>();
        data.add("My Devices");
        insertSection(SECTION_MY_DEVICES_HEADER, data);

        data = new ArrayList<>();
        data.add(dummyObject);
        insertSection(SECTION_MY_DEVICES, data);

        data = new ArrayList<>();
        data.add(dummyObject);
        insertSection(SECTION_ADD_DEVICE, data);

        sharedDevicesHeaderSection.add("Shared with Me");;
        insertSection(SECTION_SHARED_DEVICES_HEADER, sharedDevicesHeaderSection);

        data = new ArrayList<>();
        data.add(dummyObject);
        insertSection(SECTION_SHARED_DEVICES, data);

        data = new ArrayList<>();
        // The footer reuses the header layout with an empty string, and unlike the shared header
        // it is never removed.
        data.add("");
        insertSection(SECTION_SHARED_DEVICES_FOOTER, data);

        data = new ArrayList<>();
        data.add(new AccountDrawerData(
                R.drawable.ic_account_help,
                "Help Center",
                true,
                1,
                false)
        );
        data.add(new AccountDrawerData(
                R.drawable.ic_account_logout,
                "Log out",
                false,
                2,
                false));
        insertSection(SECTION_NAV, data);

        notifyDataSetChanged();
    }

    /**
     * Replaces the whole navigation section, so Help Center and Log out must be added again each
     * time; with showEarnRewards true the section has three rows, otherwise the same two rows the
     * constructor set.
     */
    public void showReferrals(boolean showEarnRewards) {
        List<Object> data = new ArrayList<>();
        if (showEarnRewards) {
            data.add(new AccountDrawerData(
                    R.drawable.account_referral,
                    "Earn Rewards",
                    false,
                    0,
                    true));
        }
        data.add(new AccountDrawerData(
                R.drawable.ic_account_help,
                "Help Center",
                true,
                1,
                false));
        data.add(new AccountDrawerData(
                R.drawable.ic_account_logout,
                "Log out",
                false,
                2,
                false));
        setSection(SECTION_NAV, data);

        notifyDataSetChanged();
    }

    @Override
    protected int layout(int position) {
        // Example: before any data arrives each section holds one row, so position 2 falls in
        // SECTION_MY_DEVICES and, being the placeholder, gets the empty layout.
        switch (getSectionIndex(position)) {

            case SECTION_PROFILE: {
                Object object = objectFromPosition(position);
                if (object == dummyObject)
                    return R.layout.viewholder_empty;
                else
                    return R.layout.viewholder_user;
            }

            case SECTION_MY_DEVICES_HEADER:
            case SECTION_SHARED_DEVICES_HEADER:
            case SECTION_SHARED_DEVICES_FOOTER:
                return R.layout.viewholder_device_header;

            case SECTION_MY_DEVICES: {
                Object object = objectFromPosition(position);
                if (object == dummyObject)
                    return R.layout.viewholder_empty;
                else
                    return R.layout.viewholder_device;
            }

            case SECTION_SHARED_DEVICES: {
                Object object = objectFromPosition(position);
                if (object == dummyObject)
                    return R.layout.viewholder_empty;
                else
                    return R.layout.viewholder_device;
            }

            case SECTION_ADD_DEVICE:
                return R.layout.viewholder_add_device;

            case SECTION_NAV:
                return R.layout.viewholder_account_drawer_nav;

            // Unknown section indices fall through to the empty layout below.
            default:break;
        }

        return R.layout.viewholder_empty;
    }


    @Override
    protected MikuViewHolder viewHolder(int layout, View view) {
        // viewholder_empty matches no case and reaches the EmptyViewHolder below; header rows get
        // no delegate.
        switch (layout) {

            case R.layout.viewholder_user:
                return new UserViewHolder(view, delegate);

            case R.layout.viewholder_add_device:
                return new AddDeviceViewHolder(view, delegate);


            case R.layout.viewholder_device:
                return new DeviceViewHolder(view, delegate);

            case R.layout.viewholder_device_header:
                return new DeviceHeaderViewHolder(view);


            case R.layout.viewholder_account_drawer_nav:
                return new AccountDrawerNavViewHolder(view, delegate);

            default:
        }

        return new EmptyViewHolder(view);
    }

    /**
     * Swaps the profile placeholder for the user, so layout now gives that row the user view.
     */
    public void takeUser(User user) {
        List<Object> data = new ArrayList<>();
        data.add(user);

        setSection(SECTION_PROFILE, data);
        notifyDataSetChanged();
    }

    /**
     * Splits devices by isPrimaryUser. An empty input leaves both device sections with zero rows
     * and drops the constructor's placeholders. Example: two primary devices and none shared give
     * two device rows and hide the shared header, while the footer stays.
     */
    public void takeDevices(List<Device> devices) {
        List<Device> primary = new ArrayList<>();
        List<Device> shared = new ArrayList<>();

        for (Device device: devices) {
            if (device.isPrimaryUser())
                primary.add(device);
            else
                shared.add(device);
        }

        setSection(SECTION_MY_DEVICES, primary);

        if (shared.isEmpty())
            setSection(SECTION_SHARED_DEVICES_HEADER, Collections.emptyList());
        else
            setSection(SECTION_SHARED_DEVICES_HEADER, sharedDevicesHeaderSection);

        setSection(SECTION_SHARED_DEVICES, shared);

        notifyDataSetChanged();
    }


    /**
     * One object answers callbacks from every interactive row type the drawer creates.
     */
    public interface Delegate extends
            UserViewHolder.Delegate,
            AccountDrawerNavViewHolder.Delegate,
            DeviceViewHolder.Delegate,
            AddDeviceViewHolder.Delegate
{}
}
