package com.velraria.bepatient.bepatientdevice;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velraria.bepatient.bepatientdevice.ui.ActivityWelcome;

/**
 * Handles text popup messages
 */
public class FragmentPopup extends Fragment {
    /**
     * TextView that contains the text message
     */
    TextView textViewMessage;
    /**
     * Button to press to remove pop up
     */
    Button buttonOK;

    /**
     * Requires an inflated view; run this only after onCreateView, otherwise textViewMessage is
     * still null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_popup, container, false);

        textViewMessage = root.findViewById(R.id.textViewPopupMessage);

        buttonOK = root.findViewById(R.id.buttonPopup);
        // The cast assumes the host activity is ActivityWelcome; any other host throws
        // ClassCastException on the first click.
        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ActivityWelcome) getActivity()).HidePopup();
            }
        });

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Puts the text message in the TextView
     *
     * @param message to show as text
     */
    public void setTextViewMessage(String message) {
        // Only valid after onCreateView has assigned textViewMessage; called earlier it throws
        // NullPointerException.
        textViewMessage.setText(message);
    }

}
