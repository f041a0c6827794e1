package app.listeners;

import android.content.Context;

import com.galnotor.live.player.PlayerTrack;
import com.galnotor.live.ui.PlayerActivity;

import java.util.List;

import app.util2.AppUtils;

/**
 * Callback that applies a chosen audio or subtitle track selection.
 */
public final class TrackSelectListener implements IntCallback {
    public final PlayerActivity activity;

    public final List tracks;

    public final int kind;

    /** @param activity player activity
     * @param tracks list of {@link PlayerTrack} options */
    public TrackSelectListener(PlayerActivity activity, List tracks, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.tracks = tracks;
    }

    @Override
    public void accept(int sel) {
        switch (kind) {
            // Kinds 0 and 2 apply an audio track the same way. Only kind 2 checks the index, so
            // kind 0 throws on an out-of-range sel.
            case 0:
                // Remember the chosen language, or "auto" if the track has none.
                PlayerTrack pick2 = (PlayerTrack) tracks.get(sel);
                // The track switches before the preference is written, so a failed save still
                // leaves it applied.
                activity.player.selectAudioTrack(pick2.index);
                String lang = pick2.language != null
                        ? pick2.language.trim()
                        : "auto";
                activity.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE)
                        .edit().putString("audio_lang", lang).apply();
                // Kind 2 also writes "audio_lang" in "ms_cfg", so both kinds overwrite the same
                // saved language.
                AppUtils.applyTrackSelection();
                break;
            case 1:
                 // Kind 1 and the default both pass the list and index to PlayerActivity.applySubtitleChoice
                 // without checking them.
                 PlayerActivity.applySubtitleChoice(activity, tracks, sel);
                 break;
            case 2:
                 // Guard against the list being empty or the index being out of range.
                 if (tracks.isEmpty() || sel < 0 || sel >= tracks.size()) {
                     return;
                 }
                PlayerTrack pick = (PlayerTrack) tracks.get(sel);
                activity.player.selectAudioTrack(pick.index);
                // Remember the chosen language, or "auto" if the track has none.
                String lang2 = pick.language != null
                        ? pick.language.trim()
                        : "auto";
                activity.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE)
                        .edit().putString("audio_lang", lang2).apply();
                AppUtils.applyTrackSelection();
                break;
            default:
                PlayerActivity.applySubtitleChoice(activity, tracks, sel);
                break;
        }
       
    }
}
