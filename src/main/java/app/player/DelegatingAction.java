/*
 * Packs many small callbacks into one class, where an int type and a target object decide what
 * each interface method does with the target. invoke either forwards the target to a
 * PlayerListener or records it on a PlaybackStatsTracker. The other methods ignore type and each
 * cast target to one fixed class, so a caller must pair each method with a target of that class.
 * Constructors that take a PayloadValue do not keep it; some of them set a fixed type, such as 2
 * for load data or 3 for a position event.
 */
package app.player;

import app.codec.CodecInfo;
import app.codec.CodecLookup;
import app.codec.Scorer;

import app.collect.ChannelEntry;
import app.collect.ChannelRepository;
import app.collect.CollectUtil;
import app.collect.CollectionBuilder;
import app.collect.ListBuilder;
import app.collect.ReadOnlyIterator;

import app.cues.CueGroup;

import app.exo.FrameCounters;
import app.exo.PlayerCallbacks;

import app.extractor.StreamInfo;
import app.extractor.TimeMapper;

import app.functions.Mapper;

import app.player2.LoadEventInfo;
import app.player2.MediaLoadData;

import app.text.TimedCues;

import app.tracks.TrackInfo;
import app.tracks.TrackInfoFactory;
import app.tracks.TrackParams;

import app.ui.KeyFilter;
import app.ui.IntCallback;
import app.ui.NamedFlag;

import app.util.Diagnostics;
import app.util.Event;
import app.util.Util;
import app.util.ValueConsumer;

import app.video.FrameTiming;

import androidx.media3.common.C;
import android.view.Display;
import android.view.KeyEvent;
import android.view.ViewParent;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import app.media.AudioAttributes2;
import app.media.MediaMetadata;
import app.media.MediaUtils;
import app.media.ObjectRef;
import app.media.PlaybackException;
import app.media.PlayerListener;
import app.media.TrackFormat;

import uk.syrizo.tv.SourcesActivity;

// Holds one small callback; which one runs is chosen by type.
public final class DelegatingAction implements Event, Scorer, TrackInfoFactory, KeyFilter, IntCallback, TimeMapper, Mapper, ValueConsumer {
    /**
     * Picks the invoke branch: 0 to 3 and 16 to 20 have their own cases, and every other value
     * falls to the cue-list default.
     */
    public final int type;
    public final Object target;

