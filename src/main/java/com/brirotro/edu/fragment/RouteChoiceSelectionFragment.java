/*
 * Offers pickup and drop cards, each opening the realtime bus map for the child named by the
 * userID argument. An isPickup argument other than -1 opens the map at once, with 1 meaning pickup
 * and anything else drop, and also marks that launch as fromPush. The argument is then reset to
 * -1, so later view creations show the choice screen. Bundle.getInt returns 0 for a missing
 * isPickup key, so without it the drop map opens automatically.
 */
package com.brirotro.edu.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brirotro.edu.activity.RealtimeBusMapActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.skipsschool.R;

public class RouteChoiceSelectionFragment extends BaseFragment implements View.OnClickListener {
    CardView pickupCard;
    CardView dropCard;

    private void openMap(boolean isPickup) {
        Intent intent = new Intent(getActivity(), RealtimeBusMapActivity.class);
        intent.putExtra("userID", getArguments().getString("userID"));
        intent.putExtra("isPickup", isPickup);
        // fromPush is added only while isPickup still holds its auto-open value, that is, before
        // onCreateView resets it.
        if (getArguments().getInt("isPickup") != -1) {
            intent.putExtra("fromPush", true);
        }
        startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        // Any view other than the pickup card, here the drop card, opens the drop map.
        openMap(view.getId() == R.id.cvPickup);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set toolbar title
        String title = getArguments().getString("childName");
        // A non-empty childName becomes a suffix, so a name X gives the title label followed by "
        // - X".
        title = TextUtils.isEmpty(title) ? "" : " - " + title;
        if (((SuperActivity) getActivity()).getSupportActionBar() != null) {
            ((SuperActivity) getActivity()).setToolbarTitle(getString(R.string.text_dashboard_label_transportation) + title);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_anandniketan_route_choice_selection, container, false);
        pickupCard = (CardView) v.findViewById(R.id.cvPickup);
        dropCard = (CardView) v.findViewById(R.id.cvDrop);

        pickupCard.setOnClickListener(this);
        dropCard.setOnClickListener(this);

        if (getArguments().getInt("isPickup") != -1) {
            openMap(getArguments().getInt("isPickup") == 1);
            // Resetting to -1 keeps later recreations of this view from opening the map again.
            getArguments().putInt("isPickup", -1);
        }
        return v;
    }
}
