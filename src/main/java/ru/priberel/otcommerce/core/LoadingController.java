/*
 * Controls the overlays in activity_main (the preloader and the error dialog) and swaps page
 * content into the global container. The constructor registers the instance as AppState's loader,
 * so getLoader returns null until one is built. Every lookup goes through the activity stored in
 * AppState.
 */
package ru.priberel.otcommerce.core;

import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.priberel.otcommerce.MainActivity;
import ru.nonamedev.otcommerce.R;

public class LoadingController {

    private AppState appState;

    public LoadingController(AppState appState) {
        this.appState = appState;
        this.appState.setLoader(this);
    }

    public void showPreLoader() {
        RelativeLayout preloader = (RelativeLayout) this.appState.getActivity().findViewById(R.id.preLoader);
        preloader.setVisibility(View.VISIBLE);
    }

    public void showView(View v, ViewGroup.LayoutParams params) {
        // A null params argument means the view fills the container in both directions.
        if(params == null) params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Re-inflating replaces the whole view tree. Views added by earlier calls are dropped, and
        // the preloader and error dialog return to their layout defaults.
        this.appState.getActivity().setContentView(R.layout.activity_main);
        RelativeLayout global = (RelativeLayout) this.appState.getActivity().findViewById(R.id.global);
        global.addView(v, params);
        LayoutHelper.applyTo(appState.getContext(), global);
    }

    public void showError(String errText) {
        RelativeLayout error = (RelativeLayout) this.appState.getActivity().findViewById(R.id.errorDialog);
        error.setVisibility(View.VISIBLE);
        TextView errMessage = (TextView) this.appState.getActivity().findViewById(R.id.errorMessage);
        errMessage.setText(errText);
        RelativeLayout preloader = (RelativeLayout) this.appState.getActivity().findViewById(R.id.preLoader);
        preloader.setVisibility(View.GONE);
        // Each call starts its own timer, and earlier timers keep running. An error at 0 s
        // followed by another at 8 s has its dialog hidden at 10 s by the first timer.
        new CountDownTimer(MainActivity.errorDisplayMs, 1000) {
            @Override
            public void onFinish() {
                // Looked up again at finish time, because showView may have re-inflated the layout
                // in the meantime; the earlier reference would then be detached.
                RelativeLayout error = (RelativeLayout) appState.getActivity().findViewById(R.id.errorDialog);
                error.setVisibility(View.GONE);
            }
            @Override
            public void onTick(long millisUntilFinished) { }
        }.start();
    }

    public void hidePreLoader() {
        RelativeLayout preloader = (RelativeLayout) this.appState.getActivity().findViewById(R.id.preLoader);
        preloader.setVisibility(View.GONE);
    }
}
