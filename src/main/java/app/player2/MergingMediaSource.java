/*
 * Combines several child sources into one: it prepares every child, waits until each has reported
 * a timeline with the same period count, then publishes the first child's timeline as its own.
 * Periods are built by creating one child period per source for the matching period index,
 * shifting the start by a per-child offset, and grouping them in a MergingMediaPeriod; releasing a
 * merged period releases each child period back to its source. A period-count mismatch is stored
 * and thrown from maybeThrowSourceInfoRefreshError.
 */
package app.player2;

import app.alloc.Allocator;
import app.channel.ChannelBuilder;
import app.channel.ChannelEntry;
import app.channel.ChannelRepository;
import app.channel.Checks;
import app.channel.DefaultRenderers;
import app.data.DataSourceFactory;
import app.error.MediaSourceError;
import app.media.ExtractorSource;
import app.media.ExtractorsFactory;
import app.media.MediaDefaults;
import app.media.MediaItem;
import app.media.MediaSourceFactory;
import app.media.MediaUtils;
import app.media.Timeline;
import app.source.AllocationPool;
import app.transfer.TransferListener;
import app.util.Util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

// Media source that merges several child sources, which must all report the same period count, into one.
public final class MergingMediaSource extends BaseMediaSource {

    /**
     * Children that have not yet reported a timeline; the merged timeline is published only once
     * this list is empty, and release refills it with all sources.
     */
    public final ArrayList pendingSources;
    public final Allocator allocator;
    /**
     * -1 means no child has reported yet; the first report fixes the count every later child must
     * match.
     */
    public int periodCount;
    public MediaSourceError mergeError;
    public final PayloadValue[] sources;
    public final Timeline[] timelines;
    /**
     * Indexed [period][child]; stays empty until the first child reports, then sized periodCount
     * by number of sources.
     */
    public long[][] periodTimeOffsetsUs;
    public static final MediaItem DEFAULT_MEDIA_ITEM;

    static {
        DataSourceFactory dataSourceFactory = new DataSourceFactory();
        DefaultRenderers renderers = ChannelRepository.defaults;
        ChannelEntry emptyEntry = ChannelEntry.EMPTY;
        Collections.emptyList();
        ChannelEntry sameEmptyEntry = ChannelEntry.EMPTY;
        DEFAULT_MEDIA_ITEM = new MediaItem(
            "MergingMediaSource",
            new MediaSourceFactory(dataSourceFactory),
            null,
            new ExtractorSource(new ExtractorsFactory()),
            MediaUtils.EmptyDrmConfig,
            MediaDefaults.DEFAULTS);
    }

    public MergingMediaSource(PayloadValue... sources) {
        Allocator allocator = new Allocator(5);
        this.sources = sources;
        this.allocator = allocator;
        this.pendingSources = new ArrayList(Arrays.asList(sources));
        this.periodCount = -1;
        this.timelines = new Timeline[sources.length];
        this.periodTimeOffsetsUs = new long[0][];
        new HashMap();
        Checks.checkNonNegative(8, "expectedKeys");
        new ChannelBuilder().build().transformValues();
    }

    @Override
    public final MediaPeriod createPeriod(AdPeriodId adPeriodId, AllocationPool allocationPool, long startPositionUs) {
        PayloadValue[] sources = this.sources;
        int length = sources.length;
        MediaPeriod[] periods = new MediaPeriod[length];
        Timeline[] timelines = this.timelines;
        // The period index is resolved in the first child's timeline and reused for every child,
        // so all timelines must be set, which holds once the merged timeline has been published.
        int indexOfPeriod = timelines[0].getIndexOfPeriod(adPeriodId.uid);
        for (int i = 0; i < length; i++) {
            Object uidOfPeriod = timelines[i].getUidOfPeriod(indexOfPeriod);
            AdPeriodId childId = adPeriodId.withUid(uidOfPeriod);
            // Each child starts at the requested position minus its own offset for that period; an
            // offset of 1_000_000 turns a start of 5_000_000 into 4_000_000 for that child.
            periods[i] = sources[i].createPeriod(childId, allocationPool, startPositionUs - this.periodTimeOffsetsUs[indexOfPeriod][i]);
        }
        return new MergingMediaPeriod(this.allocator, this.periodTimeOffsetsUs[indexOfPeriod], periods);
    }

