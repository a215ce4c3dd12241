/*
 * Holds three fixed string tables: music player app package names, player service class names and
 * broadcast action strings. The class has no methods or state beyond these public static arrays,
 * so any lookup, matching or registration against them happens in code that reads the fields
 * directly.
 */
package com.cyrero.movetime.wifiwatch.smartband2.music;

public class MusicPlayerConstants {
    /**
     * Entries are complete package names, with regional variants such as the china-suffixed ones
     * listed separately, so an exact-string comparison needs each variant present here.
     */
    public static final String[] musicPlayerPackages = {"com.android.music", "com.google.android.music", "com.jrdcom.music",
            "com.cyrero.music5", "com.android.mediacenter", "com.sec.android.app.music",
            "com.lge.music", "com.htc.music", "com.sonyericsson.music",
            "com.spotify.music", "com.telcel.imk", "com.lewa.player",
            "com.deezer.playerservice", "com.miui.player", "com.kugou.android",
            "com.tencent.qqmusic", "cn.kuwo.player", "fm.xiami.main",
            "com.ting.mp3.android", "com.musixmatch.android.lyrify","com.samsung.android.app.music.chn",
            "com.cyrero.music5.china","com.turkcell.gncplay"};

    /**
     * Fully qualified service class names. Only the Spotify entry does not begin with a package
     * name from musicPlayerPackages, so for that player the two arrays cannot be paired by prefix
     * alone.
     */
    public static final String[] musicServiceClasses = {"com.google.android.music.playback.MusicPlaybackService",
            "com.cyrero.music5.services.MusicService",
            "com.spotify.mobile.android.service.SpotifyService",
            "com.sec.android.app.music.service.PlayerService",
            "com.sonyericsson.music.proxyservice.ProxyService",
            "com.lge.music.MediaPlaybackService",
            "com.android.mediacenter.localmusic.MediaPlaybackService",
            "com.turkcell.gncplay.player.MusicService"};

    /**
     * Intent action strings, grouped roughly as track-metadata changes first and playback-state
     * changes second, so one player can appear in both halves. ACTION_WIDGET_UPDATE and
     * musicAppNotification carry no package prefix. Some strings appear more than once, so a set
     * built from this array has fewer members than the array's length.
     */
    public static final String[] musicBroadcastActions = {"com.android.music.metachanged",
            "com.google.android.music.metachanged",
            "com.jrdcom.music.metachanged",
            "com.cyrero.music5.TRACK_HAS_CHANGED",
            "com.kugou.android.music.notificationavatarchanged",
            "com.tencent.qqmusic.ACTION_META_CHANGED.QQMusicPhone",
            "ACTION_WIDGET_UPDATE",
            "fm.xiami.golauncher.notify",
            "com.ting.mp3.playinfo_changed",
            "com.sds.android.ttpod.framework.base.Action.play_media_changed",
            "com.android.mediacenter.metachanged",
            "com.lge.music.metachanged",
            "com.htc.music.metachanged",
            "com.miui.player.metachanged",
            "com.sonyericsson.music.TRACK_TO_BE_PREPARED",
            "com.lewa.player.metachanged",
            "com.deezer.playerservice.action.TOGGLE_PLAYBACK",
            "com.sec.android.music.state.PLAY_STATE_CHANGED",
            "com.spotify.music.metadatachanged",
            "com.musixmatch.android.lyrify.metachanged",
            "com.android.music.playstatechanged",
            "com.jrdcom.music.playstatechanged",
            "com.cyrero.music5.STATE_HAS_CHANGED",
            "com.kugou.android.music.playstatechanged",
            "com.tencent.qqmusic.ACTION_META_CHANGED.QQMusicPhone",
            "ACTION_WIDGET_UPDATE",
            "fm.xiami.bc.play_state_changed",
            "com.ting.mp3.playing_state_changed",
            "com.sds.android.ttpod.framework.base.Action.play_status_changed",
            "com.android.mediacenter.playstatechanged",
            "com.lge.music.playstatechanged",
            "com.htc.music.playstatechanged",
            "com.lewa.player.playstatechanged",
            "com.deezer.playerservice.action.playstatechanged",
            "com.spotify.music.playbackstatechanged",
            "com.sec.android.music.state.META_CHANGED",
            "com.sonyericsson.music.playbackcontrol.ACTION_TRACK_STARTED",
            "com.sonyericsson.music.playbackcontrol.ACTION_PAUSED",
            "com.musixmatch.android.lyrify.playstatechanged",
            "musicAppNotification"
    };
}
