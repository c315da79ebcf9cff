// Stand-in for the LikeButton library (com.like), written from the app's callers.
package com.like;

public interface OnLikeListener {
    void liked(LikeButton likeButton);

    void unLiked(LikeButton likeButton);
}
