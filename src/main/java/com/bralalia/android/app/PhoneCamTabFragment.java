/*
 * Shows a tab whose image and caption both open the phone camera capture activity. Before
 * launching, startPhoneCam checks the Android version: below API 18 it only shows a toast. From
 * API 23 on, it needs the runtime CAMERA permission and requests it when missing.
 */
package com.bralalia.android.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bralalia.android.app.phonecam.ContinuousCaptureActivity;

/**
 * Tab that launches the PhoneCam
 */
public class PhoneCamTabFragment extends Fragment {

    private static final String TAG = "PhoneCamTabFragment";

    public static PhoneCamTabFragment newInstance() {
        PhoneCamTabFragment fragment = new PhoneCamTabFragment();
        return fragment;
    }

    public PhoneCamTabFragment() {

        Log.d(TAG, "Creating PhoneCamTabFragment");
    }

    /**
     * Only delegates to the superclass.
     */
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_phone_cam_tab, container, false);

        // The image and the text are both tap targets with the same action.
        ImageView imgEnterPhoneCam = (ImageView)rootView.findViewById(R.id.img_enter_phone_cam);
        imgEnterPhoneCam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startPhoneCam();
            }
        });

        TextView tvEnterPhoneCam = (TextView)rootView.findViewById(R.id.tv_enter_camera);
        tvEnterPhoneCam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startPhoneCam();
            }
        });

        return rootView;
    }

    public void startPhoneCam() {
        // Below JELLY_BEAN_MR2 the capture activity is not started, and a toast explains the
        // minimum SDK.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            boolean hasPermission = true;
            // Before API 23 camera access is granted at install time, so hasPermission stays true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int permission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
                hasPermission = (permission == PackageManager.PERMISSION_GRANTED);
                if (!hasPermission) {
                    // Uses request code 1. This call does not launch the camera, so the user has
                    // to tap again after granting the permission.
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 1);
                }
            }
            if (hasPermission) {
                Context ctx = getActivity();
                Intent captureIntent = new Intent(ctx, ContinuousCaptureActivity.class);
                ctx.startActivity(captureIntent);
            }
        } else {
            Toast.makeText(getActivity(), R.string.toast_phone_cam_minimum_sdk, Toast.LENGTH_SHORT).show();
        }
    }
}
