// Stand-in for the LikeButton library (com.like), written from the app's callers: a heart and a word that
// toggle between liked and not liked on tap and tell the OnLikeListener.
package com.like;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

public class LikeButton extends TextView {
    private boolean liked;
    private OnLikeListener listener;

    public LikeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setOnClickListener(v -> {
            setLiked(!liked);
            if (listener != null) {
                if (liked) {
                    listener.liked(this);
                } else {
                    listener.unLiked(this);
                }
            }
        });
        setLiked(false);
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
        setText(liked ? "\u2665 Liked" : "\u2661 Like");
        setTextColor(liked ? Color.rgb(0xD3, 0x2F, 0x2F) : Color.DKGRAY);
    }

    public void setOnLikeListener(OnLikeListener listener) {
        this.listener = listener;
    }
}
