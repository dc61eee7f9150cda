// Stand-in for StfalconImageViewer (a full-screen image gallery), which no registry here serves.
// A plain full-screen Dialog: one image at a time, loaded by the caller's loader, the overlay view
// on top, and a horizontal swipe to go to the next or previous image.
package com.stfalcon.imageviewer;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import androidx.annotation.NonNull;
import java.util.ArrayList;
import java.util.List;

public final class StfalconImageViewer<T> {

    /** Puts an image into the viewer's ImageView. */
    public interface ImageLoader<T> {
        void loadImage(ImageView imageView, T image);
    }

    /** Told the new position when the viewer moves to another image. */
    public interface OnImageChangeListener {
        void onImageChange(int position);
    }

    public static final class Builder<T> {
        private final Context context;
        private final List<T> images;
        private final ImageLoader<T> loader;
        private int startPosition;
        private OnImageChangeListener imageChangeListener;
        private View overlayView;

        public Builder(Context context, List<T> images, ImageLoader<T> loader) {
            this.context = context;
            this.images = images;
            this.loader = loader;
        }

        public Builder<T> withStartPosition(int position) {
            this.startPosition = position;
            return this;
        }

        public Builder<T> withImageChangeListener(OnImageChangeListener listener) {
            this.imageChangeListener = listener;
            return this;
        }

        public Builder<T> withOverlayView(View view) {
            this.overlayView = view;
            return this;
        }

        /** Opens the viewer on the start position. */
        public StfalconImageViewer<T> show() {
            StfalconImageViewer<T> viewer = new StfalconImageViewer<>(this);
            viewer.dialog.show();
            return viewer;
        }
    }

    private final List<T> images = new ArrayList<>();
    private final ImageLoader<T> loader;
    private final OnImageChangeListener imageChangeListener;
    private final ImageView imageView;
    private final Dialog dialog;
    private int position;

    private StfalconImageViewer(Builder<T> builder) {
        Context context = builder.context;
        images.addAll(builder.images);
        loader = builder.loader;
        imageChangeListener = builder.imageChangeListener;

        GestureDetector swipe = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, @NonNull MotionEvent e2, float velocityX, float velocityY) {
                if (e1 == null || Math.abs(velocityX) <= Math.abs(velocityY)) {
                    return false;
                }
                // A swipe to the left brings in the next image.
                moveTo(e2.getX() < e1.getX() ? position + 1 : position - 1);
                return true;
            }
        });
        FrameLayout root = new FrameLayout(context) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                // Swipes are seen before the overlay's buttons; taps still reach them.
                swipe.onTouchEvent(event);
                super.dispatchTouchEvent(event);
                return true;
            }
        };
        root.setBackgroundColor(Color.BLACK);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        root.addView(imageView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        View overlay = builder.overlayView;
        if (overlay != null) {
            if (overlay.getParent() instanceof ViewGroup) {
                ((ViewGroup) overlay.getParent()).removeView(overlay);
            }
            root.addView(overlay, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(root);

        position = clamp(builder.startPosition);
        showCurrent();
    }

    /** Closes the viewer. */
    public void close() {
        dialog.dismiss();
    }

    /** The position of the image shown. */
    public int currentPosition() {
        return position;
    }

    /**
     * Replaces the images and shows the current position again; past the new end, the last image.
     * The change listener is not told.
     */
    public void updateImages(List<T> newImages) {
        images.clear();
        images.addAll(newImages);
        position = clamp(position);
        showCurrent();
    }

    private void moveTo(int newPosition) {
        if (newPosition < 0 || newPosition >= images.size() || newPosition == position) {
            return;
        }
        position = newPosition;
        showCurrent();
        if (imageChangeListener != null) {
            imageChangeListener.onImageChange(position);
        }
    }

    private int clamp(int p) {
        return Math.max(0, Math.min(p, images.size() - 1));
    }

    private void showCurrent() {
        if (images.isEmpty()) {
            imageView.setImageDrawable(null);
        } else {
            loader.loadImage(imageView, images.get(position));
        }
    }
}
