// Plain stand-in for the Google Maps SDK (which needs Google Play services), not the real library.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** A fragment with a plain empty view; it hands its one content object to callbacks once the view exists. */
abstract class StandInFragment<T> extends Fragment {
	private T content;
	private final List<Consumer<T>> pending = new ArrayList<>();

	abstract T create();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new FrameLayout(inflater.getContext());
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		List<Consumer<T>> ready = new ArrayList<>(pending);
		pending.clear();
		for (Consumer<T> callback : ready) callback.accept(content());
	}

	/**
	 * Runs the callback now once the fragment is resumed (a test asking for the content); before that, like the real
	 * library, after the caller's current step (posted on the main looper), or as soon as the view is made.
	 */
	void whenReady(Consumer<T> callback) {
		if (getView() != null && isResumed()) callback.accept(content());
		else if (getView() != null) new Handler(Looper.getMainLooper()).post(() -> callback.accept(content()));
		else pending.add(callback);
	}

	private T content() {
		if (content == null) content = create();
		return content;
	}
}
