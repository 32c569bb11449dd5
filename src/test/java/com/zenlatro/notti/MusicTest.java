/*
 * Drives the music feature of the single-lamp and group screens under Robolectric. setUp gives the
 * media store a fixed two-track library and tells the shadow media player that both files open, so
 * the list screen, the playback controls and the sound-to-light path can all run. The first test
 * goes from picking tracks through playing and skipping them to the lamp writes that follow the
 * sound. The others cover playback started before layout and a track that fails to open.
 */
package com.zenlatro.notti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlatro.music.MusicData;
import com.zenlatro.notti.LampHarness.FakeLamp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {

    /** The device's audio library: two tracks. */
    public static class AudioLibrary extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Ignores the URI, columns, filter and sort it is asked for and always returns the
            // same two rows in this order, so row 1 of the picker is Green Day.
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ALBUM_ID});
            c.addRow(new Object[]{1, "Blue Night", "Ann", "/music/blue.mp3", 7});
            c.addRow(new Object[]{2, "Green Day", "Bob", "/music/green.mp3", 8});
            return c;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes change nothing: insert returns null, and delete and update report zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        LampHarness.reset();
        // Registered under MediaStore's authority, so the app's audio queries reach AudioLibrary.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new AudioLibrary());
        for (String track : new String[]{"/music/blue.mp3", "/music/green.mp3"}) {
            // MediaInfo(60000, 0): each track lasts 60 s and prepares with no delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
    }

    private void idle() {
        // Runs only 10 ms of looper clock, enough for posted work; no real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    @Test
    public void musicListTicksTracksAndTheMusicTabPlaysThemAndFollowsTheirSound() {
        FakeLamp lamp = new FakeLamp("Notti-Desk", "AA:BB:CC:00:00:08");
        Intent open = new Intent(LampHarness.app(), SingleMainActivity.class)
                .putExtra("DEVICE_NAME", "Notti-Desk").putExtra("DEVICE_ADDRESS", lamp.address);
        SingleMainActivity main = Robolectric.buildActivity(SingleMainActivity.class, open).setup().get();
        // connect() must follow setup(), because the screen is what opens the GATT that connect()
        // takes over.
        lamp.connect();
        main.findViewById(R.id.rb_music).performClick();
        idle();

        main.findViewById(R.id.music_list_btn).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        // The list screen is built from the very intent the music tab started for a result, so its
        // extras match.
        MusicListActivity list = Robolectric.buildActivity(MusicListActivity.class, pick).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.music_list);
        assertEquals("Green Day", ((TextView) rows.getAdapter().getView(1, null, rows)
                .findViewById(R.id.musiclist_title_tv)).getText().toString());
        // Ticks row 1, Green Day, so done stores only that track.
        rows.performItemClick(null, 1, 1);
        list.findViewById(R.id.music_done_btn).performClick();
        assertEquals(1, MusicData.getMusicList().size());
        assertEquals("Green Day", MusicData.getMusicList().get(0).title);

        // A second list screen from the same intent: select-all ticks both rows, and its result is
        // then handed back to the main screen as if the list had closed.
        list = Robolectric.buildActivity(MusicListActivity.class, pick).setup().get();
        list.findViewById(R.id.music_selectall_btn).performClick();
        list.findViewById(R.id.music_done_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals(2, MusicData.getMusicList().size());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        idle();

        assertEquals("Blue Night", ((TextView) main.findViewById(R.id.music_title_tv)).getText().toString());
        assertEquals("Ann", ((TextView) main.findViewById(R.id.music_artist_tv)).getText().toString());
        assertTrue(main.findViewById(R.id.music_bg).getBackground() instanceof BitmapDrawable);
        MusicFragment music = (MusicFragment) main.getSupportFragmentManager().findFragmentById(R.id.music_fragment);
        assertTrue(music.mIsPlay);

        // The play button toggles, so here it pauses. The next-track button then moves to Green
        // Day and plays again.
        main.findViewById(R.id.music_play_btn).performClick();
        assertTrue("paused", !music.mIsPlay);
        main.findViewById(R.id.music_right_btn).performClick();
        assertEquals("Green Day", ((TextView) main.findViewById(R.id.music_title_tv)).getText().toString());
        assertTrue(music.mIsPlay);

        // lamp.last is read without waiting, so each visualizer frame's fff3 write must already be
        // recorded when updateVisualizer returns. 128 zero bytes end in 000000, and 128 bytes of
        // 40 end in FFFFFF.
        music.updateVisualizer(new byte[128]);
        assertEquals("silence is dark", "fff3:0601000000", lamp.last("fff3:0601"));
        byte[] loud = new byte[128];
        java.util.Arrays.fill(loud, (byte) 40);
        music.updateVisualizer(loud);
        assertEquals("loud is bright", "fff3:0601FFFFFF", lamp.last("fff3:0601"));
        main.findViewById(R.id.music_random_btn).performClick();
        assertTrue(music.mRandom);
    }

    /**
     * Only title and url are set; every other field keeps its default.
     */
    private static MusicData track(String title, String url) {
        MusicData track = new MusicData();
        track.title = title;
        track.url = url;
        return track;
    }

    @Test
    public void tracksChosenBeforeTheScreenIsLaidOutPlayAndTheNextTrackGetsTheBackground() {
        Intent open = new Intent(LampHarness.app(), SingleMainActivity.class)
                .putExtra("DEVICE_NAME", "Notti-Desk").putExtra("DEVICE_ADDRESS", "AA:BB:CC:00:00:08");
        // Created, started and resumed but never made visible, so the screen has no layout yet
        // when the track list is set.
        ActivityController<SingleMainActivity> screen = Robolectric.buildActivity(SingleMainActivity.class, open)
                .create().start().resume();
        SingleMainActivity main = screen.get();
        MusicFragment music = (MusicFragment) main.getSupportFragmentManager().findFragmentById(R.id.music_fragment);
        MusicData.setMusicList(Arrays.asList(track("Blue Night", "/music/blue.mp3"),
                track("Green Day", "/music/green.mp3")));
        // Playback starts here, before the music tab has ever been shown.
        music.resetMusicList();
        assertTrue(music.mIsPlay);

        // Laying out afterwards and skipping to the next track must still set a bitmap background.
        // No FakeLamp is needed for this.
        screen.visible();
        main.findViewById(R.id.rb_music).performClick();
        idle();
        main.findViewById(R.id.music_right_btn).performClick();
        assertTrue(main.findViewById(R.id.music_bg).getBackground() instanceof BitmapDrawable);
    }

    @Test
    public void groupMusicPlaysNothingForATrackThatCannotBeOpened() {
        // The shadow media player throws this IOException when the app sets this file as its
        // source.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/music/lost.mp3"), new IOException("no such file"));
        // The group screen takes parallel arrays of addresses and names, one entry per lamp.
        Intent open = new Intent(LampHarness.app(), GroupMainActivity.class)
                .putExtra("GROUP_DEVICE_ADDRESS", new String[]{"AA:BB:CC:00:00:08", "AA:BB:CC:00:00:09"})
                .putExtra("GROUP_DEVICE_NAMES", new String[]{"Notti-Desk", "Notti-Bed"});
        GroupMainActivity group = Robolectric.buildActivity(GroupMainActivity.class, open).setup().get();
        group.findViewById(R.id.rb_music).performClick();
        idle();
        GroupMusicFragment music = (GroupMusicFragment) group.getSupportFragmentManager()
                .findFragmentById(R.id.music_fragment);
        // A list whose only track fails to open must leave nothing playing and the play button
        // disabled.
        MusicData.setMusicList(Arrays.asList(track("Lost", "/music/lost.mp3")));
        music.resetMusicList();
        assertFalse(music.mIsPlay);
        assertFalse(group.findViewById(R.id.music_play_btn).isEnabled());
    }
}
