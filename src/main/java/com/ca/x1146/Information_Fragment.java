package com.ca.x1146;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.fragment.app.Fragment;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link Information_Fragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link Information_Fragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class Information_Fragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";



    private String mParam1;
    private String mParam2;

    private static Information_Fragment instance = null;
    private static String URL = "https://www.vendor.example/android/privacy_policy.html";


    private OnFragmentInteractionListener mListener;

    public Information_Fragment() {
        // Required empty public constructor
    }

    /**
     * Lazily initialized singleton, not thread safe.
     */
    public static Information_Fragment getInstance() {
        if (instance == null) {
            instance = new Information_Fragment();
        }
        return instance;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment Information_Fragment.
     */
    public static Information_Fragment newInstance(String param1, String param2) {
        Information_Fragment fragment = new Information_Fragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment is built through the constructor or getInstance.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * Callers must be on API 21 or higher before this view is created.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_information_, container, false);

        // Hides the host activity's bottom bar. Within this fragment it is shown again only by
        // mHomeButton.
        Gen_HideBottomnbar();


        Gen_SetActionbarTitle("Information", null, v);
        Gen_SetActionbarFirstIcon(v);

        // If the package lookup fails, the title stays empty.
        String versionName = "";

        try {
            versionName = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionName;
            // With versionName "2.0" this gives the info_version string, then " : 2.0" and a
            // newline.
            versionName = getString(R.string.info_version) + " : " + versionName + "\n";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }



        ((TextView) v.findViewById(R.id.title)).setText(versionName);

        v.findViewById(R.id.link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
                startActivity(mIntent);
            }
        });
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any host activity must implement OnFragmentInteractionListener, otherwise attaching
        // throws.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String uri);
    }

    public void Gen_SetActionbarFirstIcon(View v) {
        //Show Icon
        v.findViewById(R.id.btn_first).setVisibility(View.VISIBLE);
        ((ImageView) v.findViewById(R.id.btn_first)).setImageResource(R.drawable.home_blanc);
        //set OnclickListener
        v.findViewById(R.id.btn_first).setOnClickListener(mHomeButton);


    }

    /**
     * popBackStack is asynchronous, so getActivity() inside Gen_ShowBottomnbar still refers to the
     * attached activity. Afterwards the static fragment_attached flag is cleared for
     * GeneralActivity.
     */
    public View.OnClickListener mHomeButton = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Log.e("destroying view", "onClick: ondestroying");
            getFragmentManager().popBackStack();
            Gen_ShowBottomnbar();
            GeneralActivity.fragment_attached = false;

        }
    };

    public void Gen_SetActionbarTitle(String title, View.OnClickListener clickListener, View v) {
        v.findViewById(R.id.txtActionTitle).setVisibility(View.VISIBLE);
        // Uses the configuration locale, so locale-specific case rules apply when upper-casing the
        // title.
        Configuration conf = getContext().getResources().getConfiguration();
        ((TextView) v.findViewById(R.id.txtActionTitle)).setText(title.toUpperCase(conf.locale));
        ((TextView) v.findViewById(R.id.txtActionTitle)).setTextColor(getResources().getColor(R.color.text_header));
        // A null listener leaves the title with no click handling.
        v.findViewById(R.id.txtActionTitle).setOnClickListener(clickListener);

    }

    /**
     * Valid only while attached. The host layout must contain layoutBottombar.
     */
    public void Gen_ShowBottomnbar() {
        getActivity().findViewById(R.id.layoutBottombar).setVisibility(View.VISIBLE);
    }

    public void Gen_HideBottomnbar() {
        getActivity().findViewById(R.id.layoutBottombar).setVisibility(View.GONE);
    }


}
