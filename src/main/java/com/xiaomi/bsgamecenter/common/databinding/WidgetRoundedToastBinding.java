/*
 * Wraps the rounded-toast layout: a root FrameLayout holding a container FrameLayout and a message
 * TextView. inflate builds the layout and passes it to bind, which looks up both children by id
 * and throws NullPointerException naming the first one it cannot find.
 */
package com.xiaomi.bsgamecenter.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.xiaomi.bsgamecenter.common.R;

public final class WidgetRoundedToastBinding implements ViewBinding {

    @NonNull
    public final FrameLayout flContainer;

    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final TextView tvMessage;

    private WidgetRoundedToastBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout flContainer,
                                      @NonNull TextView tvMessage) {
        this.rootView = rootView;
        this.flContainer = flContainer;
        this.tvMessage = tvMessage;
    }

    @NonNull
    public static WidgetRoundedToastBinding bind(@NonNull View rootView) {
        // id is reassigned before each lookup so the exception message names the missing view;
        // flContainer is checked first, so if both are absent only it is reported.
        int id = R.id.flContainer;
        FrameLayout frameLayout = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
        if (frameLayout != null) {
            id = R.id.tvMessage;
            TextView textView = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (textView != null) {
                // Casting assumes the root view itself is a FrameLayout.
                return new WidgetRoundedToastBinding((FrameLayout) rootView, frameLayout, textView);
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

    @NonNull
    public static WidgetRoundedToastBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static WidgetRoundedToastBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                                    boolean attachToParent) {
        // Passing false means parent only supplies layout params; attaching happens separately,
        // and then parent must not be null.
        View view = inflater.inflate(R.layout.widget_rounded_toast, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return this.rootView;
    }
}