    public DelegatingAction(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    public DelegatingAction(PayloadValue payload, Object target, int type) {
        this.type = type;
        this.target = target;
    }

    /**
     * Only the media load data is kept, as the target read by type 2.
     */
    public DelegatingAction(PayloadValue payload, LoadEventInfo info, MediaLoadData target, IOException error, boolean finished) {
        this.type = 2;
        this.target = target;
    }

    /**
     * Type 3's branch in invoke does nothing with the target.
     */
    public DelegatingAction(PayloadValue payload, Object target, long position) {
        this.type = 3;
        this.target = target;
    }
    public DelegatingAction(SourcesActivity target, NamedFlag f) {
        this.type = 10;
        this.target = target;
    }


    @Override
    public void invoke(Object o1) {
        switch (type) {
            case 16:
                ((PlayerListener) o1).onMediaUtilsChanged((MediaUtils) target);
                return;
            case 17:
                ((PlayerListener) o1).onAudioAttributesChanged((AudioAttributes2) target);
                return;
            case 18:
                ((PlayerListener) o1).onCues((CueGroup) target);
                return;
            case 19:
                ((PlayerListener) o1).onMediaUtilsChanged(((PlayerCallbacks) target).player.mediaUtils);
                return;
            case 20:
                ((PlayerListener) o1).onMediaMetadataChanged((MediaMetadata) target);
                return;
            default:
                ((PlayerListener) o1).onCueList((List) target);
                return;
            case 0:
                PlaybackStatsTracker listener = (PlaybackStatsTracker) o1;
                // Only the latest error is kept; a later one replaces it.
                listener.playbackError = (PlaybackException) target;
                return;
            case 1:
                PlaybackStatsTracker listener1 = (PlaybackStatsTracker) o1;
                FrameCounters counters1 = (FrameCounters) target;
                // Counters are added rather than assigned, so the totals build up across events.
                listener1.bufferCountTotal += counters1.bufferCount;
                listener1.frameCountTotal += counters1.frameCount;
                return;
            case 2:
                PlaybackStatsTracker listener2 = (PlaybackStatsTracker) o1;
                listener2.lastDataType = ((MediaLoadData) target).dataType;
                return;
            case 3: {
                return;
            }
        }
    }

    @Override
    public void accept(Object o) {
        // Appends each cue group to the list builder held in target.
        TimedCues action = (TimedCues) o;
        ((ListBuilder) target).add(action);
    }

    @Override
    public Object apply(Object o) {
        // Returns its input unchanged.
        return o;
    }

    @Override
    public ChannelEntry create(int height, TrackFormat tracks, int[] support) {
        // The array starts with room for 4 entries and grows through expandedCapacity when full;
        // e.g. the fifth track causes a copy into a larger array.
        CollectUtil.checkNonnegative(4, "initialCapacity");
        Object[] items = new Object[4];
        int count = 0;
        // Makes one TrackInfo per track index, taking support[i] for each, so support needs at
        // least tracks.length entries.
        for (int i = 0; i < tracks.length; i++) {
            TrackInfo info = new TrackInfo(height, tracks, i, (TrackParams) target, support[i]);
            if (items.length < count + 1) {
                items = Arrays.copyOf(items, CollectionBuilder.expandedCapacity(items.length, count + 1));
            }
            items[count++] = info;
        }
        // Only the first count slots of the array are used for the list.
        return ChannelRepository.asList(count, items);
    }


    @Override
    public boolean onKey(int keyCode) {
        // Only up and down are handled; any other key returns false.
        if (keyCode != KeyEvent.KEYCODE_DPAD_DOWN && keyCode != KeyEvent.KEYCODE_DPAD_UP) {
            return false;
        }
        LinearLayout chipRow = (LinearLayout) target;
        ViewParent parent = chipRow.getParent();
        if (!(parent instanceof RecyclerView)) {
            return false;
        }
        RecyclerView list = (RecyclerView) parent;
        int position = list.getChildAdapterPosition(chipRow);
        // With no adapter, last is taken as 0.
        int last = list.getAdapter() == null ? 0 : list.getAdapter().getItemCount() - 1;
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            // Up returns true only at the first row and down only at the last row; e.g. with 5
            // items, down returns true only at position 4.
            return position == 0;
        }
        return position == last;
    }

    @Override
    public int score(Object o) {
        CodecInfo resource = (CodecInfo) o;
        ObjectRef f = (ObjectRef) target;
        // Scores 1 only when the codec's MIME type equals the format's sample MIME type or its
        // alternative MIME type and the codec supports the format; otherwise it scores 0.
        return (!resource.mimeType.equals(f.sampleMimeType) && !resource.mimeType.equals(CodecLookup.alternativeMimeType(f)) ? 0 : 1) != 0 && resource.isFormatSupported(f, false) ? 1 : 0;
    }

    @Override
    public void onValue(int pos) {
        SourcesActivity ta = (SourcesActivity) target;
        // Position 0 maps to off, 2 to extend, and any other position to fallback.
        String value = pos == 0 ? "off"
                : pos == 2 ? "extend" : "fallback";
        ta.settings.putPref("source_tmdb", value);
        ta.firstRow = null;
        ta.buildUi();
    }

    public void updateRefreshRate(Display display) {
        FrameTiming h = (FrameTiming) target;
        // Set to UNSET, when display is null.
        if (display != null) {
            // Duration is one refresh period in nanoseconds and the offset is 80% of it; e.g. 60
            // Hz gives 16,666,666 ns and an offset of 13,333,332 ns.
            h.vsyncDurationNs = (long) (1E09 / display.getRefreshRate());
            h.vsyncOffsetNs = (h.vsyncDurationNs * 80L) / 100L;
        } else {
            Diagnostics.warn("VideoFrameReleaseHelper", "Unable to query display refresh rate");
            h.vsyncDurationNs = C.TIME_UNSET;
            h.vsyncOffsetNs = C.TIME_UNSET;
        }
    }

    @Override
    public long timeToIndex(long pos) {
        StreamInfo oi = (StreamInfo) target;
        // Multiplies before dividing, turning microseconds into a sample index, then clamps it to
        // 0..totalSamples-1; e.g. 500000 us at 44100 Hz gives 22050.
        return Util.constrainValue(pos * oi.sampleRate / C.MICROS_PER_SECOND, 0L, oi.totalSamples - 1);
    }
}
