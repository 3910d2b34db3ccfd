/*
 * Feeds a banner carousel with advertising items, shown either as an image or as a looping video.
 * Each holder has an image view and a player view, and binding shows one of them by the item's
 * type. Images load through ImageLoaderUtils; videos play in an ExoPlayer that the holder owns.
 * activeHolders tracks the holders so the host can pause every player when the app goes to the
 * background, resume only the one at the current position, and release them all at the end. A
 * holder's player is also released when that holder is recycled.
 */
package com.aldezo.selfpay.custom;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldezo.selfpay.R;
import com.aldezo.selfpay.db.entity.ApsAdvertising;
import com.aldezo.selfpay.http.JsonAPI;
import com.aldezo.selfpay.util.Constants;
import com.aldezo.selfpay.util.Logcat;
import com.aldezo.selfpay.util.image.ImageLoaderUtils;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.youth.banner.adapter.BannerAdapter;

import java.util.ArrayList;
import java.util.List;

public class MixedMediaBannerAdapter extends BannerAdapter<ApsAdvertising, MixedMediaBannerAdapter.BannerViewHolder> {

    /**
     * Holds every holder that was created or bound and not yet recycled. Pause, resume and release
     * walk this list, so recycled holders must be removed from it, and a recycled holder that is
     * bound again is added back.
     */
    private final List<BannerViewHolder> activeHolders = new ArrayList<>();
    /**
     * player stays null until a video item is bound. boundData is set only by video bindings and
     * cleared on recycle.
     */
    public static class BannerViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        PlayerView playerView;
        ExoPlayer player;
        ApsAdvertising boundData;

