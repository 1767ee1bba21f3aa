/*
 * Works out which media period the player is in and keeps a map from the period ids that matter to
 * the timeline each belongs to. resolvePeriod checks each candidate against the player's current
 * period uid, its ad indices and the next ad group, using isMatchingPeriod. updateSelection
 * collects ids, either the candidate list or, when that list is empty, the current, pending and
 * last ids. It passes each one through notifyPeriod, which prefers the new timeline and falls back
 * to the previously stored map, and then replaces that map. The StreamReader constructor fills the
 * untyped fields with mutable hash collections instead of the list and map defaults that the
 * Period constructor sets.
 */
package app.player;


import app.collect.ChannelEntry;
import app.collect.ChannelRepository;
import app.collect.FrozenMap;
import app.collect.ReadOnlyIterator;

import app.exo.ExoPlayer;

import app.extractor.StreamReader;

import app.player2.AdPeriodId;

import app.upstream.Allocator;

import app.util.Util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;

import app.media.Period;
import app.media.PlaybackApi;
import app.media.Timeline;

/**
 * Finds and remembers the media periods of the playback queue.
 */
public final class TrackSelectionHelper {

    public final Object player;
    public Object pendingItem;
    public Object currentItem;
    public Object lastItem;
    public Serializable candidates;
    public Serializable selectedTracks;

    /**
     * Starts with no candidates and an empty period-to-timeline map, so notifyPeriod finds nothing
     * cached until updateSelection has run once.
     */
    public TrackSelectionHelper(Period player) {
        this.player = player;
        candidates = ChannelEntry.EMPTY;
        selectedTracks = FrozenMap.EMPTY;
    }

    /**
     * Here pendingItem holds the allocator, and the collection fields are mutable hash types.
     */
    public TrackSelectionHelper(StreamReader player, Allocator listener) {
        this.player = player;
        pendingItem = listener;
        candidates = new HashMap<>();
        selectedTracks = new HashSet<AdPeriodId>();
        lastItem = new HashMap<>();
    }


    public static AdPeriodId resolvePeriod(PlaybackApi player, ChannelRepository group, AdPeriodId adPeriodId, Period period) {
        ExoPlayer instance = (ExoPlayer) player;
        Timeline timeline = instance.getTimeline();
        int currentWindowIndex = instance.getCurrentPeriodIndex();
        // An empty timeline gives a null uid, which no candidate can match.
        Object currentPeriodindex =
                timeline.isEmpty() ? null : timeline.getUidOfPeriod(currentWindowIndex);
        // While content plays, this is the next ad group after the content position within the
        // period; e.g. 2000 ms at a period offset of 0 looks after 2,000,000 us. During an ad, or
        // when the timeline is empty, it is -1.
        int currentAdGroupIndex = !instance.isPlayingAd() && !timeline.isEmpty()
                ? timeline.getPeriod(currentWindowIndex, period, false)
                        .adGroupIndexAfter(Util.msToUs(instance.getContentPositionMs()) - period.positionInWindowUs)
                : -1;
        // The first candidate in list order that matches is returned.
        for (int i = 0; i < group.size(); i++) {
            AdPeriodId mediaPeriodId = (AdPeriodId) group.get(i);
            if (isMatchingPeriod(
                    mediaPeriodId, currentPeriodindex, instance.isPlayingAd(),
                    instance.getAdGroupIndex(), instance.getAdIndex(), currentAdGroupIndex)) {
                return mediaPeriodId;
            }
        }
        // The given fallback id is tried only when the list is empty, and it too must match.
        if (group.isEmpty()) {
            if (adPeriodId != null && isMatchingPeriod(
                    adPeriodId, currentPeriodindex, instance.isPlayingAd(),
                    instance.getAdGroupIndex(), instance.getAdIndex(), currentAdGroupIndex)) {
                return adPeriodId;
            }
        }
        return null;
    }

    public static boolean isMatchingPeriod(AdPeriodId mediaPeriodid, Object periodUid, boolean isAd,
                                           int adGroupIndex, int adIndexInAdGroup, int lastAdGroupIndex) {
        // Ids from another period never match.
        if (!mediaPeriodid.uid.equals(periodUid)) {
            return false;
        }
        // During an ad both ad indices must be equal; in content the id must have no ad group (-1)
        // and its windowIndex must equal the passed next-ad-group index.
        return (isAd
                && mediaPeriodid.adGroupIndex == adGroupIndex
                && mediaPeriodid.adIndex == adIndexInAdGroup)
                || (!isAd
                && mediaPeriodid.adGroupIndex == -1
                && mediaPeriodid.windowIndex == lastAdGroupIndex);
    }
    public void notifyPeriod(NavigationListener listener, AdPeriodId mediaPeriodId, Timeline timeline) {
        if (mediaPeriodId == null) {
            return;
        }
        // A period still in the new timeline is paired with it; otherwise the timeline stored for
        // it by the last updateSelection is reused, and a period found in neither is left out.
        int periodIndex = timeline.getIndexOfPeriod(mediaPeriodId.uid);
        if (periodIndex != -1) {
            listener.put(mediaPeriodId, timeline);
        } else {
            Timeline cachedTimeline = (Timeline) ((FrozenMap) selectedTracks).get(mediaPeriodId);
            if (cachedTimeline != null) {
                listener.put(mediaPeriodId, cachedTimeline);
            }
        }
    }
    public void updateSelection(Timeline timeline) {
        NavigationListener listenerCopy = new NavigationListener(4);
        // With no candidate list, only the current, pending and last ids are considered.
        if (((ChannelRepository) candidates).isEmpty()) {
            notifyPeriod(listenerCopy, (AdPeriodId) currentItem, timeline);
            // pending is added unless Objects.equals holds for it and current; last likewise is checked
            // against both.
            if (!Objects.equals((AdPeriodId) pendingItem, (AdPeriodId) currentItem)) {
                notifyPeriod(listenerCopy, (AdPeriodId) pendingItem, timeline);
            }
            if (!Objects.equals((AdPeriodId) lastItem, (AdPeriodId) currentItem)
                    && !Objects.equals((AdPeriodId) lastItem, (AdPeriodId) pendingItem)) {
                notifyPeriod(listenerCopy, (AdPeriodId) lastItem, timeline);
            }
        } else {
            for (int i = 0; i < ((ChannelRepository) candidates).size(); i++) {
                notifyPeriod(listenerCopy, (AdPeriodId) ((ChannelRepository) candidates).get(i), timeline);
            }
            // The last id is also added when it is not among the candidates.
            if (!((ChannelRepository) candidates).contains((AdPeriodId) lastItem)) {
                notifyPeriod(listenerCopy, (AdPeriodId) lastItem, timeline);
            }
        }
        // The old map is replaced only after every lookup, because notifyPeriod reads it for
        // cached timelines.
        selectedTracks = listenerCopy.build();
    }

}