    @Override
    public final MediaItem getMediaItem() {
        PayloadValue[] sources = this.sources;
        // With no children the static default item is reported.
        return sources.length > 0 ? sources[0].getMediaItem() : DEFAULT_MEDIA_ITEM;
    }

    @Override
    public final void maybeThrowSourceInfoRefreshError() {
        MediaSourceError error = this.mergeError;
        if (error != null) {
            throw error;
        }
        super.maybeThrowSourceInfoRefreshError();
    }

    @Override
    public final void prepareSourceInternal(TransferListener transferListener) {
        this.transferListener = transferListener;
        this.handler = Util.createHandler(null);
        int i = 0;
        while (true) {
            PayloadValue[] sources = this.sources;
            if (i < sources.length) {
                prepareChildSource(i, sources[i]);
                i++;
            } else {
                return;
            }
        }
    }

    @Override
    public final void releasePeriod(MediaPeriod mediaPeriod) {
        MergingMediaPeriod mergingMediaPeriod = (MergingMediaPeriod) mediaPeriod;
        int i = 0;
        while (true) {
            PayloadValue[] sources = this.sources;
            if (i < sources.length) {
                PayloadValue source = sources[i];
                MediaPeriod childPeriod = mergingMediaPeriod.periods[i];
                // Child periods may arrive wrapped in a ForwardingMediaPeriod, so the wrapper is
                // removed and the source gets back the period it created.
                if (childPeriod instanceof ForwardingMediaPeriod) {
                    childPeriod = ((ForwardingMediaPeriod) childPeriod).wrapped;
                }
                source.releasePeriod(childPeriod);
                i++;
            } else {
                return;
            }
        }
    }

    @Override
    public final void releaseSourceInternal() {
        super.releaseSourceInternal();
        // Clearing timelines, the count and the error lets the source be prepared again from
        // scratch.
        Arrays.fill(this.timelines, (Object) null);
        this.periodCount = -1;
        this.mergeError = null;
        ArrayList pendingSources = this.pendingSources;
        pendingSources.clear();
        Collections.addAll(pendingSources, this.sources);
    }

    @Override
    public final void updateMediaItem(MediaItem mediaItem) {
        this.sources[0].updateMediaItem(mediaItem);
    }

    @Override
    public final AdPeriodId getPeriodIdForChild(Object id, AdPeriodId adPeriodId) {
        // Only the child registered under id 0 keeps the period id; others map to null.
        if (((Integer) id).intValue() != 0) {
            return null;
        }
        return adPeriodId;
    }

    @Override
    public final void onChildSourceInfoRefreshed(Object id, PayloadValue source, Timeline timeline) {
        Integer index = (Integer) id;
        // Once a mismatch is recorded, every later report is ignored until release.
        if (this.mergeError != null) {
            return;
        }
        if (this.periodCount == -1) {
            this.periodCount = timeline.getPeriodCount();
        } else if (timeline.getPeriodCount() != this.periodCount) {
            this.mergeError = new MediaSourceError();
            return;
        }
        if (this.periodTimeOffsetsUs.length == 0) {
            this.periodTimeOffsetsUs = (long[][]) Array.newInstance(long.class, this.periodCount, this.timelines.length);
        }
        ArrayList pendingSources = this.pendingSources;
        pendingSources.remove(source);
        this.timelines[index.intValue()] = timeline;
        if (pendingSources.isEmpty()) {
            refreshSourceInfo(this.timelines[0]);
        }
    }
}