        public BannerViewHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.banner_image);
            playerView = view.findViewById(R.id.banner_player);
        }
    }

    /**
     * 如果想在 mDatas 中支持任意你自己想要的 model，请使用此构造方法
     *
     * @param mDatas 数据泛型
     */
    public MixedMediaBannerAdapter(List<ApsAdvertising> mDatas) {
        super(mDatas);
    }

    @Override
    public BannerViewHolder onCreateHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.banner_item, parent, false);

        BannerViewHolder holder = new BannerViewHolder(view);
        // Tracked from creation, so releaseAllPlayers can reach a holder even before it is first
        // bound.
        activeHolders.add(holder); // Add to activeHolders
        return holder;
    }

    @Override
    public void onBindView(BannerViewHolder holder, ApsAdvertising data, int position, int size) {
        // The contains check keeps the list free of duplicates: new holders are already in it, and
        // only recycled ones, removed in onViewRecycled, are added again here.
        if (!activeHolders.contains(holder)) {
            activeHolders.add(holder);
        }
        // Type 0 is an image and type 1 a video; any other value leaves the holder's views as the
        // previous binding set them.
        if (data.getType() == 0) { // Image
            holder.imageView.setVisibility(View.VISIBLE);
            holder.playerView.setVisibility(View.GONE);
            // A holder switching from video to image frees its player here, and a later video
            // binding builds a new one.
            if (holder.player != null) {
                holder.player.release();
                holder.player = null;
            }
            ImageLoaderUtils.loadImage(Constants.BANNER_PATH + data.getAdUrl(), holder.imageView);
        } else if (data.getType() == 1) { // Video (MP4)
            // resumeCurrentPlayer compares this item's id to decide which other players keep
            // playing.
            holder.boundData = data; // Set boundData here
            holder.imageView.setVisibility(View.GONE);
            holder.playerView.setVisibility(View.VISIBLE);

            // The player is created once per holder and reused for later video bindings until the
            // holder is recycled or released. Its error listener is added once, with the player.
            if (holder.player == null) {
                holder.player = new ExoPlayer.Builder(holder.itemView.getContext()).build();
                holder.playerView.setPlayer(holder.player);

                // Set up error listener
                holder.player.addListener(new Player.Listener() {
                    // On a playback error the holder falls back to its image view and logs the
                    // message. The player is not released, so it stays in the pause and resume
                    // passes.
                    @Override
                    public void onPlayerError(PlaybackException error) {
                        // Handle the error here
                        Logcat.sendLog("[adtest]", "ExoPlayer error: " + error.getMessage());

                        // Switch to an alternative view
                        holder.imageView.setVisibility(View.VISIBLE);
                        holder.playerView.setVisibility(View.GONE);

                        // Load a placeholder image
                        ImageLoaderUtils.loadImage("path/to/placeholder.jpg", holder.imageView);
                    }
                });
            }

            // Unlike images, the video URI puts JsonAPI.BASE_URL in front of BANNER_PATH and the
            // ad URL.
            MediaItem mediaItem = MediaItem.fromUri(JsonAPI.BASE_URL + Constants.BANNER_PATH + data.getAdUrl());
            holder.player.setMediaItem(mediaItem);
            // Repeating the single item makes the video loop for as long as it plays.
            holder.player.setRepeatMode(Player.REPEAT_MODE_ONE);
            // Playback starts as soon as the item is prepared, even on holders that are not
            // current; resumeCurrentPlayer pauses those later.
            holder.player.prepare();
            holder.player.play();
        }
    }

    @Override
    public void onViewRecycled(BannerViewHolder holder) {
        // Setting player to null makes the pause, resume and release loops skip this holder.
        if (holder.player != null) {
            holder.player.stop();
            holder.player.release();
            holder.player = null;
        }
        holder.boundData = null;
        // Without this removal, the pause and resume passes would keep walking holders that have
        // been recycled.
        activeHolders.remove(holder); // Remove from activeHolders
        super.onViewRecycled(holder);
    }

    // 应用退出到后台时暂停所有视频
    public void pauseAllPlayers() {
        // pause keeps each player prepared, so resumeCurrentPlayer can continue from the same
        // point.
        for (BannerViewHolder holder : activeHolders) {
            if (holder.player != null) {
                holder.player.pause();
            }
        }
    }
    // 切换回应用时继续播放当前可见的视频
    public void resumeCurrentPlayer(int realPosition) {
        // realPosition is matched against the holder's absolute adapter position, not an index
        // into the data list. In the first pass, the holder at that position rewinds if its video
        // has ended, is prepared again if it is not ready, and plays. In the second pass, every
        // other player is paused unless it shows an ad with the same id. For example, with players
        // at positions 2, 3 and 4 and realPosition 3, position 3 plays and 2 and 4 pause, unless
        // one shares the id of the ad at 3.
        Logcat.i("resumeCurrentPlayer","currentPosition="+(realPosition));
        ApsAdvertising boundData=null;


        for (BannerViewHolder holder : activeHolders) {
            if (holder.player != null && holder.getAbsoluteAdapterPosition() == realPosition) {
                boundData=holder.boundData;
                Logcat.i("resumeCurrentPlayer","play="+holder.getAbsoluteAdapterPosition()+", holder.player.getPlaybackState()="+holder.player.getPlaybackState());

                // A seek to 0 restarts a finished video before play is called.
                if (holder.player.getPlaybackState() == Player.STATE_ENDED) {
                    holder.player.seekTo(0);
                    Logcat.i("[adtest]", "Seek to start due to STATE_ENDED at real position " + realPosition);
                }

                if(!holder.player.isPlaying()){

                    // Any state other than READY, such as IDLE after a stop or an error, is
                    // prepared again before play.
                    if (holder.player.getPlaybackState() != Player.STATE_READY) {
                        holder.player.prepare();
                        Logcat.i("[adtest]", "Re-prepared player at real position " + realPosition);
                    }
                    holder.player.play();
                    Logcat.i("[adtest]", "Started/Resumed player at real position " + realPosition +
                            ", adapter position " + holder.getAbsoluteAdapterPosition() +
                            ", state: " + holder.player.getPlaybackState());
                }
            }
        }

        for (BannerViewHolder holder : activeHolders) {
            // Pause players at other positions unless they show the same ApsAdvertising as the current one.
            if (holder.player != null) { // Always check for player
                // If no holder sits at realPosition, boundData stays null, so every other player
                // with a player object is paused.
                if (holder.getAbsoluteAdapterPosition() != realPosition &&
                        (boundData==null || boundData.getId() != holder.boundData.getId())) {
                    Logcat.i("resumeCurrentPlayer","pause="+holder.getAbsoluteAdapterPosition());
                    holder.player.pause();
                }
            }
        }
    }

    public void releaseAllPlayers() {
        for (BannerViewHolder holder : activeHolders) {
            if (holder.player != null) {
                holder.player.release();
                holder.player = null;
            }
        }
        // Once cleared, the list stays empty until holders are bound again; pause and resume find
        // nothing until then, and the next video binding builds a fresh player.
        activeHolders.clear();
    }

}
